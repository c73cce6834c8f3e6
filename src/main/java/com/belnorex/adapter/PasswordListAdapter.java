/*
 * Feeds a ListView with password entries grouped into website, app, bank and card sections, each
 * led by a header row built on the fly. The constructor and setItems both run buildItems, which
 * sorts the given entries by their name row's category and flattens the result into the items
 * field. getView then reads that list by position and inflates either a header layout or an entry
 * layout. For an entry it fills in text, the sync marker and an icon, loaded through ImageLoader
 * or, for encrypted files, through a background EncryptedIconTask. Clicks on entry rows go to the
 * ItemClickListener given at construction.
 */
package com.belnorex.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorex.crypto.ImageLoader;
import com.belnorex.model.PasswordItem;
import com.belnorex.model.PasswordRow;
import com.belnorex.task.EncryptedIconTask;

import norvania.rarzip7ziptar.R;

import java.util.ArrayList;
import java.util.List;

public class PasswordListAdapter extends BaseAdapter {

    /**
     * Flattened display list with headers placed between entries; getCount, getItem and getView
     * all index into it by position.
     */
    private List<PasswordItem> items = new ArrayList<PasswordItem>();

    private LayoutInflater inflater;

    private Context context;

    public interface ItemClickListener {
        public void onItemClick(PasswordItem row);
    }

    /**
     * May be null, in which case row clicks are ignored by the check in onClick.
     */
    private ItemClickListener listener;

    public PasswordListAdapter(Context context, List<PasswordItem> items, ItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
        this.buildItems(items);
    }

    /**
     * Clears and refills items, so a null or empty input leaves the adapter with no rows. Entries
     * keep their input order within a bucket. Example: entries with categories 1, 2, 3, 1 become
     * [Websites header, first, fourth, Apps header, second, Banks header, third], seven rows, with
     * no Cards header because that bucket is empty.
     */
    private void buildItems(List<PasswordItem> items) {
        this.items.clear();

        if(items != null && items.size() > 0){
            // Section headers use negative category ids
            PasswordRow websites = new PasswordRow();
            websites.name = context.getString(R.string.websites);
            websites.categoryId = -1;

            PasswordItem wItem = new PasswordItem();
            wItem.nameRow = websites;
            wItem.isHeader = true;

            PasswordRow apps = new PasswordRow();
            apps.name = context.getString(R.string.apps);
            apps.categoryId = -2;

            PasswordItem aItem = new PasswordItem();
            aItem.nameRow = apps;
            aItem.isHeader = true;

            PasswordRow banks = new PasswordRow();
            banks.name = context.getString(R.string.banks);
            banks.categoryId = -3;

            PasswordItem bItem = new PasswordItem();
            bItem.nameRow = banks;
            bItem.isHeader = true;

            PasswordRow cards = new PasswordRow();
            cards.name = context.getString(R.string.cards);
            cards.categoryId = -4;

            PasswordItem cItem = new PasswordItem();
            cItem.nameRow = cards;
            cItem.isHeader = true;

            List<PasswordItem> webItems = new ArrayList<PasswordItem>();
            List<PasswordItem> appItems = new ArrayList<PasswordItem>();
            List<PasswordItem> bankItems = new ArrayList<PasswordItem>();
            List<PasswordItem> cardItems = new ArrayList<PasswordItem>();
            for(PasswordItem item : items){
                // Entries without a name row are skipped and never shown.
                if(item.nameRow != null){
                    if(item.nameRow.categoryId == 1){
                        webItems.add(item);
                    }else if(item.nameRow.categoryId == 3){
                        bankItems.add(item);
                    }else if(item.nameRow.categoryId == 4){
                        cardItems.add(item);
                    }else{
                        // Every category other than 1, 3 and 4, including 2, lands in the apps
                        // bucket.
                        appItems.add(item);
                    }
                }
            }
            // A header is prepended only to a non-empty bucket, so an empty section gets no title
            // row.
            if(webItems.size() > 0){
                webItems.add(0, wItem);
            }
            if(appItems.size() > 0){
                appItems.add(0, aItem);
            }
            if(bankItems.size() > 0){
                bankItems.add(0, bItem);
            }
            if(cardItems.size() > 0){
                cardItems.add(0, cItem);
            }
            this.items.addAll(webItems);
            this.items.addAll(appItems);
            this.items.addAll(bankItems);
            this.items.addAll(cardItems);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same entry gets a new id whenever buildItems shifts it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // BaseAdapter reports one view type for every position, so ListView may hand a recycled
        // header view to an entry row or the reverse; getView checks the tag for that.
        return super.getItemViewType(position);
    }

    class HeaderHolder {
        TextView title;
    }

    class ItemHolder {
        ImageView icon;
        TextView nameText;
        TextView detailText;
        View syncIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PasswordItem item = items.get(position);

        // Drop a recycled view whose holder does not match this row's type
        if(convertView != null){
            // The tag is the holder stored at inflation, and its class shows which layout the view
            // holds; a mismatched view is discarded so a fresh layout is inflated below.
            Object view = convertView.getTag();
            if(view != null && (view instanceof HeaderHolder && !item.isHeader)
                    || (view instanceof ItemHolder && item.isHeader)){
                convertView = null;
            }
        }

        if(item.isHeader){
            HeaderHolder holder = null;
            if(convertView == null){
                holder = new HeaderHolder();

                convertView = inflater.inflate(R.layout.password_item_header, parent, false);
                holder.title = convertView.findViewById(R.id.textView);

                convertView.setTag(holder);
            }else{
                holder = (HeaderHolder)convertView.getTag();
            }

            if(item.nameRow != null){
                holder.title.setText(item.nameRow.name);
            }else{
                holder.title.setText("");
            }
        }else {
            ItemHolder holder = null;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_password, parent, false);
                holder = new ItemHolder();
                holder.icon = convertView.findViewById(R.id.icon);
                holder.nameText = convertView.findViewById(R.id.nameView);
                holder.detailText = convertView.findViewById(R.id.detailView);
                holder.syncIcon = convertView.findViewById(R.id.syncIcon);

                convertView.setTag(holder);
            }else {
                holder = (ItemHolder)convertView.getTag();
            }

            if(item.nameRow != null){
                // Each field is reset to empty when its row is missing, so a recycled view does
                // not keep the previous entry's text.
                holder.nameText.setText(item.nameRow.getPlainValue());
            }else {
                holder.nameText.setText("");
            }

            if(item.showRow != null){
                holder.detailText.setText(item.showRow.getPlainValue());
            }else {
                holder.detailText.setText("");
            }

            if (item.isUploaded) {
                holder.syncIcon.setVisibility(View.VISIBLE);
            } else {
                holder.syncIcon.setVisibility(View.GONE);
            }

            if(item.iconRow != null){
                // An empty icon value falls back to a default drawable chosen by the icon row's
                // category; a category outside 1 to 4 leaves the string empty.
                if(TextUtils.isEmpty(item.iconRow.getPlainValue())){
                    // Fall back to the category's default drawable
                    String icon = "";
                    if(item.iconRow.categoryId == 1){
                        icon = "drawable://2131231015";
                    } else if(item.iconRow.categoryId == 2){
                        icon = "drawable://2131230814";
                    } else if(item.iconRow.categoryId == 3){
                        icon = "drawable://2131230818";
                    } else if(item.iconRow.categoryId == 4){
                        icon = "drawable://2131230843";
                    }
                    ImageLoader.loadImage(context, holder.icon, icon);
                }else if (item.iconRow.getPlainValue() != null && item.iconRow.getPlainValue().startsWith("encryptedFile://")) {
                    new EncryptedIconTask(holder.icon, item.iconRow)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    ImageLoader.loadImage(context, holder.icon, item.iconRow.getPlainValue());
                }
            }else{
                holder.icon.setImageResource(R.drawable.ic_launcher);
            }

            // Set again on every bind so a recycled view reports the entry it now shows, captured
            // through the final item.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onItemClick(item);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Rebuilds the sections, then tells the ListView to re-query counts and views.
     */
    public void setItems(List<PasswordItem> items) {
        this.buildItems(items);
        this.notifyDataSetChanged();
    }
}
