/*
 * Shows a toolbar with back navigation and a Groupie list with one AllergyViewItem per entry of
 * Allergies.getAllergiesList(). The rows edit the User singleton's allergens directly, and this
 * screen only calls saveUser, on pause and again on destroy, so those edits are kept.
 */
package com.elvomex.runnincity.Activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar

import com.elvomex.runnincity.Adapters.RecyclerAdapters.AllergyViewItem
import com.elvomex.runnincity.Model.Allergies
import com.elvomex.runnincity.Model.User
import com.elvomex.runnincity.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class UserAllergyActivity : AppCompatActivity() {
    var listAllergyItem: ArrayList<AllergyViewItem> = arrayListOf()
    var allergyAdapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_allergie)
        setupToolbar()
        setupRecyclerView()
    }

    // Setup Toolbar
    fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Finishing runs onPause and then onDestroy, and both save the user.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    fun setupRecyclerView(){
        // Each key becomes the row's code for the allergens lookup, and each value becomes its
        // shown name.
        for ((k,v) in Allergies.getAllergiesList()){
            listAllergyItem.add(AllergyViewItem(k,v,this))
        }
        allergyAdapter.addAll(listAllergyItem)
        val recyclerView : RecyclerView = findViewById(R.id.allergies_recyclerview)
        recyclerView.adapter = allergyAdapter
        allergyAdapter.notifyDataSetChanged()
    }

    /**
     * Saving here as well covers the process being killed in the background, when onDestroy may
     * never run.
     */
    override fun onPause() {
        User.getInstance().saveUser()
        super.onPause()
    }

    override fun onDestroy() {
        User.getInstance().saveUser()
        super.onDestroy()
    }


}
