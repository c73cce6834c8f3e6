/*
 * Shows a list of strings in a spinner, using one row layout for both the closed view and the
 * dropdown, with dropdown rows given their own background color. Rows are recycled through a
 * SpinnerHolder in the view tag. When a SelectionListener is supplied, each row's container
 * reports its position on tap.
 */
package com.belnorex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import norvania.rarzip7ziptar.R;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater;
    private SelectionListener listener;

    public SpinnerAdapter(Context context, List<String> objects) {
        // Builds an adapter without a selection listener, so rows get no click handler.
        this(context, objects, null);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = createSpinnerView(position, convertView, parent);
        // Only dropdown rows receive the bg_spinner color, and the closed spinner view keeps the
        // layout's own background.
        v.setBackgroundColor(getContext().getResources().getColor(R.color.bg_spinner));
        return v;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        return createSpinnerView(position, convertView, parent);
    }

    public SpinnerAdapter(Context context, List<String> objects, SelectionListener listener) {
        super(context, R.layout.item_main_spinner, objects);
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public View createSpinnerView(final int position, View v, ViewGroup root) {
        SpinnerHolder holder;
        if(v == null) {
            v = this.inflater.inflate(R.layout.item_main_spinner, root, false);
            holder = new SpinnerHolder();
            holder.labelView = v.findViewById(R.id.textView);
            holder.containerLayout = v.findViewById(R.id.moodGenreLayout);
            v.setTag(holder);
        }
        else {
            holder = (SpinnerHolder) v.getTag();
        }
        String label = getItem(position);
        holder.labelView.setText(label);
        // The handler is reattached on each bind so a recycled row reports its current position;
        // for example, a view reused for position 3 calls onSelect(3).
        if(listener != null) {
            holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onSelect(position);
                    }
                }
            });
        }
        return v;
    }

    private static class SpinnerHolder {
        TextView labelView;
        ViewGroup containerLayout;
    }

    public interface SelectionListener {
        void onSelect(int position);
    }
}
