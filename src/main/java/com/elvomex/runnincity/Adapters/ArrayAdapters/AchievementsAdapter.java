/*
 * Renders a list of Points objects as rows of the item_points layout, with each row showing the
 * entry's name and its point value prefixed by "+". The date label is hidden on every row. getView
 * inflates a row only when it is not given a recycled view, keeps the row's TextViews in a holder
 * stored as the view's tag, and then fills that holder from the item at the requested position.
 */
package com.elvomex.runnincity.Adapters.ArrayAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.R;

import java.util.List;

public class AchievementsAdapter extends ArrayAdapter<Points> {

    /**
     * Kept so getView can look up the value_in_points format string.
     */
    private Context mContext;

    public AchievementsAdapter(Context context, List<Points> myPointsListObject) {
        // Resource id 0 is passed because getView inflates its own row layout and does not use
        // ArrayAdapter's default single-TextView row.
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

        // A recycled row already carries its holder in its tag, so findViewById runs only once for
        // each inflated view.
        MyPointsCellHolder viewHolder = (MyPointsCellHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new MyPointsCellHolder();
            viewHolder.LB_Title_Points = (TextView) convertView.findViewById(R.id.LB_Title_Points);
            viewHolder.LB_Date_Points_Attributed = (TextView) convertView.findViewById(R.id.LB_Date_Points_Attributed);
            viewHolder.LB_AttributedPoints = (TextView) convertView.findViewById(R.id.LB_Number_Points_Attributed);
            convertView.setTag(viewHolder);
        }

        Points item = getItem(position);

        // The item_points layout has a date label, but these rows never show one, so it is hidden
        // on every bind.
        viewHolder.LB_Date_Points_Attributed.setVisibility(View.GONE);
        viewHolder.LB_Title_Points.setText(item.getValue().getName());
        // Example: an item worth 50 points shows "+" followed by the value_in_points format
        // applied to the string "50".
        viewHolder.LB_AttributedPoints.setText("+" + String.format(mContext.getString(R.string.value_in_points), String.valueOf(item.getValue().getNumberOfPoints())));

        return convertView;
    }

    private class MyPointsCellHolder {

        TextView LB_Title_Points;
        TextView LB_Date_Points_Attributed;
        TextView LB_AttributedPoints;

    }
}
