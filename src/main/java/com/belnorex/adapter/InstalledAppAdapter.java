/*
 * Lists installed apps as rows of icon, app name and package name, recycling rows through an
 * InstalledAppHolder kept in the view tag.
 */
package com.belnorex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorex.model.InstalledAppInfo;

import norvania.rarzip7ziptar.R;

import java.util.List;

public class InstalledAppAdapter extends ArrayAdapter<InstalledAppInfo> {
    private LayoutInflater inflater;

    public InstalledAppAdapter(Context context, List<InstalledAppInfo> objects) {
        super(context, R.layout.installed_app, objects);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup root) {
        InstalledAppHolder holder;
        final InstalledAppInfo app = getItem(position);
        // A null item returns the recycled view untouched, which is null when no view was offered.
        if(app == null) {
            return v;
        }
        // Inflating with the root and attachToRoot false keeps the parent's layout params without
        // adding the row to it.
        if(v == null) {
            v = this.inflater.inflate(R.layout.installed_app, root, false);
            holder = new InstalledAppHolder();
            holder.iconView = v.findViewById(R.id.iconImageView);
            holder.appNameView = v.findViewById(R.id.appNameView);
            holder.packageView = v.findViewById(R.id.packageView);

            v.setTag(holder);
        }
        else {
            holder = (InstalledAppHolder) v.getTag();
        }

        holder.appNameView.setText(app.appName);
        holder.packageView.setText(app.packName);
        // The icon is a Drawable already held by the item, so binding only sets it.
        holder.iconView.setImageDrawable(app.iconImage);
        return v;
    }

    private class InstalledAppHolder {
        ImageView iconView;
        TextView appNameView;
        TextView packageView;
    }
}
