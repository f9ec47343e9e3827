/*
 * Lists service points ordered by distance from a location, nearest first. The constructor and
 * each notifyDataSetChanged call recompute every item's distance and re-sort the list in place.
 * getView formats the distance as metres, whole kilometres, or kilometres plus metres, next to the
 * point's name and street.
 */
package ru.talvinex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.api.model.csc.CscItem;
import ru.talvinex.utils.Pair;

public class CscNearestAdapter extends BaseAdapter {

    private static class ViewHolder {
        TextView cscNearestDistanceView;
        TextView cscNearestItemNameView;
        TextView cscNearestAddressView;
    }

    private final List<CscItem> mItems;
    private final LayoutInflater mInflater;
    private final Context mCtx;

    public CscNearestAdapter(Context aCtx, List<CscItem> aItems, Pair<Double, Double> mCoordinates) {
        mCtx = aCtx;
        mInflater = LayoutInflater.from(aCtx);
        // The caller's list is kept by reference, so sorting reorders the caller's list as well.
        mItems = aItems;

        sortByDistance(mCoordinates);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int aIndex) {
        return mItems.get(aIndex);
    }

    @Override
    public long getItemId(int aIndex) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Observers are notified first; distances are then recomputed from
        // LSAppHelper.getLocation() and the list is re-sorted.
        super.notifyDataSetChanged();
        sortByDistance(LSAppHelper.getLocation());
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
        ViewHolder holder;
        if (aConvertView == null) {
            aConvertView = mInflater.inflate(R.layout.item_csc_nearest_item, aParent, false);
            holder = new ViewHolder();

            holder.cscNearestDistanceView = (TextView) aConvertView.findViewById(R.id.cscNearestDistanceView);
            holder.cscNearestItemNameView = (TextView) aConvertView.findViewById(R.id.cscNearestItemNameView);
            holder.cscNearestAddressView = (TextView) aConvertView.findViewById(R.id.cscNearestAddressView);

            aConvertView.setTag(holder);
        } else {
            holder = (ViewHolder) aConvertView.getTag();
        }

        final CscItem item = mItems.get(aPosition);
        if(item !=null && holder != null) {
            String distanceText = "";
            // Under 1000 shows whole metres, so 350.7 gives 350.
            float distance = item.getDistance();
            if (distance < 1000) {
                distanceText = mCtx.getString(R.string.account_dist_m, (int) distance);
            } else if (distance == 1000 || (distance >= 10000)) {
                distanceText = mCtx.getString(R.string.account_dist_km, (int) (distance / 1000f));
            } else if (distance < 10000) {
                // Between the two, 2345 gives 2 km and 345 m; the int cast binds before %, so the
                // remainder is taken on the whole-metre value.
                distanceText = mCtx.getString(R.string.account_dist_km_with_m, (int) (distance / 1000), (int) distance % 1000);
            }
            holder.cscNearestDistanceView.setText(distanceText);
            holder.cscNearestItemNameView.setText(item.getName());
            holder.cscNearestAddressView.setText(item.getStreet());
        }

        return aConvertView;
    }

    /**
     * Sets each item's distance from the given coordinates, then sorts ascending; Collections.sort
     * is stable, so equal distances keep their previous order.
     */
    private void sortByDistance(final Pair<Double, Double> aCoordinates) {
        if (mItems != null) {
            for (CscItem item : mItems) {
                item.setDistance(aCoordinates);
            }
            //Sort
            Collections.sort(mItems, new Comparator<CscItem>() {
                @Override
                public int compare(CscItem lhs, CscItem rhs) {
                    return Float.compare(lhs.getDistance(), rhs.getDistance());
                }
            });
        }
    }
}
