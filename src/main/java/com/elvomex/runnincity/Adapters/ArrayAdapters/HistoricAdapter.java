/*
 * Renders a list of Route objects as history rows showing the route name, how many times it was
 * used, a city image, the city name and an arrow. getView reuses a recycled row and its tagged
 * holder when one is given, then binds the item at that position. The image is loaded with Glide
 * from the route's URL, or from Route.getDefaultPicture when the URL is empty. When the route's
 * city has no country, any image load is cleared and the city text is blanked, so a recycled row
 * does not keep the previous route's picture.
 */
package com.elvomex.runnincity.Adapters.ArrayAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.ColorFilterGenerator;

import java.util.List;

import me.grantland.widget.AutofitHelper;

public class HistoricAdapter extends ArrayAdapter<Route> {

    private Context mContext;
    private RequestOptions requestOptions;


    public HistoricAdapter(Context context, List<Route> historicObject) {
        super(context, 0, historicObject);
        this.mContext = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_history, parent, false);
        }

        // The holder is cached in the view's tag, so the views are looked up and the autofit
        // helpers are attached only once for each inflated row.
        HistoricItemHolder viewHolder = (HistoricItemHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new HistoricItemHolder();
            viewHolder.nameSmartRun = (TextView) convertView.findViewById(R.id.name_smart_run_textview);
            viewHolder.numberUse = (TextView) convertView.findViewById(R.id.number_use_textview);
            viewHolder.imageCity = (ImageView) convertView.findViewById(R.id.image_city_imageview);
            viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow_imageview);
            viewHolder.nameCitySmartRun = (TextView) convertView.findViewById(R.id.name_city_textview);
            // Each autofit helper keeps its TextView on one line and shrinks the text to no less
            // than size 12 to make it fit.
            AutofitHelper.create(viewHolder.nameCitySmartRun).setMaxLines(1).setMinTextSize(12);
            AutofitHelper.create(viewHolder.nameSmartRun).setMaxLines(1).setMinTextSize(12);
            AutofitHelper.create(viewHolder.numberUse).setMaxLines(1).setMinTextSize(12);
            convertView.setTag(viewHolder);
        }

        Route item = getItem(position);

        viewHolder.nameSmartRun.setText(item.getName().getValue());
        // Only counts above 1 use the plural string. Example: 3 uses gives NB_USED_MULTIPLE with
        // "3", while both 1 and 0 use NB_USED_SINGULAR.
        if (item.getUsed() > 1) {
            viewHolder.numberUse.setText(getContext().getResources().getString(R.string.NB_USED_MULTIPLE, String.valueOf(item.getUsed())));
        } else {
            viewHolder.numberUse.setText(getContext().getResources().getString(R.string.NB_USED_SINGULAR, String.valueOf(item.getUsed())));
        }

        // The image and the city name are set only when the route's city has a country, and cleared otherwise.
        if (item.getCity().getCountry() != null) {
            requestOptions = new RequestOptions().placeholder(R.drawable.ic_runnin_city_logo_bw);

            // An empty URL falls back to the picture that Route.getDefaultPicture picks from the
            // row position and the route category.
            if (!"".equals(item.getImageURL())) {

                // Both branches center-crop the image, round its corners with radius 15 and show
                // the black-and-white logo while it loads.
                Glide.with(mContext).load(item.getImageURL())
                        .apply(new RequestOptions()
                                .transforms(new CenterCrop(), new RoundedCorners(15))
                                .placeholder(R.drawable.ic_runnin_city_logo_bw)).into(viewHolder.imageCity);
            } else {
                Glide.with(mContext).load(Route.getDefaultPicture(position, item.getCategory()))
                        .apply(new RequestOptions()
                                .transforms(new CenterCrop(), new RoundedCorners(15))
                                .placeholder(R.drawable.ic_runnin_city_logo_bw)).into(viewHolder.imageCity);
            }

            // A contrast filter from ColorFilterGenerator is set on the ImageView, so it applies
            // to the placeholder and to the loaded image alike.
            viewHolder.imageCity.setColorFilter(ColorFilterGenerator.adjustContrast(ColorFilterGenerator.CONTRAST_FILTER_VALUE));
            viewHolder.nameCitySmartRun.setText(item.getCity().getName());
        } else {
            // Clearing cancels any Glide request a recycled row started for an earlier item, so
            // that image cannot arrive later on this row. Setting the drawable to null then leaves
            // the row blank.
            Glide.with(mContext).clear(viewHolder.imageCity);
            viewHolder.imageCity.setImageDrawable(null);
            viewHolder.nameCitySmartRun.setText("");
        }

        // The arrow is shown only for routes used at least once.
        if (item.getUsed() == 0) {
            viewHolder.arrow.setVisibility(View.GONE);

        } else {
            viewHolder.arrow.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class HistoricItemHolder {

        public TextView nameSmartRun;
        public TextView nameCitySmartRun;
        public TextView numberUse;
        public ImageView imageCity;
        public ImageView arrow;

    }
}
