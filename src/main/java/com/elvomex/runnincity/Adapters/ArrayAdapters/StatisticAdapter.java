/*
 * Renders a list of Statistic objects as history rows of item_list_statistics_historic showing
 * distance, time, speed, ascent, calories, date and a delete button. getView reuses the recycled
 * row's tagged holder, formats each value through a resource format string and a parse method of
 * Statistic, and binds the delete button to the row's item. The onHistoryDeleted listener passed
 * to the constructor receives the tapped row's Statistic and position.
 */
package com.elvomex.runnincity.Adapters.ArrayAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvomex.runnincity.Interfaces.onHistoryDeleted;
import com.elvomex.runnincity.Model.Statistic;
import com.elvomex.runnincity.R;

import java.util.List;

public class StatisticAdapter extends ArrayAdapter<Statistic> {

    private Context mContext;
    /**
     * The listener is supplied at construction and called from every row's delete button.
     */
    private onHistoryDeleted myListener;


    public StatisticAdapter(Context context, List<Statistic> statisticList, onHistoryDeleted listener) {
        super(context, 0, statisticList);
        this.myListener = listener;
        this.mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_statistics_historic, parent, false);
        }

        // The holder is cached in the tag, so the seven views are looked up only once for each
        // inflated row.
        HistoricCellHolder viewHolder = (HistoricCellHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new HistoricCellHolder();
            viewHolder.speed = (TextView) convertView.findViewById(R.id.LB_Speed_Stat);
            viewHolder.distance = (TextView) convertView.findViewById(R.id.LB_Distance_Stat);
            viewHolder.calorie = (TextView) convertView.findViewById(R.id.LB_Calorie_Stat);
            viewHolder.time = (TextView) convertView.findViewById(R.id.LB_Chrono_Historic);
            viewHolder.ascent = (TextView) convertView.findViewById(R.id.LB_Denivele_Stat);
            viewHolder.date = (TextView) convertView.findViewById(R.id.LB_date_historic);
            viewHolder.BTN_Delete = (ImageButton) convertView.findViewById(R.id.BTN_Delete_Historic);
            convertView.setTag(viewHolder);
        }

        // This is final so the click listener below can capture it.
        final Statistic statistic = getItem(position);

        // Statistic's parse methods format the numbers, and the resource strings add the units.
        viewHolder.distance.setText(String.format(mContext.getString(R.string.value_in_km), statistic.parseDistanceTravelled()));
        viewHolder.time.setText(statistic.parseChrono());
        viewHolder.speed.setText(String.format(mContext.getString(R.string.value_in_km_per_hour), statistic.parseSpeed()));
        viewHolder.ascent.setText(String.format(mContext.getString(R.string.value_in_meters), statistic.parseAscent()));
        // Calories are not passed through a parse method. The raw value is turned into a string
        // with String.valueOf.
        viewHolder.calorie.setText(String.format(mContext.getString(R.string.value_in_kcal), String.valueOf(statistic.getkCalories())));
        viewHolder.date.setText(statistic.parseDateStringToHumanDateWithTest());

        // The listener is set again on every bind so a recycled row passes its current Statistic
        // and position, not those of the item it showed before.
        viewHolder.BTN_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myListener.deleteHistoric(statistic, position);
            }
        });

        return convertView;
    }

    private class HistoricCellHolder {
        private TextView distance;
        private TextView speed;
        private TextView calorie;
        private TextView ascent;
        private TextView time;
        private TextView date;

        private ImageButton BTN_Delete;
    }

}
