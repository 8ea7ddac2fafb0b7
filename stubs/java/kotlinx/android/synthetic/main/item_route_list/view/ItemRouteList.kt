/*
 * Stand-in for the kotlinx.android.synthetic view properties of layout item_route_list (the Kotlin
 * Android Extensions plugin is not used here): one findViewById property per id that RouteItem reads.
 */
package kotlinx.android.synthetic.main.item_route_list.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvomex.runnincity.R

val View.route_name_textview: TextView get() = findViewById<TextView>(R.id.route_name_textview)!!
val View.route_category_textview: TextView get() = findViewById<TextView>(R.id.route_category_textview)!!
val View.route_distance_textview: TextView get() = findViewById<TextView>(R.id.route_distance_textview)!!
val View.route_ascent_textview: TextView get() = findViewById<TextView>(R.id.route_ascent_textview)!!
val View.route_sponsor_textview: TextView get() = findViewById<TextView>(R.id.route_sponsor_textview)!!
val View.container_distance_from_user: LinearLayout get() = findViewById<LinearLayout>(R.id.container_distance_from_user)!!
val View.route_distance_user_icon: ImageView get() = findViewById<ImageView>(R.id.route_distance_user_icon)!!
val View.route_distance_user_textview: TextView get() = findViewById<TextView>(R.id.route_distance_user_textview)!!
val View.route_image: ImageView get() = findViewById<ImageView>(R.id.route_image)!!
