/*
 * Renders one allergy row whose checkbox is ticked only when the User singleton's allergens map
 * holds true for the row's code. bind makes this item the click listener of both the container and
 * the checkbox, and keeps the holder. A click on either toggles the map entry and sets the
 * checkbox to match through that holder, so clicks rely on bind having run.
 */
package com.elvomex.runnincity.Adapters.RecyclerAdapters

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.elvomex.runnincity.Model.User
import com.elvomex.runnincity.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class AllergyViewItem(val allergyNameCode: String, val allergyName: String, val context: Context): Item<ViewHolder>(), View.OnClickListener {
    var viewHolder: ViewHolder? = null

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val v = viewHolder.itemView
        val allergyNameTextView : TextView = v.findViewById(R.id.allergy_name)
        allergyNameTextView.text = allergyName
        // getValue runs only after containsKey succeeds, so a code missing from the map shows
        // unchecked instead of throwing.
        v.findViewById<CheckBox>(R.id.allergy_checkbox).isChecked =
            User.getInstance().allergens.containsKey(allergyNameCode) && User.getInstance().allergens.getValue(allergyNameCode)

        v.findViewById<LinearLayout>(R.id.container_allergy).setOnClickListener(this)
        v.findViewById<CheckBox>(R.id.allergy_checkbox).setOnClickListener(this)
        this.viewHolder = viewHolder
    }

    override fun getLayout(): Int {
        return R.layout.item_allergies_choice
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.allergy_checkbox -> allergyClicked()
            R.id.container_allergy-> allergyClicked()
        }
    }

    // Toggles the allergen in the user's profile and keeps the checkbox in sync with it
    private fun allergyClicked(){
        if (User.getInstance().allergens != null){
            // A true entry becomes false, and anything else (missing or false) becomes true. A tap
            // on the checkbox has already flipped it before onClick, while a tap on the container
            // has not, so the isChecked guards change the box only when it disagrees with the new
            // value.
            if(User.getInstance().allergens.containsKey(allergyNameCode) && User.getInstance().allergens.getValue(allergyNameCode)){
                User.getInstance().allergens.put(allergyNameCode, false)
                if (viewHolder!!.itemView.findViewById<CheckBox>(R.id.allergy_checkbox).isChecked){
                    viewHolder!!.itemView.findViewById<CheckBox>(R.id.allergy_checkbox).isChecked = false
                }
            }else {
                User.getInstance().allergens.put(allergyNameCode, true)
                if (!viewHolder!!.itemView.findViewById<CheckBox>(R.id.allergy_checkbox).isChecked){
                    viewHolder!!.itemView.findViewById<CheckBox>(R.id.allergy_checkbox).isChecked = true
                }
            }
        }

    }
}
