package com.elvomex.runnincity.Adapters.ArrayAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvomex.runnincity.Model.PointOfInterest;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.FontStyle;
import com.elvomex.runnincity.Util.TypefaceUtils;

import java.util.ArrayList;

import me.grantland.widget.AutofitHelper;

/**
 * Rows of points of interest: a pin icon chosen by type, and the name.
 */
public class POISimpleAdapter extends ArrayAdapter<PointOfInterest> {


    /**
     * This is the same list given to super. getCount reads its size, so removing from it here
     * changes the row count.
     */
    ArrayList<PointOfInterest> pois;

    public POISimpleAdapter(Context context, ArrayList<PointOfInterest> pointOfInterests) {
        super(context, 0, pointOfInterests);
        pois = pointOfInterests;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PointOfInterest poi = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_poi_row, parent, false);
            // The autofit helper is created once per row view.
            AutofitHelper.create((TextView) convertView.findViewById(R.id.title_poi_textview));
        }

        ImageView poiImageView = (ImageView) convertView.findViewById(R.id.icon_poi_imageview);
        TextView poiTextView = (TextView) convertView.findViewById(R.id.title_poi_textview);
        // The book font is applied on every bind, recycled views included.
        poiTextView.setTypeface(TypefaceUtils.getGothamFont(FontStyle.book, parent.getContext()));

        switch (poi.getType()) {
            case marchand:
                poiImageView.setImageResource(R.drawable.pin_marchand);

                break;
            case religion:
                poiImageView.setImageResource(R.drawable.pin_religion);

                break;

            case culture:
                poiImageView.setImageResource(R.drawable.pin_culture);


                break;
            case ruePlaceQuartier:
                poiImageView.setImageResource(R.drawable.pin_quartier);

                break;

            case monument:
                poiImageView.setImageResource(R.drawable.pin_monument);

                break;

            case divertissement:
                poiImageView.setImageResource(R.drawable.pin_loisir);

                break;
            case eau:
                poiImageView.setImageResource(R.drawable.pin_eau);

                break;

            case nature:
                poiImageView.setImageResource(R.drawable.pin_nature);

                break;

            case theme:
                poiImageView.setImageResource(R.drawable.pin_thematique);

                break;

            case directionnelHoraire:
                // Clockwise and anticlockwise direction points are taken out of pois the first
                // time they are bound. The current row still shows this poi's name.
                pois.remove(position);
                break;

            case directionnelAntiHoraire:
                pois.remove(position);
                break;

            // noAnnotation sets no icon at all.
            case noAnnotation:
                break;

            case undefined:
                poiImageView.setImageResource(R.drawable.pin_undefined);
                break;

            // Any type not listed gets the same pin as undefined.
            default:
                poiImageView.setImageResource(R.drawable.pin_undefined);
        }

        poiTextView.setText(poi.getName().getValue());
        return convertView;
    }

    /**
     * The count comes from pois, so it reflects the removals above.
     */
    @Override
    public int getCount() {
        return pois.size();
    }
}
