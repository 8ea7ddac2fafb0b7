/*
 * Shows a list of cities in a RecyclerView and filters it by name, ignoring accents. Each row
 * shows the city name, the country, a route count and a rounded, contrast-adjusted picture.
 * Pictures are Firebase Storage download URLs built from the first image entry of each city. The
 * constructor starts a batched preload through fetchPictures, and onBindViewHolder asks for any
 * URL still missing. Each URL is stored on its City and reported through notifyUrlFetched, which
 * passes the row's current index to OnURLFetched so the caller can bind that row again. Filtering
 * rewrites cityList in place and always searches the snapshot cityListOrigin taken at
 * construction.
 */
package com.elvomex.runnincity.Adapters.RecyclerAdapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.elvomex.runnincity.Interfaces.OnURLFetched;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.ColorFilterGenerator;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitHelper;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CustomViewHolder> implements Filterable {
    /**
     * Rows are read from this list and clicks resolve against it. It is the caller's own list
     * object, so the clear and addAll in publishResults change the caller's list too.
     */
    private List<City> cityList;
    /**
     * Copy of the cities given to the constructor; every search runs over it, and an empty query
     * brings it back whole.
     */
    private List<City> cityListOrigin;
    /**
     * Latest filter result. The preload in fetchPictures walks this list, so batches started after
     * a search go over the filtered cities only.
     */
    private List<City> cityListFiltered;
    private Context mContext;
    private CityAdapterListener listener;
    private RequestOptions requestOptions;
    private OnURLFetched listenerURL;
    /**
     * Batch size of the URL preload: 50 cities are requested, and the next 50 only after every
     * request of the batch has completed.
     */
    private final int STEP_PRELOAD_CITIES_URL = 50;
    /**
     * Path segment placed between the storage base URL and an image name.
     */
    private static final String pathParentDirectoryImageCity = "/ImageCity/";
    private static String TAG="CityAdapter";
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView mCityTextView;
        public TextView mCountryTextView;
        public TextView mNumberSRTextView;
        public ImageView mCityImageView;

        public CustomViewHolder(View view) {
            super(view);
            this.mCityTextView = view.findViewById(R.id.city_textview);
            this.mCountryTextView = view.findViewById(R.id.country_textview);
            this.mNumberSRTextView = view.findViewById(R.id.numberSR_textview);
            this.mCityImageView = view.findViewById(R.id.city_picture_imageview);
            // Autofit is set up once per holder: one line, text size no smaller than 12.
            AutofitHelper.create(mCityTextView).setMaxLines(1).setMinTextSize(12);
            AutofitHelper.create(mCountryTextView).setMaxLines(1).setMinTextSize(12);
            AutofitHelper.create(mNumberSRTextView).setMaxLines(1).setMinTextSize(12);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A holder can have no position during removal or change animations;
                    // NO_POSITION is skipped so get() is never called with -1.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onCitySelected(cityList.get(position));
                    }


                }
            });
        }
    }


    public CityAdapter(Context context, List<City> cityList, CityAdapterListener listener,OnURLFetched onURLFetched) {
        this.listener = listener;
        this.cityList=new ArrayList<>();
        this.cityList = cityList;
        cityListOrigin = new ArrayList<>();
        // A separate copy, so the in-place changes the filter makes to cityList leave the search
        // source intact.
        cityListOrigin.addAll(cityList);
        cityListFiltered = new ArrayList<>(cityList);
        this.mContext = context;
        this.listenerURL = onURLFetched;
        // The placeholder is shown in each row until Glide has a URL to load.
        requestOptions = new RequestOptions().placeholder(R.drawable.ic_runnin_city_logo_bw);
        // The preload starts with cities 0 to 49; fetchPictures cuts the range itself when the
        // list is shorter.
        fetchPictures(0,STEP_PRELOAD_CITIES_URL);    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_city, parent, false);

        return new CustomViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, int position) {
        final City cityToDisplay = cityList.get(position);



        if (cityToDisplay.getName()!=null) {
            holder.mCityTextView.setText(cityToDisplay.getName());
        }

        if (cityToDisplay.getCountry()!=null) {
            holder.mCountryTextView.setText(cityToDisplay.getCountry().getName());
        }

        // A city without a route list is shown dimmed, with an availability notice instead of a
        // count; any list, even an empty one, is shown at full opacity.
        if (cityToDisplay.getRouteArrayList()!=null ) {
            holder.mCityImageView.setAlpha(1.0f);

            holder.mCountryTextView.setAlpha(1.0f);
            holder.mNumberSRTextView.setAlpha(1.0f);
            // Only more than one route uses the plural label; a count of 0 or 1 is followed by the
            // singular string.
            if (cityToDisplay.getRouteArrayList().size()>1) {
                holder.mNumberSRTextView.setText(String.valueOf(cityToDisplay.getRouteArrayList().size())+" "+ mContext.getString(R.string.name_smart_run_multiple));

            }else{
                holder.mNumberSRTextView.setText(String.valueOf(cityToDisplay.getRouteArrayList().size())+" "+ mContext.getString(R.string.name_smart_run_singular));

            }

        }else{
            holder.mCityImageView.setAlpha(0.3f);
            holder.mCountryTextView.setAlpha(0.7f);
            holder.mNumberSRTextView.setAlpha(0.7f);
            holder.mNumberSRTextView.setText(mContext.getString(R.string.CITY_AVAILABLE_SOON));

        }
        // Collects the map's values in its iteration order; only the first one names the picture.
        List<String> listKeyString = new ArrayList<>();
        for (Map.Entry pair : cityToDisplay.getImageCity().entrySet()) {
            System.out.println(pair.getKey() + " = " + pair.getValue());
            listKeyString.add(String.valueOf(pair.getValue()));

        }
        try{
            // An empty image map makes get(0) throw; the catch below logs it and the row still
            // binds with whatever URL the city already holds.
            String url = AppUtils.getInstance().getFirebaseURLStorage()+ pathParentDirectoryImageCity+listKeyString.get(0);
            StorageReference httpsReference = FirebaseStorage.getInstance().getReferenceFromUrl(url);

            // The download URL is requested only while the city has none. It is stored on the
            // city, and its current position goes to listenerURL so that row can be bound again with the
            // known URL.
            if (cityToDisplay.getUrlPicture()==null) {
                httpsReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        cityToDisplay.setUrlPicture(String.valueOf(uri));
                        notifyUrlFetched(cityToDisplay);

                    }
                });
            }
        }catch(Exception ex){
            Log.e(TAG,ex.getLocalizedMessage());
        }




        // Loads the stored URL centre-cropped with corners rounded by 30 pixels; while the URL is
        // still null the placeholder stays.
        Glide.with(holder.mCityImageView.getContext())
                .applyDefaultRequestOptions(requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .load(cityToDisplay.getUrlPicture())
                .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(30)))
                .into(holder.mCityImageView);
        // The contrast filter is set on every bind, so recycled views get it too.
        holder.mCityImageView.setColorFilter(ColorFilterGenerator.adjustContrast(ColorFilterGenerator.CONTRAST_FILTER_VALUE));
    }

    @Override
    public int getItemCount() {
        return cityList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                /**
                 * analyse string entrée
                 */
                // The query loses its accents as the names do, so "Décines" and "decines" find the same city.
                String charString = Normalizer.normalize(charSequence.toString(), Normalizer.Form.NFKD).replaceAll("[^\\p{ASCII}]", "");

                List<City> resultList;
                // A query made only of non-ASCII characters is stripped to nothing by the
                // normalising above, so it also returns the full list as a fresh copy.
                if (charString.isEmpty()) {
                    resultList = new ArrayList<>(cityListOrigin);
                } else {
                    /**
                     * création d'un contener temporaire pour les ville trouvé
                     */
                    List<City> filteredList = new ArrayList<>();

                    for (City city : cityListOrigin) {
                        // Cities without a name can never match and are skipped.
                        if (city.getName() == null) {
                            continue;
                        }
                        /**
                         * on récupère le nom de la ville en caractère minuscule et sans accents pour faire la recherche
                         */
                        String unaccentedName = Normalizer.normalize(city.getName().toLowerCase(), Normalizer.Form.NFKD).replaceAll("[^\\p{ASCII}]", "");

                        // The query is matched anywhere in the name, both as typed and with spaces
                        // turned into hyphens, so "saint e" finds "saint-etienne" as well as
                        // "saint e...".
                        if (unaccentedName.contains(charString.toLowerCase()) || unaccentedName.contains(charString.toLowerCase().replace(" ","-"))) {
                            /**
                             * si le nom de la ville contient la recherche alors on stocke la ville trouvé dans le conteneur
                             */
                            filteredList.add(city);
                        }
                    }

                    // A new list is returned; the previous result list is not modified.
                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread after performFiltering; the rows are replaced by copying
                // the result into cityList, so cityList stays the same list object.
                cityListFiltered = (ArrayList<City>) filterResults.values;
                cityList.clear();
                if(cityList!=null && cityListFiltered!=null){
                    cityList.addAll(cityListFiltered);
                }else{
                    cityList = new ArrayList<>(cityListOrigin);
                }

                // The whole list is refreshed, since the result can differ at any position.
                notifyDataSetChanged();

            }
        };
    }

    /**
     * Receives the City of the tapped row, taken from the list currently shown.
     */
    public interface CityAdapterListener {
        void onCitySelected(City city);
    }

    private void notifyUrlFetched(City city) {
        // The index is looked up when the URL arrives, in the list shown at that moment, since a
        // search may have changed it since the request. A city no longer shown gives -1 and raises
        // no callback.
        int position = cityList.indexOf(city);
        if (position != -1) {
            listenerURL.onCompleted(position);
        }
    }

    /**
     * methode de préchargement de l'url des photos des villes en vue de la recherche
     */
    private void fetchPictures(int start,int end){
        /**
         * On vérifie qu'on ne dépasse pas le nombre de villes
         */
        try{
            // A range is preloaded only when it fits inside the list. If end passes the size while
            // start is still inside, the call repeats with end cut to the size. If start is also
            // past it, the preload stops.
            if (end<=cityListFiltered.size()){

                // Each city has its own try, so one city without an image entry is skipped and the
                // rest of this batch goes on. The next batch starts once no fetch is pending.
                final int[] pending = {0};
                for (int i=start;i<end;i++) {
                    final City city = cityListFiltered.get(i);
                    try {
                    List<String> listKeyString = new ArrayList<>();

                    /**
                     * On prépare le chemin de la photo à récupérer
                     */
                    for (Map.Entry pair : city.getImageCity().entrySet()) {
                        System.out.println(pair.getKey() + " = " + pair.getValue());
                        listKeyString.add(String.valueOf(pair.getValue()));
                    }

                    /**
                     * On récupère la première photo
                     */
                    String url = AppUtils.getInstance().getFirebaseURLStorage() + pathParentDirectoryImageCity + listKeyString.get(0);
                    StorageReference httpsReference = FirebaseStorage.getInstance().getReferenceFromUrl(url);
                    Log.w("CityAdapter",String.valueOf(url));
                    /**
                     * On vérifie qu'il n'y a pas déjà le lien dans la ville
                     */
                    if (city.getUrlPicture() == null) {
                        /**
                         * on télécharge l'url de la photo
                         */
                        pending[0]++;
                        // The counter is raised before each request. The completion listener
                        // lowers it on success and on failure alike, so a failed URL does not
                        // stall the chain.
                        httpsReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                Log.d("uri : ",String.valueOf(uri));

                                /**
                                 * On set le lien
                                 */
                                city.setUrlPicture(String.valueOf(uri));
                                /**
                                 * On broadcast l'information de mise à jour
                                 */
                                notifyUrlFetched(city);
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(Task<Uri> task) {
                                /**
                                 * Quand toutes les urls du lot sont traitées, on recommence le processus avec les 50 suivant
                                 */
                                pending[0]--;
                                // The last completion of the batch starts the next batch.
                                if(pending[0] == 0){
                                    fetchPictures(start+ STEP_PRELOAD_CITIES_URL,end+ STEP_PRELOAD_CITIES_URL);
                                }
                            }
                        });
                    }
                    } catch (Exception ex) {
                        // A failure for one city is only logged; no request is pending for it, so
                        // it does not hold back the batch.
                        Log.e("Exception",String.valueOf(ex.getLocalizedMessage()));
                    }
                }
                // When every city of the batch already had a URL or failed before a request, no
                // callback will come, so the next batch starts right away.
                if(pending[0] == 0){
                    fetchPictures(start+ STEP_PRELOAD_CITIES_URL,end+ STEP_PRELOAD_CITIES_URL);
                }
                }else if (start<cityListFiltered.size()){
                    // The shorter tail batch. With 120 cities the calls are (0,50), (50,100), then
                    // (100,150) becomes (100,120), and its follow-up (150,170) ends the chain.
                    fetchPictures(start,cityListFiltered.size());
            }

        } catch (Exception ex) {
            // An error outside the per-city try, such as one from the list access, is logged, and
            // this call starts no further batch.
            Log.e("Exception",ex.getLocalizedMessage());
        }

    }


}
