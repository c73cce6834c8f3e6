/*
 * Binds FileItem entries to swipeable rows whose right-edge drag reveals trash, share, edit,
 * compress and hide buttons. generateView inflates a row and caches its children in a FileHolder
 * stored as the view tag. fillValues reads that holder on every bind to show name, icon, size,
 * date, selection state and check mark, then sends each tap to a FileListener with the bound item.
 * The file list is shared by reference: removeItem edits it and refreshes the rows, while any
 * other change needs the caller to notify.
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
import com.belnorex.model.FileItem;

import norvania.rarzip7ziptar.R;

import java.util.List;

public class FileAdapter extends BaseSwipeAdapter {
    private FileListener listener;
    private List<FileItem> files;
    private Context context;
    private LayoutInflater inflater;
    /**
     * When true, generateView hides the action layout of each new row.
     */
    private boolean hideActions = false;

    public FileAdapter(Context context, List<FileItem> files, FileListener listener) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.files = files;
        this.context = context;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when an item is removed.
        return position;
    }

    /**
     * Takes effect only for rows inflated after the call, and rows already built keep their action
     * layout.
     */
    public void setActionsHidden(boolean b) {
        this.hideActions = b;
    }

    /**
     * Removes the item by equality from the shared list, refreshes the rows and closes every open
     * swipe so no row stays revealed at a shifted position.
     */
    public void removeItem(FileItem item) {
        if(this.files != null) {
            this.files.remove(item);
        }
        notifyDataSetChanged();
        closeAllItems();
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_file, null);
        SwipeLayout swipeLayout = v.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Right-edge drag reveals the child tagged Bottom2 beneath the row in LayDown mode.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("Bottom2"));

        FileHolder holder = new FileHolder();
        SwipeLayout swipeView = v.findViewById(R.id.swipe);
        holder.trashButton = v.findViewById(R.id.trash);
        holder.shareButton = v.findViewById(R.id.share);
        holder.editButton = v.findViewById(R.id.edit) ;
        holder.compressButton = v.findViewById(R.id.compress) ;
        holder.actionLayout = v.findViewById(R.id.actionLayout) ;
        if (this.hideActions) {
            holder.actionLayout.setVisibility(View.GONE);
        }
        holder.thumbnailView = v.findViewById(R.id.thumbnailImageView);
        holder.nameView = v.findViewById(R.id.nameTextView);
        holder.selectView = v.findViewById(R.id.selectView);
        holder.sizeView = v.findViewById(R.id.fileSizeView);
        holder.itemLayout = v.findViewById(R.id.itemLayout) ;
        holder.checkedView = v.findViewById(R.id.checkedView);
        holder.hideButton = v.findViewById(R.id.hide);
        holder.modifiedDateView = v.findViewById(R.id.modifiedDateView);
        v.setTag(holder);
        return v;
    }

    @Override
    public void fillValues(final int position, View v) {
        // Skips binding when the position lies past the end of the list, as can happen right after
        // a removal.
        if (position >= files.size()) {
            return;
        }
        final FileItem fileItem = files.get(position);
        final FileHolder holder = (FileHolder) v.getTag();
        ImageLoader.loadImage(context, holder.thumbnailView, fileItem.getIcon());
        holder.nameView.setText(fileItem.getName());
        // The parent-directory row shows neither size nor modification date.
        if (fileItem.getName().equals("..")) {
            holder.sizeView.setVisibility(View.GONE);
            holder.sizeView.setText("");
            holder.modifiedDateView.setText("");
        } else {
            String size = fileItem.getFileSize();
            // An empty or null size string hides the size field instead of leaving blank space.
            if (size != null && size.length() > 0) {
                holder.sizeView.setVisibility(View.VISIBLE);
                holder.sizeView.setText(size);
            } else {
                holder.sizeView.setVisibility(View.GONE);
                holder.sizeView.setText("");
            }
            holder.modifiedDateView.setText(fileItem.getModifiedTime());
        }

        // Share is hidden for directories and shown again for files, since a recycled view may
        // still carry the hidden state.
        if (fileItem.getFile().isDirectory()) {
            holder.shareButton.setVisibility(View.GONE);
        }
        else {
            holder.shareButton.setVisibility(View.VISIBLE);
        }

        // EXTRACT_STATE: extract button, SELECTED_STATE: selected, UNSELECTED_STATE: not selected
        if(!("..".equalsIgnoreCase(fileItem.getName()))) {
            // Each branch sets padding, text and background together so a recycled row never mixes
            // states. For example, EXTRACT_STATE pads by the extracted_button_padding dimension
            // and shows the extract label, while both select states use zero padding and an empty
            // label.
            if (fileItem.getState() == FileItem.EXTRACT_STATE) {
                int pading = (int) context.getResources().getDimension(R.dimen.extracted_button_padding);
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setPadding(pading, pading, pading, pading);
                holder.selectView.setText(R.string.extract_text);
                holder.selectView.setBackgroundResource(R.drawable.extracted_button_selector);
            } else if (fileItem.getState() == FileItem.SELECTED_STATE) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setPadding(0, 0, 0, 0);
                holder.selectView.setText("");
                holder.selectView.setBackgroundResource(R.drawable.ic_select_active);
            } else if (fileItem.getState() == FileItem.UNSELECTED_STATE) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setPadding(0, 0, 0, 0);
                holder.selectView.setText("");
                holder.selectView.setBackgroundResource(R.drawable.ic_select_inactive);
            } else {
                // A state outside the three known constants hides the select view.
                holder.selectView.setVisibility(View.GONE);
            }
        }
        else {
            // The parent-directory row never offers selection.
            holder.selectView.setVisibility(View.GONE);
        }

        // Check-mark visibility follows isChecked on every bind.
        if (fileItem.isChecked()) {
            holder.checkedView.setVisibility(View.VISIBLE);
        } else {
            holder.checkedView.setVisibility(View.GONE);
        }

        // A null listener leaves every row without click handlers.
        if (listener != null) {
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onOpen(fileItem);
                }
            });
            // Long-press is enabled for every row but the parent entry, whose press is not consumed.
            if(!fileItem.getName().equals("..")) {
                // Returning true consumes the long-press, so no click follows it.
                holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        listener.onLongPress(fileItem);
                        return true;
                    }
                });
            }
            else {
                holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return false;
                    }
                });
            }
            // The select view reports taps to onSelect in each of its visible states, including
            // the extract button.
            holder.selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSelect(fileItem);
                }
            });
            holder.trashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onTrash(fileItem);
                }
            });
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onEdit(fileItem);
                }
            });
            holder.compressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCompress(fileItem);
                }
            });
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onShare(fileItem);
                }
            });
            holder.hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onHide(fileItem);
                }
            });
        }
    }

    /**
     * Holds the child views of one row, looked up once in generateView and reused by every later
     * fillValues on that row.
     */
    private class FileHolder {
        View compressButton;
        View trashButton;
        View shareButton;
        View editButton;
        View hideButton;
        View itemLayout;
        ImageView thumbnailView;
        TextView nameView;
        TextView sizeView;
        TextView selectView;
        TextView modifiedDateView;
        View checkedView;
        View actionLayout;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The swipe library finds the SwipeLayout of each row by this id.
        return R.id.swipe;
    }

    /**
     * Callbacks receive the FileItem that was bound when the handler was attached. Handlers are
     * reattached on each bind, so recycled rows report their current item.
     */
    public interface FileListener {
        void onOpen(FileItem fileItem);
        void onLongPress(FileItem fileItem);
        void onTrash(FileItem fileItem);
        void onEdit(FileItem fileItem);
        void onCompress(FileItem fileItem);
        void onSelect(FileItem fileItem);
        void onShare(FileItem fileItem);
        void onHide(FileItem fileItem);
    }
}
