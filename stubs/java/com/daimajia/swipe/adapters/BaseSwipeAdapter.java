/*
 * Stand-in for com.daimajia.swipe.adapters.BaseSwipeAdapter (AndroidSwipeLayout), which no served
 * registry has: a BaseAdapter that builds rows with generateView, binds them with fillValues and
 * keeps one swipe row open at a time.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseSwipeAdapter extends BaseAdapter {
    private final Set<SwipeLayout> layouts = new HashSet<>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
            View swipe = v.findViewById(getSwipeLayoutResourceId(position));
            if (swipe instanceof SwipeLayout) {
                layouts.add((SwipeLayout) swipe);
                setOpenListener((SwipeLayout) swipe);
            }
        }
        // Each bind closes the row, so an open row shuts whenever the list redraws, unlike
        // AndroidSwipeLayout, whose adapter reopens the rows it remembers open by position.
        View swipe = v.findViewById(getSwipeLayoutResourceId(position));
        if (swipe instanceof SwipeLayout)
            ((SwipeLayout) swipe).close();
        fillValues(position, v);
        return v;
    }

    private void setOpenListener(SwipeLayout swipe) {
        swipe.setOpenListener(opened -> {
            for (SwipeLayout other : layouts)
                if (other != opened)
                    other.close();
        });
    }

    public void closeAllItems() {
        for (SwipeLayout layout : layouts)
            layout.close();
    }
}
