/*
 * Lists the service points of one city, showing each point's name and street through an
 * ArrayAdapter with a view-holder row.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.talvinex.R;
import ru.talvinex.api.model.csc.CscItem;

public class CscInCityAdapter extends ArrayAdapter<CscItem> {

    /**
     * Holds the row's two text views so recycled rows skip the lookups.
     */
    private static class ItemViewHolder {
        TextView cscItemNameView;
        TextView cscItemAddressView;
    }

    private final LayoutInflater mInflater;

    public CscInCityAdapter(Activity aActivity, int textViewResourceId, List<CscItem> aObjects) {
        super(aActivity, textViewResourceId, aObjects);
        mInflater = LayoutInflater.from(aActivity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // Only new views are inflated and given a holder; recycled views reuse the holder stored
        // in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_csc_item, parent, false);
            holder = new ItemViewHolder();

            holder.cscItemNameView = (TextView) convertView.findViewById(R.id.cscItemNameView);
            holder.cscItemAddressView = (TextView) convertView.findViewById(R.id.cscItemAddressView);

            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        final CscItem cscItem = getItem(position);
        // A null item leaves the recycled row's previous text in place.
        if (cscItem != null) {
            holder.cscItemNameView.setText(cscItem.getName());
            holder.cscItemAddressView.setText(cscItem.getStreet());
        }

        return convertView;
    }
}
