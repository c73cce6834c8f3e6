/*
 * Feeds a RecyclerView with password entries in website, app, bank and card sections, keyed on the
 * icon row's category. buildItems sorts entries into those buckets, prepends a header item whose
 * icon row carries a negative category id, and joins the buckets in that order. isHeaderPosition
 * tests that negative id, which keeps getItemViewType, onCreateViewHolder and onBindViewHolder in
 * agreement on which rows are headers. Entry rows load their icon through ImageLoader, toggling a
 * progress view from its callbacks, and forward clicks to the PasswordClickListener.
 */
package com.belnorex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnorex.crypto.ImageLoader;
import com.belnorex.model.PasswordItem;
import com.belnorex.model.PasswordRow;

import norvania.rarzip7ziptar.R;

import java.util.ArrayList;
import java.util.List;

public class PasswordRecyclerAdapter extends RecyclerView.Adapter<PasswordRecyclerAdapter.PasswordViewHolder> {

    private List<PasswordItem> items = new ArrayList<PasswordItem>();

    private LayoutInflater inflater;

    private Activity activity;

    public interface PasswordClickListener {
        public void onItemClick(PasswordItem row);
    }

    private PasswordClickListener listener;

    public PasswordRecyclerAdapter(Activity activity, List<PasswordItem> items, PasswordClickListener listener) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
        this.buildItems(items);
    }

    /**
     * A null or empty input leaves the list empty. Unlike the name-row grouping, no entry is
     * skipped, and every entry's icon row is read. Example: categories 4, 1 give [Websites header,
     * second, Cards header, first].
     */
    private void buildItems(List<PasswordItem> items) {
        this.items.clear();
        if(items != null && items.size() > 0){
            Activity activity = this.activity;
            // Section headers use negative category ids
            PasswordRow websites = new PasswordRow();
            websites.name = activity.getString(R.string.websites);
            websites.categoryId = -1;

            PasswordRow apps = new PasswordRow();
            apps.name = activity.getString(R.string.apps);
            apps.categoryId = -2;

            PasswordRow banks = new PasswordRow();
            banks.name = activity.getString(R.string.banks);
            banks.categoryId = -3;

            PasswordRow cards = new PasswordRow();
            cards.name = activity.getString(R.string.cards);
            cards.categoryId = -4;

            List<PasswordItem> webItems = new ArrayList<PasswordItem>();
            List<PasswordItem> appItems = new ArrayList<PasswordItem>();
            List<PasswordItem> bankItems = new ArrayList<PasswordItem>();
            List<PasswordItem> cardItems = new ArrayList<PasswordItem>();
            for(PasswordItem item : items){
                if(item.iconRow.categoryId == 1){
                    webItems.add(item);
                }else if(item.iconRow.categoryId == 3){
                    bankItems.add(item);
                }else if(item.iconRow.categoryId == 4){
                    cardItems.add(item);
                }else{
                    // Every category other than 1, 3 and 4 lands in the apps bucket.
                    appItems.add(item);
                }
            }
            if(webItems.size() > 0){
                // The header item has only its icon row set, and the negative id there is what
                // marks it as a header.
                PasswordItem titleItem = new PasswordItem();
                titleItem.iconRow = websites;
                webItems.add(0, titleItem);
            }
            if(appItems.size() > 0){
                PasswordItem titleItem = new PasswordItem();
                titleItem.iconRow = apps;
                appItems.add(0, titleItem);
            }
            if(bankItems.size() > 0){
                PasswordItem titleItem = new PasswordItem();
                titleItem.iconRow = banks;
                bankItems.add(0, titleItem);
            }
            if(cardItems.size() > 0){
                PasswordItem titleItem = new PasswordItem();
                titleItem.iconRow = cards;
                cardItems.add(0, titleItem);
            }
            this.items.addAll(webItems);
            this.items.addAll(appItems);
            this.items.addAll(bankItems);
            this.items.addAll(cardItems);
        }
    }

    public void setItems(List<PasswordItem> items) {
        this.buildItems(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for headers and 1 for entries; onCreateViewHolder picks the layout from these
        // exact values.
        return isHeaderPosition(position) ? 0 : 1;
    }

    @Override
    public PasswordRecyclerAdapter.PasswordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0){
            // Headers share the holder class, so views missing from this layout come back null
            // from findViewById; onBindViewHolder touches only label for headers.
            View view = inflater.inflate(R.layout.password_item_header, parent, false);
            return new PasswordViewHolder(view);
        }

        View itemView = inflater.inflate(R.layout.item_template, parent, false);

        PasswordViewHolder holder = new PasswordViewHolder(itemView);

        return holder;
    }

    public boolean isHeaderPosition(int position){
        PasswordItem item = items.get(position);
        // Headers carry -1 to -4, so an entry whose icon row had a negative category would also be
        // treated as a header.
        return item.iconRow.categoryId < 0;
    }

    @Override
    public void onBindViewHolder(final PasswordViewHolder holder, int position) {
        final PasswordItem item = items.get(position);

        if(this.isHeaderPosition(position)){
            holder.label.setText(item.iconRow.name);
            // Returning here keeps header rows out of icon loading and click wiring.
            return;
        }
        // Hidden up front so a recycled holder shows no stale spinner; the callbacks show it at
        // load start and hide it on error or completion.
        holder.progress.setVisibility(View.GONE);

        final String data = item.iconRow.getPlainValue();

        // The holder is final so each callback updates the progress view of the row being bound.
        ImageLoader.loadImageWithCallback(activity, holder.icon, data, null, R.drawable.ic_launcher, true, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoadStart() {
                holder.progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadError() {
                holder.progress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadComplete() {
                holder.progress.setVisibility(View.GONE);
            }
        });

        // Rebound on every bind so a recycled holder reports the entry it now shows.
        holder.container.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    class PasswordViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView label;
        public View progress;

        public View container;

        /**
         * Looks up every view this holder may use; in the header layout only some of them exist.
         */
        public PasswordViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(norvania.rarzip7ziptar.R.id.imageView);
            label = itemView.findViewById(norvania.rarzip7ziptar.R.id.textView);
            progress = itemView.findViewById(norvania.rarzip7ziptar.R.id.progressBar);

            TextView nameView = itemView.findViewById(norvania.rarzip7ziptar.R.id.nameView);

            container = itemView.findViewById(norvania.rarzip7ziptar.R.id.containerLayout);
        }
    }
}
