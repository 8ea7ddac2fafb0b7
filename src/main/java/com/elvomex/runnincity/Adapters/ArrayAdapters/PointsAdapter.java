/*
 * Renders a list of UserPoints objects as rows of the item_points layout. Each row shows the name
 * and the "+"-prefixed value of the attached Points, plus the award date, which is marked when it
 * came from a special event. A recycled row reuses the holder in its tag. A new row gets its
 * TextViews looked up, autofit attached to the title and value labels, and the holder tagged onto
 * the view.
 */
package com.elvomex.runnincity.Adapters.ArrayAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvomex.runnincity.Model.Point.UserPoints;
import com.elvomex.runnincity.R;

import java.util.List;

import me.grantland.widget.AutofitHelper;

public class PointsAdapter extends ArrayAdapter<UserPoints> {

    /**
     * Kept for looking up the value_in_points format string.
     */
    private Context mContext;

    public PointsAdapter(Context context, List<UserPoints> myPointsListObject) {
        super(context, 0, myPointsListObject);
        this.mContext = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_points, parent, false);
        }

        if (getContext() == null)
            return convertView;

        // The holder in the tag avoids repeated lookups for recycled rows.
        MyPointsCellHolder viewHolder = (MyPointsCellHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new MyPointsCellHolder();
            viewHolder.LB_Title_Points = (TextView) convertView.findViewById(R.id.LB_Title_Points);
            viewHolder.LB_Date_Points_Attributed = (TextView) convertView.findViewById(R.id.LB_Date_Points_Attributed);
            viewHolder.LB_AttributedPoints = (TextView) convertView.findViewById(R.id.LB_Number_Points_Attributed);
            // The autofit helpers are created once per row view.
            AutofitHelper.create(viewHolder.LB_Title_Points);
            AutofitHelper.create(viewHolder.LB_AttributedPoints);
            convertView.setTag(viewHolder);
        }

        UserPoints item = getItem(position);

        // Without a Points object, the title and value are cleared for this row.
        if (item.getPoints() != null) {
            viewHolder.LB_Title_Points.setText(item.getPoints().getName());
            // Example: a Points worth 20 shows "+" followed by value_in_points formatted with
            // "20".
            viewHolder.LB_AttributedPoints.setText("+" + String.format(mContext.getString(R.string.value_in_points), String.valueOf(item.getPoints().getNumberOfPoints())));
        } else {
            viewHolder.LB_Title_Points.setText("");
            viewHolder.LB_AttributedPoints.setText("");
        }


        String dateString;
        // Special-event entries append " - " and the SPECIAL_EVENT string to the human-readable
        // date. Other entries show the date alone.
        if (item.getSpecialEvent()) {
            dateString = item.getHumanDate() + " - " + getContext().getResources().getString(R.string.SPECIAL_EVENT);
        } else {
            dateString = item.getHumanDate();
        }
        viewHolder.LB_Date_Points_Attributed.setText(dateString);

        return convertView;
    }

    private class MyPointsCellHolder {

        TextView LB_Title_Points;
        TextView LB_Date_Points_Attributed;
        TextView LB_AttributedPoints;

    }
}
