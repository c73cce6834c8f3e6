/*
 * Binds a list of EntryInfo rows to swipeable list items, where dragging a row from the right edge
 * reveals action buttons. generateView inflates a row once and caches its child views in an
 * EncryptedFileHolder stored as the view tag. fillValues then reads that tag on every bind to fill
 * in name, icon, size, date, check mark and sync state. It also attaches click handlers that pass
 * the bound entry to an EncryptedFileListener. The list is held by reference, so callers that
 * change it must notify the adapter themselves.
 */
package com.belnorex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.belnorex.crypto.ImageLoader;
import com.belnorex.model.EntryInfo;
import com.belnorex.model.SyncedFile;
import com.belnorex.sync.SyncManager;

import norvania.rarzip7ziptar.R;

import java.util.List;

public class EncryptedFileAdapter extends BaseSwipeAdapter {
    private EncryptedFileListener listener;
    private List<EntryInfo> entries;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Read only in generateView, where true hides the whole action layout of a newly inflated row.
     */
    private boolean hideActions = false;
    /**
     * Captured once from SyncManager.isSignedIn() at construction, so a later sign-in or sign-out
     * is not seen until a new adapter is built.
     */
    private boolean syncEnabled = false;

    public EncryptedFileAdapter(Context context, List<EntryInfo> files, EncryptedFileListener listener) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.entries = files;
        this.context = context;
        this.syncEnabled = SyncManager.isSignedIn();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift when entries are inserted or removed.
        return position;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_encrypted_file, null);
        SwipeLayout swipeLayout = v.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Dragging the right edge reveals the child tagged Bottom2, which lies beneath the row
        // surface in LayDown mode.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("Bottom2"));

        EncryptedFileHolder holder = new EncryptedFileHolder();
        SwipeLayout swipeView = v.findViewById(R.id.swipe);
        holder.trashButton = v.findViewById(R.id.trash);

        holder.editButton = v.findViewById(R.id.edit) ;
        holder.hideButton = v.findViewById(R.id.hide) ;
        holder.showButton = v.findViewById(R.id.show) ;
        holder.actionLayout = v.findViewById(R.id.actionLayout) ;
        if (this.hideActions) {
            holder.actionLayout.setVisibility(View.GONE);
        }
        holder.thumbnailView = v.findViewById(R.id.thumbnailImageView);
        holder.nameView = v.findViewById(R.id.nameTextView);
        holder.sizeView = v.findViewById(R.id.fileSizeView);
        holder.itemLayout = v.findViewById(R.id.itemLayout) ;
        holder.checkedView = v.findViewById(R.id.checkedView);
        holder.exportButton = v.findViewById(R.id.export);
        holder.syncIcon = v.findViewById(R.id.syncIcon);
        holder.modifiedDateView = v.findViewById(R.id.modifiedDateView);
        // The holder travels with the view so fillValues can reach the children without looking
        // them up again.
        v.setTag(holder);
        return v;
    }

    @Override
    public void fillValues(final int position, View v) {
        // If the position lies past the end of a list that has shrunk, the row is left as it was.
        if (position >= entries.size()) {
            return;
        }
        final EntryInfo entry = entries.get(position);
        final EncryptedFileHolder holder = (EncryptedFileHolder) v.getTag();
        ImageLoader.loadImage(context, holder.thumbnailView, entry.icon);
        holder.nameView.setText(entry.entry.entry);
        String size = entry.entry.getTextSize();
        // The parent-folder entry shows no size or modification date.
        if (entry.entry.entry.equals("..")) {
            holder.sizeView.setVisibility(View.GONE);
            holder.sizeView.setText("");
            holder.modifiedDateView.setText("");
        } else {
            // Size appears only for file entries with a non-empty size text, so a folder that has
            // size text still keeps the field hidden.
            if (size != null && size.length() > 0 && entry.entry.isFileEntry) {
                holder.sizeView.setVisibility(View.VISIBLE);
                holder.sizeView.setText(size);
            } else {
                holder.sizeView.setVisibility(View.GONE);
                holder.sizeView.setText("");
            }
            holder.modifiedDateView.setText(entry.entry.getModifiedTime());
        }

        if (entry.isChecked) {
            holder.checkedView.setVisibility(View.VISIBLE);
        } else {
            holder.checkedView.setVisibility(View.GONE);
        }

        // The icon is reset first because views are recycled, and only an uploaded SyncedFile
        // turns it back on.
        holder.syncIcon.setVisibility(View.GONE);
        Object tag = entry.entry.tag;
        if (tag != null && tag instanceof SyncedFile) {
            SyncedFile file = (SyncedFile) tag;
            // A file with status uploaded always shows the icon. An uploaded folder shows it only
            // when syncEnabled is true, so a folder viewed while signed out stays without it.
            if ((!file.isFolder() || syncEnabled) && file.status.equals("uploaded")) {
                holder.syncIcon.setVisibility(View.VISIBLE);
            }
            String tag2 = file.tag;
            // A non-empty tag on the SyncedFile shows the show button, and an empty or null tag
            // shows the hide button. These two buttons are switched only for SyncedFile tags.
            if(tag2 != null && tag2.length() > 0) {
                holder.hideButton.setVisibility(View.GONE);
                holder.showButton.setVisibility(View.VISIBLE);
            }
            else {
                holder.hideButton.setVisibility(View.VISIBLE);
                holder.showButton.setVisibility(View.GONE);
            }
        }

        if (listener != null) {
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onOpen(entry);
                }
            });
            // For the parent-folder row, long-press returns false, so the event is not consumed
            // and the listener is not called.
            if(!"..".equals(entry.entry.entry)) {
                holder.itemLayout.setOnLongClickListener(view -> {
                    listener.onLongPress(entry);
                    return true;
                });
            }
            else {
                holder.itemLayout.setOnLongClickListener(view -> {
                    return false;
                });
            }
            holder.trashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onTrash(entry);
                }
            });
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onEdit(entry);
                }
            });
            holder.exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onExport(entry);
                }
            });
            holder.hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onHide(entry);
                }
            });
            holder.showButton.setOnClickListener(view -> {
                listener.onShow(entry);
            });
        }
    }

    private class EncryptedFileHolder {
        View showButton;
        View hideButton;
        View editButton;
        View trashButton;
        View exportButton;
        View itemLayout;
        ImageView thumbnailView;
        TextView nameView;
        TextView sizeView;
        TextView modifiedDateView;
        View checkedView;
        View actionLayout;
        ImageView syncIcon;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Receives the EntryInfo of the row whose area or button was tapped, and every call comes from
     * a handler attached in fillValues.
     */
    public interface EncryptedFileListener {
        void onOpen(EntryInfo file);
        void onLongPress(EntryInfo file);
        void onTrash(EntryInfo file);
        void onEdit(EntryInfo file);
        void onExport(EntryInfo file);
        void onHide(EntryInfo file);
        void onShow(EntryInfo file);
    }
}
