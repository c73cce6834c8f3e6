/*
 * Renders a feature comparison table, one row per FeatureItem, with a name and check marks for the
 * free, pro and premium columns. Rows are recycled through a FeatureHolder in the view tag, so
 * every bind resets each column's image and visibility instead of relying on the previous state.
 * An info icon opens a dialog with the item's message, and rows alternate background color by
 * position.
 */
package com.belnorex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorex.crypto.AppUtils;
import com.belnorex.crypto.Dialogs;
import com.belnorex.model.FeatureItem;

import norvania.rarzip7ziptar.R;

public class FeatureAdapter extends ArrayAdapter<FeatureItem> {
    private LayoutInflater inflater;

    public FeatureAdapter(Context context, FeatureItem[] items) {
        super(context, R.layout.item_feature, items);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup root) {
        FeatureHolder holder;
        if (v == null) {
            v = this.inflater.inflate(R.layout.item_feature, root, false);
            holder = new FeatureHolder();
            holder.featureNameView = v.findViewById(R.id.featureNameView);
            holder.freeView = v.findViewById(R.id.freeView);
            holder.proView = v.findViewById(R.id.proView);
            holder.infoView = v.findViewById(R.id.infoView);
            holder.premiumView = v.findViewById(R.id.premiumView);
            v.setTag(holder);
        } else {
            holder = (FeatureHolder)v.getTag();
        }
        final FeatureItem item = getItem(position);
        holder.featureNameView.setText(item.title);
        // Free features show a check and never the info icon, while other features show the info
        // icon only when they carry a message.
        if(item.inFree) {
            holder.freeView.setImageResource(R.drawable.ic_checked);
            holder.infoView.setVisibility(View.GONE);
        }
        else {
            // Resource id 0 clears the image, so a recycled row does not keep an old check mark.
            holder.freeView.setImageResource(0);
            if(item.msg != null && item.msg.length() > 0) {
                holder.infoView.setVisibility(View.VISIBLE);
            }
            else {
                holder.infoView.setVisibility(View.GONE);
            }
        }

        // When AppUtils.isPrivateVaultApp() is true, the pro column is removed from the row
        // entirely.
        if(AppUtils.isPrivateVaultApp()) {
            holder.proView.setVisibility(View.GONE);
        }
        else {
            holder.proView.setVisibility(View.VISIBLE);
            if(item.inPro) {
                holder.proView.setImageResource(R.drawable.ic_checked);
            }
            else {
                holder.proView.setImageResource(0);
            }
        }

        if(item.inPremium) {
            holder.premiumView.setImageResource(R.drawable.ic_checked);
        }
        else {
            holder.premiumView.setImageResource(0);
        }
        // The handler is reattached on each bind so it captures the current item. It checks the
        // message again, and any failure while building or showing the dialog is only logged.
        holder.infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item.msg != null && item.msg.length() > 0) {
                    try {
                        Dialogs.showInfoDialog(getContext(), item.msg,
                                item.tutorialLink).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Even positions get the first color and odd ones the second; for example, rows 0 and 2
        // match while row 1 differs.
        if(position % 2 == 0) {
            v.setBackgroundColor(Color.parseColor("#6e6e6e"));
        }
        else {
            v.setBackgroundColor(Color.parseColor("#5c5c5c"));
        }
        return v;
    }

    private class FeatureHolder {
        TextView featureNameView;
        ImageView freeView;
        ImageView proView;
        View infoView;
        ImageView premiumView;
    }
}
