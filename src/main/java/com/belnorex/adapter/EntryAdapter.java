/*
 * Shows EntryInfo items as rows of an icon and a name, reusing recycled row views through an
 * EntryHolder kept in the view tag.
 */
package com.belnorex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorex.crypto.ImageLoader;
import com.belnorex.model.EntryInfo;

import norvania.rarzip7ziptar.R;

import java.io.File;
import java.util.List;

public class EntryAdapter extends ArrayAdapter<EntryInfo> {
    public EntryAdapter(Context context, List<EntryInfo> entries) {
        super(context, R.layout.entry_row, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem reads from the list passed to the ArrayAdapter constructor.
        EntryInfo entry = getItem(position);
        View v;
        EntryHolder entryHolder;
        // A fresh row is inflated and its children cached only when the list offers no recycled
        // view.
        if(convertView == null) {
            entryHolder = new EntryHolder();
            v = LayoutInflater.from(getContext()).inflate(R.layout.entry_row, null);
            entryHolder.iconView = v.findViewById(R.id.iconImageView);
            entryHolder.entryView = v.findViewById(R.id.entryTextView);
            v.setTag(entryHolder);
        }
        else {
            v = convertView;
            entryHolder = (EntryHolder) v.getTag();
        }
        ImageLoader.loadImage(getContext(), entryHolder.iconView, entry.icon);
        // Only the last path segment is shown; for example, an entry of docs/a.txt displays a.txt.
        entryHolder.entryView.setText(new File(entry.entry.entry).getName());
        return v;
    }

    private class EntryHolder {
        ImageView iconView;
        TextView entryView;
    }
}
