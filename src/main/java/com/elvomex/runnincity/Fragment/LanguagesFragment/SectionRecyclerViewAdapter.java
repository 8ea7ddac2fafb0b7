/*
 * Shows the language picker as an outer list with one row per SectionModel, each row holding its
 * own nested RecyclerView filled by an ItemRecyclerViewAdapter over that section's Language list.
 * Binding a row sets its translated title, its layout manager and a fresh ItemTouchHelper. That
 * helper lets the user drag items up or down to reorder them, and swipe left to move an item into
 * the other section, with a Snackbar offering undo. The section lists are changed in place, and
 * after each swipe or undo the whole outer list is rebound. Changes to the selected-languages list
 * go out through listenerChangeList, while single item interactions go to mListener.
 */
package com.elvomex.runnincity.Fragment.LanguagesFragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvomex.runnincity.Interfaces.OnListFragmentInteractionListener;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Outer positions index sectionModelArrayList directly, so position 0 is the first section passed
 * in.
 */
public class SectionRecyclerViewAdapter extends RecyclerView.Adapter<SectionRecyclerViewAdapter.SectionViewHolder> {

    private Context context;
    private RecyclerViewType recyclerViewType;
    /**
     * Sections in display order, read by position in getItemCount and onBindViewHolder; with
     * exactly two entries, each section's swipe destination is the other one.
     */
    private ArrayList<SectionModel> sectionModelArrayList;
    /**
     * Receives the whole selected-languages list after a reorder in that section, a swipe or an
     * undo, through notificationToActivity_ListIsModified.
     */
    private ItemTouchHelperAdapterListener listenerChangeList;
    /**
     * Told which Language the user dragged or swiped, and when the nested list is clicked.
     */
    private OnListFragmentInteractionListener mListener;

    /**
     * Counts item translate animations across every section of this adapter; the animation
     * listener stops animating once it reaches 2.
     */
    private int counterAnim=0;
    /**
     * Set by onMove when a drag reorders items and cleared in onSelectedChanged when a row is
     * picked up, so it says whether the current gesture has moved anything.
     */
    private boolean mOrderChangedonMove;


    //Adapter constructor that provides the mandatory objects to control/show the sections
    public SectionRecyclerViewAdapter(Context context,  RecyclerViewType recyclerViewType,
                                      ArrayList<SectionModel> sectionModelArrayList) {
        // The stored type is overwritten from each section model in onBindViewHolder before a
        // layout manager is chosen.
        this.context = context;
        this.recyclerViewType = recyclerViewType;
        this.sectionModelArrayList = sectionModelArrayList;
    }

    //used to record the new order of languages after the user has completed
    // his swipe & drop
    public SectionRecyclerViewAdapter(Context context, ArrayList<SectionModel> sectionModelArrayList, ItemTouchHelperAdapterListener listenerChangeList ) {
        this.context = context;
        this.recyclerViewType = recyclerViewType;
        this.sectionModelArrayList = sectionModelArrayList;
        this.listenerChangeList = listenerChangeList;
    }

    /**
     * Only this constructor sets mListener, which onMove, onSwiped and the nested list's click
     * handler call, so dragging, swiping or clicking needs an adapter built through it.
     */
    public SectionRecyclerViewAdapter(Context context, ArrayList<SectionModel> sectionModelArrayList, ItemTouchHelperAdapterListener listenerChangeList,
                                      OnListFragmentInteractionListener mListener) {
        this.context = context;
        this.recyclerViewType = recyclerViewType;
        this.sectionModelArrayList = sectionModelArrayList;
        this.listenerChangeList = listenerChangeList;
        this.mListener = mListener;
    }

    /**
     * The base class returns 0 here, so every section row has the same view type and
     * onCreateViewHolder does not look at viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull SectionViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

    }

    @NonNull
    @Override
    public SectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Every section row inflates the same layout holding a title, a Show All button, a notice
        // and the nested RecyclerView; attachToRoot is false because the RecyclerView adds the
        // view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lng_section_custom_row_layout, parent, false);

        return new SectionViewHolder(itemView);
    }

    @Override
    public long getItemId(int position) {
        // The base implementation returns RecyclerView.NO_ID (-1), which is only logged and passed
        // through.
        Log.d("debug: getItemId= ", String.valueOf(super.getItemId(position)));
        return super.getItemId(position);
    }

    @Override
    public void registerAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        Log.d("debug", ":registerAdapterDataObserver: "+" "+observer.toString());
    }

    @Override
    public void onBindViewHolder(@NonNull SectionViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        Log.d("debug", ":onBindViewHolder: "+"holder:"+holder+"position:"+position+"payloads:" +
                ""+payloads);
    }


    @Override
    public void onViewRecycled(@NonNull SectionViewHolder holder) {
        super.onViewRecycled(holder);
        Log.d("debug", ":onViewRecycled: "+"holder:"+holder);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);

    }

    @Override
    public void onViewAttachedToWindow(@NonNull SectionViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        Log.d("debug", ": onViewAttachedToWindow: "+"holder:"+holder);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        Log.d("debug", ": onAttachedToRecyclerView: recyclerView= "+recyclerView);
    }



    @Override
    public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);

    }

    @Override
    public void onBindViewHolder(SectionViewHolder sectionViewHolder, int i) {

        // The section is taken by adapter position; the same position picks its partner section
        // below.
        final SectionModel sectionModel = sectionModelArrayList.get(i);

        //Create touch listener responsible to identify if the user is scrolling or moving item in
        // a recyclerview section
        sectionViewHolder.itemsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        Log.d( "debug","MotionEvent.ACTION_MOVE");
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                            ||  motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        Log.d( "debug","MotionEvent.ACTION_DOWN ||  ACTION_UP");
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_SCROLL) {
                        Log.d( "debug","MotionEvent.ACTION_SCROLL");
                    }

                // Returning false leaves the event unconsumed, so the nested RecyclerView's own
                // touch handling still runs after this logging.
                return false;
            }
        });


        // obtains the objects required to delete the item from a recyclerview section, usefull to delete & undo
        final SectionModel finalSectionModelSecond;
        // With exactly two sections, the partner is the other one: position 0 pairs with index
        // 2-1-0 = 1 and position 1 pairs with 2-1-1 = 0. Any other count leaves the partner null.
        if (sectionModelArrayList.size() == 2) {

            //recyclerview2->recyclerview1 and vice versa, change for more than 2 recyclerViews/sections
            //hardcoded in this trick (update required)
            finalSectionModelSecond = sectionModelArrayList.get(sectionModelArrayList.size() - 1 - i);
        } else {
            finalSectionModelSecond = null;
        }

        final SectionModel finalSectionModel = sectionModel;

        //translation given in the string resources of the section name in the view
        final String labelSectionName_FromEnum = getLabelSectionName_FromEnum(finalSectionModel.getSectionLabel(), context);

        sectionViewHolder.sectionLabel.setText(labelSectionName_FromEnum);

        //also available as an argument of the invoked constructor of this adapter
        recyclerViewType = sectionModel.getRecyclerViewType();

        // The notice is visible for every section other than the selected-languages one and hidden
        // for that one.
        if (finalSectionModel.getSectionLabel() != String.valueOf(SectionLabels.SELECTED_LANGUAGES)) {
            Log.d("debug","onBindViewHolder ItemRecyclerView=>  holder.TXT_notice= "+sectionViewHolder.TXT_notice);
            sectionViewHolder.TXT_notice.setVisibility(View.VISIBLE);
        } else {
            sectionViewHolder.TXT_notice.setVisibility(View.GONE);
        }

        //improves performance
        sectionViewHolder.itemsRecyclerView.setHasFixedSize(true);
        sectionViewHolder.itemsRecyclerView.setNestedScrollingEnabled(false);

        // The constructor flags allow only left swipes, but getMovementFlags below replaces them,
        // adding up and down drags for item rows.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT) {

            @Override
            public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
                return super.getMoveThreshold(viewHolder);

            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolderStart,
                                  RecyclerView.ViewHolder viewHolderTarget) {
                Log.d("debug","on move received");
                // Marks this gesture as a reorder for onSelectedChanged.
                mOrderChangedonMove = true;

                ItemRecyclerViewAdapter adapter = (ItemRecyclerViewAdapter)sectionViewHolder.itemsRecyclerView.getAdapter();
                // The dragged Language is read before moveItemNEw shifts the list, while the start
                // position still points at it.
                Language language = finalSectionModel.getItemArrayList().get(viewHolderStart.getAdapterPosition());
                mListener.onListFragmentInteraction(language);
                // The nested adapter gets both adapter positions; for example, dragging the third
                // item over the second passes 2 and 1.
                adapter.moveItemNEw(viewHolderStart.getAdapterPosition(),
                            viewHolderTarget.getAdapterPosition());
                Log.d("debug","on move received: AdapterPositionViewStart= "+viewHolderStart.getAdapterPosition()+" ," +
                        "AdapterPositionTarget= "+viewHolderTarget.getAdapterPosition());
                // Only a reorder inside the selected-languages section is reported, because the
                // order of that list is what the change listener receives; reorders in the other
                // section stay local.
                if (finalSectionModel.getSectionLabel() == String.valueOf(SectionLabels.SELECTED_LANGUAGES)){
                //update the preferences only in the case of a drag&drop in the list of selected languages
                notificationToActivity_ListIsModified();
                }
                // Returning true tells ItemTouchHelper that the move took place, so it goes on to
                // call onMoved.
                return true;
            }

            @Override
            public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, int fromPos, @NonNull RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                Log.d("debug","on MOVED");
                ArrayList<Language> itemsArray = finalSectionModel.getItemArrayList();
                ItemRecyclerViewAdapter adapter = (ItemRecyclerViewAdapter) sectionViewHolder.itemsRecyclerView.getAdapter();
                long itemId = target.getItemId();
                // After the default handling, the nested adapter is told that a move has finished.
                adapter.itemIsMoved();


            }

            //deletion or add of an item
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Section rows can't be dragged or swiped; item rows may be dragged up or down and
                // swiped left.
                if (viewHolder instanceof SectionViewHolder) return 0;
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = ItemTouchHelper.LEFT;
                return makeMovementFlags(dragFlags, swipeFlags);

            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                Log.d("debug","on swiped");

                // Item, name and index are all captured before the removal below, because removing
                // shifts adapter positions and the undo needs the original index to put the item
                // back in place.
                final ArrayList<Language> itemsArraySwipped = finalSectionModel.getItemArrayList();
                final String labelItemSelected =  finalSectionModel.getItemArrayList().get(viewHolder.getAdapterPosition()).getName();
                final Language deletedItem = itemsArraySwipped.get(viewHolder.getAdapterPosition());

                final int deletedIndex = viewHolder.getAdapterPosition();
                // mListener hears about the swiped Language before either list changes.
                mListener.onListFragmentInteraction(deletedItem);

                ItemRecyclerViewAdapter adapter = (ItemRecyclerViewAdapter) sectionViewHolder.itemsRecyclerView.getAdapter();
                // Removes the item from this section's nested adapter, appends it to the partner
                // section's list if it isn't already there, then reports the selected-languages
                // list.
                removeItemFromFirstList_AddToSecondList(adapter, finalSectionModel, finalSectionModelSecond,
                        deletedItem, deletedIndex);
                // Rebinding every section row makes the partner section's nested list show the
                // appended item; each rebind also builds a new nested adapter and touch helper.
                notifyDataSetChanged();

                //showing snack bar with Undo options
                View sectionViewHolderForSnackBar;
                    sectionViewHolderForSnackBar = viewHolder.itemView.findViewById(R.id.lng_recycler_view_layout);

                // The Snackbar names the destination section by its translated title.
                final String sectionLanguageToName = finalSectionModelSecond.getSectionLabel();
                final String sectionLanguageToName_FromEnum =
                        getLabelSectionName_FromEnum(sectionLanguageToName,context);

                // The message depends on direction. A swipe into the selected section reads like
                // "French add to <selected title> !" and a swipe out of it like "French removed
                // from <other title> !"; any other pairing gives only the name and " !".
                String textChangeSection = "";
                if (finalSectionModelSecond.getSectionLabel() == String.valueOf(SectionLabels.SELECTED_LANGUAGES)){
                    textChangeSection = " add to "+ sectionLanguageToName_FromEnum;
                }
                else if (finalSectionModel.getSectionLabel() == String.valueOf(SectionLabels.SELECTED_LANGUAGES)){
                    textChangeSection = " removed from "+ sectionLanguageToName_FromEnum;
                }

                Snackbar snackbar = Snackbar
                        .make(viewHolder.itemView, labelItemSelected + textChangeSection + " !", Snackbar.LENGTH_LONG);
                // Undo reuses the values captured above, so it hands back the same Language and
                // its original index even after the rows have been rebound.
                snackbar.setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // undo is selected, restore the deleted item
                        ItemRecyclerViewAdapter adapterUndo = (ItemRecyclerViewAdapter) sectionViewHolder.itemsRecyclerView.getAdapter();

                        // The nested adapter is fetched at click time rather than reused from the
                        // swipe, since every rebind installs a new one; the item goes back into
                        // the source section and leaves the partner list, and the outer rebind
                        // then refreshes both nested lists.
                        restoreItemToFirstList_DeleteFromSecondList(adapterUndo, finalSectionModel, finalSectionModelSecond,
                                deletedItem, deletedIndex);
                        notifyDataSetChanged();
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();

            }

            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current,
                                        RecyclerView.ViewHolder target) {
                // A dragged item may only be dropped over a row of the same view type; any other
                // target is refused.
                if (current.getItemViewType() != target.getItemViewType()){
                    Log.d("debug","canDropOver: falseCurrent ="+current.getItemViewType()+" ," +
                            "target="+target.getItemViewType());
                    return false;}
                Log.d("debug","canDropOver: true");
                return true;

            }

            @Override
            public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                Log.d("debug","convertToAbsoluteDirection: flags="+flags+"layoutDirection="+layoutDirection);
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }

            @Override
            public int getBoundingBoxMargin() {
                Log.d("debug","getBoundingBoxMargin"+super.getBoundingBoxMargin());
                return super.getBoundingBoxMargin();
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
                                    float dY, int actionState, boolean isCurrentlyActive) {
                Log.d("debug", "on child draw");
                // ItemTouchHelper calls onChildDraw on every frame of a gesture, so this flag on
                // the section holder stops the child-attach listener from being added more than
                // once.
                if (!sectionViewHolder.childDrawListenerAdded) {
                sectionViewHolder.childDrawListenerAdded = true;
                recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public void onChildViewAttachedToWindow(@NonNull View view) {
                        Log.d("debug", "onChildViewAttachedToWindow");

                    }

                    @Override
                    public void onChildViewDetachedFromWindow(@NonNull View view) {
                        Log.d("debug", "onChildViewDetachedFromWindow");

                    }
                });
                }

                // The cast expects every child of the nested list to be an
                // ItemRecyclerViewAdapter.ItemViewHolder.
                ItemRecyclerViewAdapter.ItemViewHolder itemViewHolder = (ItemRecyclerViewAdapter.ItemViewHolder) viewHolder;
                final RelativeLayout foregroundView;
                foregroundView = itemViewHolder.viewForeground;
                // only the foreground view follows the swipe, revealing the background
                getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY,
                        actionState, isCurrentlyActive);

                getSwipeDirs(recyclerView, viewHolder);

            }

            // Switches the row's controls by gesture: while a drag is active, the up and down
            // buttons show and the delete icon and text hide; while a swipe is active, it is the
            // other way round.
            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                        float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                Log.d("debug", "onChildDrawOver => ACTION_STATE_SWIPE_1"+": X= "+dX+",Y= "+dY);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive) {
                    Log.d("debug", "onChildDrawOver => ACTION_STATE_DRAG"+" UP");
                    ItemRecyclerViewAdapter.ItemViewHolder itemViewHolder = (ItemRecyclerViewAdapter.ItemViewHolder) viewHolder;
                    itemViewHolder.IMGV_delete_icon.setVisibility(View.INVISIBLE);
                    itemViewHolder.TXT_delete_add.setVisibility(View.INVISIBLE);
                    itemViewHolder.BTN_UP.setVisibility(View.VISIBLE);
                    itemViewHolder.BTN_DOWN.setVisibility(View.VISIBLE);

                }

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && isCurrentlyActive) {


                    Log.d("debug", "onChildDrawOver => ACTION_STATE_SWIPE");
                    ItemRecyclerViewAdapter.ItemViewHolder itemViewHolder = (ItemRecyclerViewAdapter.ItemViewHolder) viewHolder;
                    itemViewHolder.IMGV_delete_icon.setVisibility(View.VISIBLE);
                    itemViewHolder.TXT_delete_add.setVisibility(View.VISIBLE);
                    itemViewHolder.BTN_DOWN.setVisibility(View.INVISIBLE);
                    itemViewHolder.BTN_UP.setVisibility(View.INVISIBLE);
                }

                ItemRecyclerViewAdapter.ItemViewHolder itemViewHolder = (ItemRecyclerViewAdapter.ItemViewHolder) viewHolder;
                final RelativeLayout foregroundView;
                final RelativeLayout backgroundView;
                foregroundView = itemViewHolder.viewForeground;
                backgroundView = itemViewHolder.viewBackground;
                // The draw-over step is also applied only to the foreground layout, matching
                // onChildDraw.
                getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY,
                        actionState, isCurrentlyActive);
                Log.d("debug", "onChildDrawOver => ACTION_STATE_SWIPE_2"+": X= "+dX+",Y= "+dY);

            }

            // In any non-idle state the holder gets onItemSelected if it implements
            // ItemTouchHelperViewHolder; clearView makes the matching onItemClear call when the
            // gesture ends.
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    if (viewHolder instanceof ItemTouchHelperViewHolder) {
                        ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                        itemViewHolder.onItemSelected();
                    }
                }

                super.onSelectedChanged(viewHolder, actionState);
                RelativeLayout foregroundView = null;
                // ItemTouchHelper passes a null holder when selection is cleared, so the block
                // below runs only when a row is picked up for a drag or swipe.
                if (viewHolder != null) {
                    foregroundView = ((ItemRecyclerViewAdapter.ItemViewHolder) viewHolder).viewForeground;
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && mOrderChangedonMove) {
                    //providing that there has been an intertion between 2 items, this condition is true
                    // whatever the swipe or the slide
                    Log.d("debug","onSelectedChanged => ACTION_STATE_IDLE"+"Inactive_ApresOnMove");
                }

                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && mOrderChangedonMove) {
                    Log.d("debug","onSelectedChanged => ACTION_STATE_DRAG");


                    }
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && mOrderChangedonMove) {

                        Log.d("debug","onSelectedChanged => ACTION_STATE_SWIPE");


                    }
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && mOrderChangedonMove) {

                        Log.d("debug","onSelectedChanged => ACTION_STATE_UP");

                    }
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && mOrderChangedonMove) {

                        Log.d("debug","onSelectedChanged => ACTION_STATE_DOWN");

                    }
                    // Clearing the flag here means the new gesture starts out with no reorder
                    // recorded.
                    mOrderChangedonMove = false;
                    // Hands only the foreground view, not the whole row, to the default UI
                    // helper's selection handling, in line with the foreground-only drawing.
                    getDefaultUIUtil().onSelected(foregroundView);


                }


            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                ItemRecyclerViewAdapter.ItemViewHolder itemViewHolder = (ItemRecyclerViewAdapter.ItemViewHolder) viewHolder;
                final RelativeLayout foregroundView;
                final RelativeLayout backgroundView;
                foregroundView = itemViewHolder.viewForeground;
                backgroundView = itemViewHolder.viewBackground;
                // Resets the foreground view that onChildDraw moved, so the row's content returns
                // to its rest place when the gesture ends or is cancelled.
                getDefaultUIUtil().clearView(foregroundView);

                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    ItemTouchHelperViewHolder touchHelperViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                    touchHelperViewHolder.onItemClear();
                }



                Log.d("debug","clearView=> foregroundView");
            }

        };


        //each recyclerView/section attached to an itemtouchhelper
        if (sectionViewHolder.itemTouchHelper != null) {
            // Holders are recycled and rebound after each notifyDataSetChanged, so the previous
            // helper is detached first; otherwise two helpers would both react to gestures on the
            // same nested list.
            sectionViewHolder.itemTouchHelper.attachToRecyclerView(null);
        }
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(sectionViewHolder.itemsRecyclerView);
        // Stored on the holder so that the next bind can detach it.
        sectionViewHolder.itemTouchHelper = itemTouchHelper;



        //animation
        ItemTouchListener itemAnimationTouchListener = new ItemTouchListener() {
            @Override
            public void onTouchItemToAnimation(int i, Language itemClicked, View view,
                                               ItemRecyclerViewAdapter.ItemViewHolder itemViewHolder) {
                // Animates only while counterAnim is 0 or 1, so at most two item translations run
                // across all sections of this adapter.
                if(counterAnim<=1){
                //reacting to the event initiated by the user
                itemViewHolder.translate(view);
                Log.d("chat", "itemAnimationTouchListener"+itemViewHolder.toString());
                counterAnim++;}


            }
        };


        sectionViewHolder.itemsRecyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClickFragmentInteraction(true);
            }
        });

        // Chooses the nested list's layout from the section's type: a single vertical or
        // horizontal line of items, or a grid three columns wide.
        switch (recyclerViewType) {
            case LINEAR_VERTICAL:
                LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) ;
                sectionViewHolder.itemsRecyclerView.setLayoutManager(linearLayoutManager1);
                break;
            case LINEAR_HORIZONTAL:
                LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                sectionViewHolder.itemsRecyclerView.setLayoutManager(linearLayoutManager2);
                break;
            case GRID:
                GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
                sectionViewHolder.itemsRecyclerView.setLayoutManager(gridLayoutManager);
                break;
        }

        // A new nested adapter is built on each bind from the section's list, its label and the
        // animation listener.
        ItemRecyclerViewAdapter itemRecyclerViewAdapter = new ItemRecyclerViewAdapter(context,
                sectionModel.getItemArrayList(),sectionModel.getSectionLabel(), itemAnimationTouchListener);
        sectionViewHolder.itemsRecyclerView.setAdapter(itemRecyclerViewAdapter);

        //button show all is added

        sectionViewHolder.showAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast shows the raw label, not the translated title used in the header.
                Toast.makeText(context, "You clicked on Show All of : " + sectionModel.getSectionLabel(), Toast.LENGTH_SHORT).show();
            }
        });

        // The flag keeps each rebind of a recycled holder from adding one more attach listener to
        // its nested list.
        if (!sectionViewHolder.childAttachListenerAdded) {
        sectionViewHolder.childAttachListenerAdded = true;
        sectionViewHolder.itemsRecyclerView.addOnChildAttachStateChangeListener(
                new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public void onChildViewAttachedToWindow(@NonNull View view) {
                    }

                    @Override
                    public void onChildViewDetachedFromWindow(@NonNull View view) {

                    }
                }
        );
        }
    }


    @Override
    public int getItemCount() {
        // One outer row per section; the items inside a section are counted by its nested adapter.
        return sectionModelArrayList.size();
    }

    /**
     * Holds one section row's views and the state that must outlive rebinding: the current
     * ItemTouchHelper and the two flags that stop listeners from being added again.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {

        private TextView sectionLabel;
        private TextView showAllButton;
        protected RecyclerView itemsRecyclerView;
        private LinearLayout TXT_notice;
        private ItemTouchHelper itemTouchHelper;
        private boolean childDrawListenerAdded;
        private boolean childAttachListenerAdded;



        public SectionViewHolder(@NonNull View view) {
            super(view);
            this.sectionLabel = view.findViewById(R.id.section_label);
            this.showAllButton = view.findViewById(R.id.section_show_all_button);
            this.itemsRecyclerView = view.findViewById(R.id.item_recycler_view);
            this.TXT_notice = view.findViewById(R.id.TXT_notice);
        }
    }

    /* --------------------------------------------------------------------
     ---*******---------------- Custom Methods ----------------**********--
     ---------------------------------------------------------------------*/

    private void removeItemFromFirstList_AddToSecondList(ItemRecyclerViewAdapter itemRecyclerViewAdapterFirst,
                                                         SectionModel sectionModelFirst, SectionModel sectionModelSecond,
                                                         Language swipedItem, int position){
        // Removal goes through the nested adapter at the captured position; the partner list gains
        // the item only when it is absent, so swiping the same Language again doesn't duplicate it
        // there.
        itemRecyclerViewAdapterFirst.removeItem(position);
        if (sectionModelSecond != null) {
            if (!sectionModelSecond.getItemArrayList().contains(swipedItem)) {
                sectionModelSecond.getItemArrayList().add(swipedItem);
            }
        }
        // Reporting comes after both lists have changed, so the listener gets the final selected
        // list.
        notificationToActivity_ListIsModified();

    }

    /**
     * Reverses removeItemFromFirstList_AddToSecondList: the Language is handed back to the source
     * adapter at its old index and dropped from the partner list if present; for example, an item
     * swiped from index 2 is handed back at index 2.
     */
    private void restoreItemToFirstList_DeleteFromSecondList(ItemRecyclerViewAdapter itemRecyclerViewAdapterFirst,
                                                             SectionModel sectionModelFirst, SectionModel sectionModelSecond,
                                                             Language swipedItem, int position) {

        itemRecyclerViewAdapterFirst.restoreItem(swipedItem, position);
            if (sectionModelSecond != null) {
                if (sectionModelSecond.getItemArrayList().contains(swipedItem)) {
                    sectionModelSecond.getItemArrayList().remove(swipedItem);
                }
            }
            notificationToActivity_ListIsModified();
    }

    /**
     * Scans every section and passes each selected-languages list to listenerChangeList in its
     * current order; with one such section, that makes one call per change.
     */
    private void notificationToActivity_ListIsModified() {

        for (SectionModel sectionModel : sectionModelArrayList) {
            if (sectionModel.getSectionLabel() == String.valueOf(SectionLabels.SELECTED_LANGUAGES)) {
                listenerChangeList.onListSelectedLanguagesChange(sectionModel.getItemArrayList());
            }
        }
    }




    /**
     * Saves whichever of the two sections is the selected-languages one, checking the first before
     * the second; if neither label matches, nothing is saved.
     */
    private void saveLanguagePreferencesForSection(ItemRecyclerViewAdapter itemRecyclerViewAdapterFirst,
                                                   SectionModel sectionModelFirst, SectionModel sectionModelSecond ){
        //the selected languages are stored in the preferences, in the order provided by the user
        if (sectionModelFirst.getSectionLabel() == String.valueOf(SectionLabels.SELECTED_LANGUAGES)) {
            holderOfNewLanguagesPreferences(sectionModelFirst, itemRecyclerViewAdapterFirst.getContext());

        }
        else if (sectionModelSecond.getSectionLabel() == String.valueOf(SectionLabels.SELECTED_LANGUAGES)) {
            holderOfNewLanguagesPreferences(sectionModelSecond, itemRecyclerViewAdapterFirst.getContext());

        }
    }

    /**
     * Saves the list in its current order through ListsLanguages and only then refreshes that
     * object's arrays from the context, so the refresh reads the newly saved preferences.
     */
    private void holderOfNewLanguagesPreferences(SectionModel sectionModel, Context context) {

        ListsLanguages listsLanguages = new ListsLanguages();
        listsLanguages.saveNewPreferences(context,sectionModel.getItemArrayList());
        listsLanguages.initialisationRefreshOfArrays(context);

    }





    /**
     * Maps a label string to its localized title: the string must equal a SectionLabels constant
     * name. For example, "SELECTED_LANGUAGES" gives R.string.SELECTED_LANGUAGES and then that
     * resource's text; any other string makes valueOf throw IllegalArgumentException, and null
     * makes it throw NullPointerException.
     */
    private String getLabelSectionName_FromEnum(String labelSectionStatic, Context context){
        int labelSection_static = SectionLabels.valueOf(labelSectionStatic).getNameIntLink();
        labelSectionStatic = context.getString(labelSection_static);
        return labelSectionStatic;
    }




}
