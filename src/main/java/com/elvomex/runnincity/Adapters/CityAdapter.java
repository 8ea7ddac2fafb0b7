/*
 * Backs a RecyclerView of cities, where each row shows the city name, its country's name and the
 * number of routes. The adapter keeps the full list and the list currently shown, and both start
 * as the same reference. getFilter narrows the shown list to cities whose names contain the query,
 * ignoring case, and then redraws. A tap on a row reports the city at that row's position in the
 * shown list to CityAdapterListener.
 */
package com.elvomex.runnincity.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CustomViewHolder> implements Filterable {

    private Context context;
    private CityAdapterListener listener;
    /**
     * This is the full, unfiltered list that every filter pass searches.
     */
    private List<City> cityList;
    /**
     * This is the list actually displayed, and getItemCount, onBindViewHolder and the click
     * handler all read it. It is replaced only in publishResults.
     */
    private List<City> cityListFiltered;

    public CityAdapter(Context context, List<City> cities, CityAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        cityList = cities;
        cityListFiltered = cities;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent for layout parameters but not attached, because
        // RecyclerView attaches it itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.city_row_item, parent, false);

        return new CustomViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        // Any exception during binding is logged with Timber, and the row keeps whatever it showed
        // before.
        try {
            City city = cityListFiltered.get(position);
            // A null field skips its setText, so a recycled holder keeps the previous city's text
            // for that field.
            if (city != null) {
                CustomViewHolder customViewHolder = (CustomViewHolder) holder;
                if (city.getName() != null) {
                    customViewHolder.mCityTextview.setText(city.getName());
                }
                if (city.getCountry() != null) {
                    customViewHolder.mCountryTextView.setText(city.getCountry().getName());
                }
                if (city.getRouteArrayList() != null) {
                    // The third label shows the size of the city's route list.
                    customViewHolder.mNumberSRTextview.setText(String.valueOf(city.getRouteArrayList().size()));
                }
            }
        } catch (Exception e) {
            Timber.e(e.getLocalizedMessage());
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the filtered list, so it shrinks while a query is active.
        return cityListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter, and performFiltering runs on Android's filter worker
        // thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // toString is called on the constraint, so the caller must pass a non-null query.
                String charString = charSequence.toString();
                List<City> result;
                // An empty query shows the full list again, using the same reference as cityList.
                if (charString.isEmpty()) {
                    result = cityList;
                } else {
                    List<City> filteredList = new ArrayList<>();
                    // Example: the query "PAR" keeps "Paris" because both sides are lower-cased
                    // before contains is tested.
                    for (City row : cityList) {

                        // case-insensitive match on the city name
                        if (row.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                // The results carry the new list; publishResults assigns it to the field on the
                // UI thread.
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is swapped for the filter result, and every row is rebound.
                cityListFiltered = (ArrayList<City>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Receives the City that the user taps.
     */
    public interface CityAdapterListener {
        void onCitySelected(City city);
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView mCityTextview;
        public TextView mCountryTextView;
        public TextView mNumberSRTextview;

        public CustomViewHolder(View view) {
            super(view);

            mCityTextview = (TextView) view.findViewById(R.id.city_textview);
            mCountryTextView = (TextView) view.findViewById(R.id.country_textview);
            mNumberSRTextview = (TextView) view.findViewById(R.id.number_SR_textview);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the row is pending a layout
                    // change, so those taps are ignored. Reading from the filtered list ensures
                    // the reported city is the one on screen.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onCitySelected(cityListFiltered.get(position));
                    }
                }
            });
        }
    }
}
