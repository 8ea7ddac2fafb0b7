/*
 * Binds one section of languages to RecyclerView rows. Each row gets the language name and a flag
 * image found through FlagsCountries. The available section shows an add look. Any other section
 * shows a red row with a 1-based position number. The adapter edits the list it was given in
 * place: remove, restore and two kinds of move. After each edit it sends the matching notify calls
 * so that the rows, and the position numbers drawn from adapter positions, are redrawn. Binding
 * row 0 calls the ItemTouchListener, which can start an animation on that row.
 */
package com.elvomex.runnincity.Fragment.LanguagesFragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The list is kept by reference, so the caller and getArrayList see every edit this adapter makes.
 */
public class ItemRecyclerViewAdapter extends RecyclerView.Adapter<ItemRecyclerViewAdapter.ItemViewHolder> {


    private Context context;
    private ArrayList<Language> arrayList;
    private String sectionLabel;
    /**
     * Called each time the row at position 0 is bound, not once per list.
     */
    private ItemTouchListener listenerTouchAnimation;


    public Context getContext() {
        return context;
    }

    public ArrayList<Language> getArrayList() {
        return arrayList;
    }

    public ItemRecyclerViewAdapter(Context context, ArrayList<Language> arrayList, String sectionLabel, ItemTouchListener listenerTouchAnimation) {
        this.context = context;
        this.arrayList = arrayList;
        this.sectionLabel = sectionLabel;
        this.listenerTouchAnimation=listenerTouchAnimation;
    }

    @NonNull
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.language_available_list_item_new, parent, false);
        return new ItemViewHolder(view);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {

        holder.itemLabel.setText(arrayList.get(position).getName());
        final Language itemCurrentLanguage = arrayList.get(position);
        holder.mItem = itemCurrentLanguage;
        mappingFlagLanguage(holder, position);

        // Row 0 can be bound many times, for example after scrolling back or after a notify call,
        // and each bind calls the listener again with the same holder's foreground view.
        if(position == 0){
                        listenerTouchAnimation.onTouchItemToAnimation(position,holder.mItem, holder.viewForeground,holder);

        }

                // HERE do the test for the label is in selected list or not
                if (sectionLabel==String.valueOf(SectionLabels.AVAILABLE_LANGUAGES)) {
                    // Available section: add icon and label on a white background whose drawable
                    // alpha is 50 out of 255, about 20% opacity.
                    holder.IMGV_delete_icon.setImageResource(R.drawable.ic_add_circle_outline);
                    holder.TXT_delete_add.setText(R.string.ADD);
                    holder.viewBackground.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    holder.viewBackground.getBackground().setAlpha(50);
                    holder.viewBackground.getBackground().setAutoMirrored(true);
                } else{

                    context.getColor(R.color.red);
                    // Any label other than the available one gets the red background and a visible
                    // position number.
                    holder.viewBackground.setBackgroundColor(Color.parseColor("#f96161"));
                    holder.viewBackground.getBackground().setAutoMirrored(true);

                    updatePositionOfLanguage(holder, position);

                }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }


    public void updatePositionOfLanguage(ItemViewHolder itemViewHolder, int position){

        itemViewHolder.mLanguagePosition.setVisibility(View.VISIBLE);

            // Numbers are 1-based: position 0 shows "1. " and position 2 shows "3. ". Because they
            // come from the adapter position, rows must be rebound after an edit or they keep
            // their old numbers.
            String displayPosition =  Integer.toString(position+1);
            itemViewHolder.mLanguagePosition.setText(displayPosition+". ");
    }

    public void mappingFlagLanguage(ItemViewHolder itemViewHolder,int position) {

        // valueOf throws IllegalArgumentException when the code matches no constant; for example
        // "fr" works and "FR" does not.
        FlagsCountries fc = FlagsCountries.valueOf(arrayList.get(position).getCode());
        String linktoIMG = fc.getlinkToIMG();
        // Glide loads the image asynchronously into the thumbnail, tied to the adapter's context.
        Glide.with(context).load(linktoIMG)
                .into(itemViewHolder.thumbnail);
    }

    /**
     * get(position) throws when position is out of range. A null entry is left in place and
     * nothing is notified. After removal the rows from position to the end are rebound so their
     * numbers shift. For example, with 5 items, removing position 1 leaves 4 items and rebinds 3
     * rows starting at 1.
     */
    public void removeItem(int position) {
        if(arrayList.get(position)!=null){
            arrayList.remove(position);
            // notify the item removed by position
            // to perform recycler view delete animations
            // NOTE: don't call notifyDataSetChanged()
            notifyItemRemoved(position);
            notifyItemRangeChanged(position,getItemCount() - position);

        }
    }

    public void restoreItem(Language item, int position) {
        // contains relies on Language equality, so an item already in the list is not added again.
        // position must be between 0 and the current size.
        if(!arrayList.contains(item)){
            arrayList.add(position, item);
            // notify item added by position
            notifyItemInserted(position);
            notifyItemRangeChanged(position,getItemCount());

        }
    }



    /**
     * Moves the item from 'from' to 'to', shifting the items in between by one place.
     */
    public void moveItemInTheSameList(int from, int to) {

        if (from < to) {
            // Moving down rotates the span left. For [A,B,C,D] from 1 to 3, the sublist [B,C,D]
            // becomes [C,D,B], giving [A,C,D,B].
            Collections.rotate(arrayList.subList(from, to + 1), -1);
        } else {
            // Moving up rotates the span right. For [A,B,C,D] from 3 to 1, [B,C,D] becomes
            // [D,B,C], giving [A,D,B,C].
            Collections.rotate(arrayList.subList(to, from + 1), 1);
        }
                Log.d("debug","movedItem => from: "+from+" to:"+to + "getItemCount()="+ getItemCount());
        // notify item moved
        notifyItemMoved(from, to);
        // Rebinds rows from the lower of the two positions to the end. Rows before it keep their old numbers.
        int start = Math.min(from, to);
        // Example: with 4 items and a move from 1 to 3, start is 1 and rows 1 to 3 are rebound.
        notifyItemRangeChanged(start,getItemCount() - start);

    }


    /**
     * Gives the same order as moveItemInTheSameList by swapping neighbours one step at a time.
     * From 0 to 2, [A,B,C] becomes [B,A,C] and then [B,C,A]. Only the move is notified, so
     * position numbers stay stale until itemIsMoved rebinds.
     */
    public void moveItemNEw(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++)
            {
                Collections.swap(arrayList, i, i + 1);
            }
        }
        else
        {
            for (int i = from; i > to; i--)
            {
                Collections.swap(arrayList, i, i - 1);
            }
        }
        Log.d("debug","movedItem => from: "+from+" to:"+to + "getItemCount()="+ getItemCount());
        // notify item moved
        notifyItemMoved(from, to);

    }

    /**
     * new Handler() uses the calling thread's Looper, so this must be called on a thread that has
     * one, normally the UI thread. All rows are rebound 300 ms later, which refreshes every
     * position number.
     */
    public void itemIsMoved(){
        //refresh Ui after a short delay
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 300);
    }


    /**
     * The holder is an inner class so it can use the adapter's context to load animations. It
     * listens to its own animations so it can hide the swipe button when one of them ends.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder  implements ItemTouchHelperViewHolder ,Animation.AnimationListener {
        public Language mItem;

        public RelativeLayout viewForeground;
        private TextView itemLabel;
        public View mView;
        public ImageView mImageView;
        public ImageView IMGV_delete_icon;
        private View  viewForAnimation;
        public ImageView thumbnail;
        public RelativeLayout viewBackground;
        private TextView mLanguagePosition;
        public TextView TXT_delete_add;
        public ImageView BTN_UP;
        public ImageView BTN_DOWN;
        public ImageView BTN_Swipe;

        // Animation
        private TranslateAnimation translateAnimation_horizontal;
        private TranslateAnimation translateAnimation_vertical;
        private TranslateAnimation translateAnimation_vertical_bootom;
        private Animation animRightToLeft,animLeftToRight,animUP,animDown;



        @RequiresApi(api = Build.VERSION_CODES.O)
                public ItemViewHolder(View itemView) {
                    super(itemView);
                    itemLabel = (TextView) itemView.findViewById(R.id.item_label);
                    mView = itemView;
                    mImageView=itemView.findViewById(R.id.IMG_Reorder_Language);
                    mLanguagePosition =itemView.findViewById(R.id.LB_LanguagePosition_List);
                    thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                    viewForeground=itemView.findViewById(R.id.view_foreground);
                    viewBackground=itemView.findViewById(R.id.view_background);
                    TXT_delete_add=itemView.findViewById(R.id.TXT_delete_add);
                    IMGV_delete_icon=itemView.findViewById(R.id.delete_icon);
                    BTN_UP = itemView.findViewById(R.id.BTN_UP);
                    BTN_DOWN = itemView.findViewById(R.id.BTN_DOWN);
                    BTN_Swipe = itemView.findViewById(R.id.BTN_Swipe);

        // Each loaded animation gets this holder as its listener, and onAnimationEnd tells them
        // apart by reference.
        animRightToLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        animLeftToRight = AnimationUtils.loadAnimation(context, R.anim.slide_left_to_right);
        animUP          = AnimationUtils.loadAnimation(context, R.anim.slide_up);

        animRightToLeft.setAnimationListener(this);
        animLeftToRight.setAnimationListener(this);
        animUP.setAnimationListener(this);

        }
        public void translate(View itemView){

            viewForAnimation=itemView;
                    // The slide goes 480 px left and, with one reverse repeat, back again: 1500 ms
                    // each way, 3000 ms in total. fillAfter keeps the final transform, which after
                    // the reverse is the starting place.
                    translateAnimation_horizontal = new TranslateAnimation(0, -480,
                    0,0);
                    translateAnimation_horizontal.setDuration(1500);

                    translateAnimation_vertical = new TranslateAnimation(0, 0,
                            0,-100);
                    translateAnimation_vertical.setDuration(1500);
            translateAnimation_vertical.setRepeatMode(Animation.REVERSE);
            translateAnimation_vertical.setRepeatCount(1);

            translateAnimation_vertical_bootom = new TranslateAnimation(0, 0,
                    0,100);
            translateAnimation_vertical_bootom.setDuration(1500);
            translateAnimation_vertical_bootom.setRepeatMode(Animation.REVERSE);
            translateAnimation_vertical_bootom.setRepeatCount(1);


            translateAnimation_horizontal.setRepeatMode(Animation.REVERSE);
            translateAnimation_horizontal.setRepeatCount(1);
            translateAnimation_horizontal.setFillAfter(true);

                    itemView.startAnimation(translateAnimation_horizontal);

            translateAnimation_horizontal.setAnimationListener(this);
            translateAnimation_vertical.setAnimationListener(this);
            translateAnimation_vertical_bootom.setAnimationListener(this);


        }
        public void translateAnimation(){
            Animation translateAnimation = new TranslateAnimation(-400, 50,50,50);
            translateAnimation.setDuration(1500);
               translateAnimation.setFillAfter(true);

        }



        @Override
                public void onItemSelected() {


                }

                @Override
                public void onItemClear() {
                }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {


            // Only these three instances hide BTN_Swipe. Animations from translate() also end here
            // but match none of them, so they leave the button as it is. GONE also frees the
            // button's layout space.
            if(animation==animRightToLeft) {

                        BTN_Swipe.setVisibility(View.GONE);
        }
            if(animation==animUP) {

                BTN_Swipe.setVisibility(View.GONE);
            }
            if(animation==animLeftToRight) {

                BTN_Swipe.setVisibility(View.GONE);
            }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }


}
