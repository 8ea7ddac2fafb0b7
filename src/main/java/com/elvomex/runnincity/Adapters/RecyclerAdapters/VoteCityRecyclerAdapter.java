package com.elvomex.runnincity.Adapters.RecyclerAdapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AppUtils;

import java.util.List;

/**
 * Position 0 is a header and the last position a footer; cities sit in between, so the list index
 * is the adapter position minus 1.
 */
public class VoteCityRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<City> mCityList;
    private Context mContext;
    private float screenwidth;
    //drawable tag may only be used to hold a boolean:true if liked by the user
    public static final int LIKE_BUTTON_TAG = 121;
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_ITEM = 2;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;



    // data is passed into the constructor
    public VoteCityRecyclerAdapter(Context context, List<City> data, float screenwidth) {
        this.mInflater = LayoutInflater.from(context);
        this.mCityList = data;
        this.mContext = context;
        this.screenwidth = screenwidth;

    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            //Inflating recycle view item layout
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.city_request_card, parent, false);
            return new VoteCityHolder(itemView);
        } else if (viewType == TYPE_HEADER) {
            //Inflating header view
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_header_vote_city, parent, false);
            return new HeaderHolder(itemView);
        } else if (viewType == TYPE_FOOTER) {
            //Inflating footer view
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_footer_vote_city, parent, false);
            return new FooterHolder(itemView);
        }
        // getItemViewType only returns the three types above, so this line is reached only for an
        // unknown type.
        return null;
    }

    // binds the data to each row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VoteCityHolder) {
            VoteCityHolder myHolder = (VoteCityHolder) holder;
            // The header takes position 0. Example: adapter position 1 shows mCityList.get(0).
            final int trackPosition = position - 1;
            City myCity = mCityList.get(trackPosition);
            Log.d("onBind", "new row binded at position " + String.valueOf(trackPosition));
            myHolder.title.setText(myCity.getName());
            final String strNbVote = myCity.getNbVote() + " " + mContext.getResources().getString(R.string.VOTES);
            myHolder.vote.setText(strNbVote);

            if (myCity.getVoted()) {
                myHolder.thumbsUp.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like_fill));
                // The liked state is stored as the thumb's tag under the key
                // R.drawable.like_empty. It is set in both branches because holders are recycled.
                myHolder.thumbsUp.setTag(R.drawable.like_empty, true);
            } else {
                myHolder.thumbsUp.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like_empty));
                myHolder.thumbsUp.setTag(R.drawable.like_empty, false);
            }

            // Only image entry "I0" is shown. Without it nothing is loaded, and the picture of a
            // recycled holder is cleared.
            if (myCity.getImageCity().get("I0") != null) {
                AppUtils.getInstance().loadImageInView(myCity.getImageCity().get("I0").toString(), "/ImageCity/", myHolder.city);
            } else {
                myHolder.city.setImageDrawable(null);
            }
        } else if (holder instanceof FooterHolder) {
            FooterHolder myHolder = (FooterHolder) holder;
            myHolder.text.setText(mContext.getResources().getString(R.string.CONTACT_US));
        } else if (holder instanceof HeaderHolder) {
            HeaderHolder myHolder = (HeaderHolder) holder;
            myHolder.text.setText(mContext.getResources().getString(R.string.VOTE_CITY_INFO));
        }


    }


    // total number of rows
    @Override
    public int getItemCount() {
        // Two extra rows for header and footer, so an empty list still shows both.
        return mCityList.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 cities, the header is 0, the cities are 1 to 5 and the footer is 6.
        if (position == 0) {
            //Cell is header row
            return TYPE_HEADER;
        } else if (position == mCityList.size() + 1) {
            //Cell is footer row
            return TYPE_FOOTER;
        } else {
            //Cell is regular row
            return TYPE_ITEM;
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class VoteCityHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView vote;
        final ImageView city;
        ImageView thumbsUp;


        VoteCityHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.LB_City_Name);
            vote = (TextView) itemView.findViewById(R.id.LB_City_Vote);
            city = (ImageView) itemView.findViewById(R.id.IMG_City);
            thumbsUp = (ImageView) itemView.findViewById(R.id.IMG_RequestThumbsup);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // The position includes the header offset. Footer clicks go to the same listener with
            // the footer's position.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        TextView text;

        HeaderHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.TXT_Header_VoteCity);
        }
    }

    public class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text;

        FooterHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.TXT_Footer_VoteCity);
            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }



    /**
     * notifie l'adapter du déplacement d'un item de position à newPosition.
     * @param position  position courante de l'item
     * @param newPosition  position où l'item doit être déplacé
     */
    public void reorderItem(int position, int newPosition) {
        // The row is rebound first so it shows its new vote count, and then its move is animated.
        notifyItemChanged(position);
        notifyItemMoved(position,newPosition);
    }

    /**
     * Permet de trouver une ville dont le nombre de votes est supérieur/inférieur par rapport à la ville en paramètre
     * @param cityToVote
     * @param cityPosition
     * @param voteAdded
     * @return nouvelle position dans la liste de la ville si elle a changé de place, null si aucun changement
     */
    public Integer findNewPosition(City cityToVote, int cityPosition,Boolean voteAdded){
        Integer position = 0;
        Integer lastHigher = null;
        for (City i : mCityList) {

            if (voteAdded) {
                //Si la ville n'était pas liké, alors on doit vérifié qu'une ville se trouve avant dont le nombre de vote est plus bas
                //Dans le cas contraire on ne réordonne pas les villes

                if (cityPosition < position) return null;

                position++;
                if (cityToVote.getNbVote() > i.getNbVote()) {
                    Integer res = mCityList.indexOf(i);
                    mCityList.remove(cityPosition);
                    mCityList.add(res, cityToVote);
                    return res;
                }
            } else {
                //Si la ville était liké, alors on doit vérifié qu'une ville se trouve après dont le nombre de vote est plus haut
                //Dans le cas contraire on ne réordonne pas les villes
                if(cityPosition>position){
                    position++;
                    continue;
                }else{
                    position++;
                }
                // The city moves past every following city with more votes, not only the first.
                if (cityToVote.getNbVote() < i.getNbVote()) {
                    lastHigher = mCityList.indexOf(i);
                }

            }
        }
        if (lastHigher != null) {
            mCityList.remove(cityPosition);
            mCityList.add(lastHigher, cityToVote);
        }
        return lastHigher;
    }

    // implemented to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }


}
