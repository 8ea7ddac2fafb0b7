/*
 * Stand-in for groupie's GroupAdapter (not served): a RecyclerView adapter over a flat list of
 * Items; each item's layout is its view type, and a click on a row reaches the OnItemClickListener.
 */
package com.xwray.groupie;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupAdapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<Item> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public void add(@NonNull Item item) {
        // Only a single Item is taken here, unlike groupie, whose add accepts any Group, such as a
        // Section holding several items.
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void addAll(@NonNull Collection<? extends Item> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @NonNull
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id is used directly as the view type; groupie instead asks Item.getViewType,
        // which returns getLayout unless an item overrides it.
        return items.get(position).getLayout();
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int layoutResId) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        for (Item item : items) {
            if (item.getLayout() == layoutResId) {
                return (VH) item.createViewHolder(itemView);
            }
        }
        return (VH) new ViewHolder(itemView);
    }

    /** The row click goes to the OnItemClickListener; set before bind so the item's own listeners win. */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull final VH holder, int position) {
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int current = holder.getAdapterPosition();
                    if (onItemClickListener != null && current != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(items.get(current), view);
                    }
                }
            });
        }
        holder.item = items.get(position);
        items.get(position).bind(holder, position);
    }
}
