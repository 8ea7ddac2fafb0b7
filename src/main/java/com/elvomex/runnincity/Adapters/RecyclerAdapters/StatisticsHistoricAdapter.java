/*
 * Lists saved run statistics, one row per Statistic, with distance, time, speed, ascent, calories
 * and date as formatted text and a delete button in each row. The adapter reads the list it was
 * given directly. Deletion is left to the onHistoryDeleted listener, which receives the statistic
 * and its row index.
 */
package com.elvomex.runnincity.Adapters.RecyclerAdapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvomex.runnincity.Interfaces.onHistoryDeleted;
import com.elvomex.runnincity.Model.Statistic;
import com.elvomex.runnincity.R;

import java.util.List;

public class StatisticsHistoricAdapter  extends RecyclerView.Adapter<StatisticsHistoricAdapter.CustomViewHolder> {


    /**
     * The caller's list, used as is. getItemCount and binding read it live, so the caller must
     * notify the adapter after changing it.
     */
    private List<Statistic> historicList ;
    private Context mContext;
    private onHistoryDeleted myListener;
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        private TextView distance;
        private TextView time;
        private TextView speed;
        private TextView calorie;
        private TextView ascent;
        private TextView date;
        private ImageButton BTN_Delete;


        public CustomViewHolder(View view) {
            super(view);
            this.speed = (TextView)view.findViewById(R.id.LB_Speed_Stat);
            this.distance = (TextView)view.findViewById(R.id.LB_Distance_Stat);
            this.calorie = (TextView)view.findViewById(R.id.LB_Calorie_Stat);
            this.time = (TextView)view.findViewById(R.id.LB_Chrono_Historic);
            this.ascent = (TextView)view.findViewById(R.id.LB_Denivele_Stat);
            this.date = (TextView)view.findViewById(R.id.LB_date_historic);
            this.BTN_Delete = (ImageButton)view.findViewById(R.id.BTN_Delete_Historic);

        }
    }
    public StatisticsHistoricAdapter(Context context, List<Statistic> stats, onHistoryDeleted OHD) {
        this.historicList = stats;
        this.mContext = context;
        this.myListener = OHD;
    }

    @Override
    public StatisticsHistoricAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_statistics_historic, parent, false);

        return new StatisticsHistoricAdapter.CustomViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        final Statistic stat = historicList.get(position);


        // Each value is placed into a localized format string, using the text from Statistic's
        // parse methods; calories are the raw value turned into a string.
        holder.distance.setText(String.format(mContext.getString(R.string.value_in_km),stat.parseDistanceTravelled()));
        holder.time.setText(stat.parseChrono());
        holder.speed.setText(String.format(mContext.getString(R.string.value_in_km_per_hour),stat.parseSpeed()));
        holder.ascent.setText(String.format(mContext.getString(R.string.value_in_meters),stat.parseAscent()));
        holder.calorie.setText(String.format(mContext.getString(R.string.value_in_kcal),String.valueOf(stat.getkCalories())));
        holder.date.setText(stat.parseDateStringToHumanDateWithTest());
        // A new listener is set on every bind, so a recycled button always acts on the row it now
        // shows.
        holder.BTN_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter removes nothing itself; the listener gets the statistic and the
                // position this row was bound at.
                myListener.deleteHistoric(stat,position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return historicList.size();
    }

}
