/*
 * Binds one route to a row of a Groupie list, showing its name, category label, length, ascent,
 * sponsor names, distance to the user and a picture. bind sets every view on each call, including
 * the hidden or cleared state of optional views, because recycled rows would otherwise keep the
 * previous route's values. Sponsors with empty names start an asynchronous fetch, and its callback
 * rewrites the sponsor label later. createViewHolder sets up text autofitting once per row view,
 * and getLayout names the row layout that the view ids refer to.
 */
package com.elvomex.runnincity.Adapters.RecyclerAdapters

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete
import com.elvomex.runnincity.Model.Route
import com.elvomex.runnincity.R
import com.elvomex.runnincity.Util.ColorFilterGenerator
import com.elvomex.runnincity.Util.FirebaseRequestError
import com.elvomex.runnincity.Util.UnitsUtil
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.item_route_list.view.*
import me.grantland.widget.AutofitHelper

class RouteItem (val route : Route, val context : Context): Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.route_name_textview.text = route.name.value.toString()
        // Each known category maps to its string resource, and any other value falls back to the
        // touristic label.
        when(route.category){
            Route.Category.touristic ->{
                viewHolder.itemView.route_category_textview.text = context.getString(R.string.category_touristic)
            }
            Route.Category.challenge ->{
                viewHolder.itemView.route_category_textview.text = context.getString(R.string.category_challenge)
            }
            Route.Category.training ->{
                viewHolder.itemView.route_category_textview.text = context.getString(R.string.category_training)
            }
            Route.Category.thematic ->{
                viewHolder.itemView.route_category_textview.text = context.getString(R.string.category_thematic)
            }
            else -> {
                viewHolder.itemView.route_category_textview.text = context.getString(R.string.category_touristic)
            }
        }
        viewHolder.itemView.route_distance_textview.text = UnitsUtil.formatDistanceToKM(this.route.length.toFloat())
        // Ascent is truncated, not rounded, to whole metres, so 123.8 shows as "123 m".
        viewHolder.itemView.route_ascent_textview.text = this.route.ascent.toInt().toString() + " m"

        if(this.route.theSponsor != null){
            viewHolder.itemView.route_sponsor_textview.visibility = TextView.VISIBLE
            // The distance container's gravity depends on whether a sponsor exists: END with
            // CENTER_VERTICAL when the sponsor label is visible, LEFT when it is gone.
            viewHolder.itemView.container_distance_from_user.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            var isFirstSponsor = true
            var sponsorString = ""
            // Names are joined with " & ", and the separator is skipped when the current name is
            // empty, so sponsors named "A", "" and "B" give "A & B".
            for (sponsor in this.route.theSponsor){
                // Sponsor details not loaded yet: fetch them and refresh the label when done
                if (sponsor.name.equals("")){
                    // The callback runs after bind has returned, so it rebuilds the sponsor
                    // string and writes the label again if the row still shows this route.
                    this.route.fetchSponsor(context, object : onFirebaseRequestComplete {
                        override fun onCompletion(b: Boolean?) {
                            // The holder may have been rebound to another item by the time the
                            // fetch completes. Comparing the item identity stops this route's
                            // sponsors from being written into another route's row.
                            if (viewHolder.item != this@RouteItem) return
                            var sponsorString = ""
                            var isFirstSponsor = true
                            for (sponsor in this@RouteItem.route.theSponsor){
                                if(!isFirstSponsor){
                                    if (sponsor.name != "") sponsorString += " & "
                                }
                                sponsorString += sponsor.name
                                isFirstSponsor = false
                                // The label is written on every pass, so it ends up holding the
                                // full joined string.
                                viewHolder.itemView.route_sponsor_textview.text = sponsorString
                            }
                        }

                        // Fetch errors are ignored, and the label keeps whatever bind wrote.
                        override fun onFirebaseError(e: FirebaseRequestError.Error?) {}
                    })
                }
                if(!isFirstSponsor){
                    if (sponsor.name != "") sponsorString += " & "
                }
                sponsorString += sponsor.name
                isFirstSponsor = false
            }
            // Names that are still empty add nothing here, and the fetch callback fills them in
            // later.
            viewHolder.itemView.route_sponsor_textview.text = sponsorString

        } else {
            viewHolder.itemView.route_sponsor_textview.visibility = TextView.GONE
            viewHolder.itemView.container_distance_from_user.gravity = Gravity.LEFT
        }

        val distance = route.distanceClosestPoint
        if (distance != null) {
            // distanceClosestPoint is divided by 1000 and shown with one decimal, so 1234 gives
            // "1.2". At 20000 or more, or when it is null, the icon is hidden and the text is
            // cleared.
            if (distance < 20000){
                val num = String.format("%1$.1f", distance.toFloat()/1000)
                viewHolder.itemView.route_distance_user_icon.visibility = ImageView.VISIBLE
                viewHolder.itemView.route_distance_user_textview.text = context.resources.getString(R.string.DISTANCE_CLOSE_SMARTRUN, num)
            } else {
                viewHolder.itemView.route_distance_user_icon.visibility = ImageView.GONE
                viewHolder.itemView.route_distance_user_textview.text = ""
            }
        }else {
            viewHolder.itemView.route_distance_user_icon.visibility = ImageView.GONE
            viewHolder.itemView.route_distance_user_textview.text = ""
        }

        // An empty imageURL loads a default picture chosen from the row position and category
        // instead. Both branches center-crop the image and round its corners with a radius of 15.
        if (route.imageURL != ""){
            Glide.with(context).load(route.imageURL).apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(15))).into(viewHolder.itemView.route_image)
        }else{
            Glide.with(context).load(Route.getDefaultPicture(
                position,
                route.category
            )).apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(15))).into(viewHolder.itemView.route_image)
        }

        // The contrast filter is set on every bind, so each recycled image view gets the same
        // adjustment.
        viewHolder.itemView.route_image.setColorFilter(ColorFilterGenerator.adjustContrast(ColorFilterGenerator.CONTRAST_FILTER_VALUE))
    }



    override fun createViewHolder(itemView: View): ViewHolder {
        // Shrinks each label to fit its line limit, no smaller than the given minimum size. The
        // autofit helpers are created once per row view.
        AutofitHelper.create(itemView.route_name_textview).setMaxLines(2).setMinTextSize(8f)
        AutofitHelper.create(itemView.route_category_textview).setMaxLines(1).setMinTextSize(10f)
        AutofitHelper.create(itemView.route_distance_textview).setMaxLines(1).setMinTextSize(10f)
        AutofitHelper.create(itemView.route_ascent_textview).setMaxLines(1).setMinTextSize(10f)
        // The ViewHolder is created only after the autofit helpers are attached to the row's text
        // views.
        return super.createViewHolder(itemView)
    }

    override fun getLayout(): Int {
        return R.layout.item_route_list
    }
}
