/*
 * Backs an action-bar spinner: the collapsed view shows the total count over all carts, and each
 * dropdown row shows a title from basket_items with its own cart's count. Tapping a dropdown row
 * replaces the main container with coupon tabs for that cart type and adds a back-stack entry.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.coupon.CouponTabsFragment;

public class BasketBarAdapter extends ArrayAdapter<String> {
    /**
     * Loaded once during class initialisation through the application singleton, so LSApplication
     * must already exist when this class is first used.
     */
    private static final String[] mItems = LSApplication.getInstance().getResources().getStringArray(R.array.basket_items);

    private final Activity mActivity;

    /**
     * Constructor
     *
     * @param activity parent activity
     */
    public BasketBarAdapter(Activity activity) {
        super(activity, R.layout.action_bar_basket, mItems);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every position shows the same total count; the item string serves only as a non-null
        // check.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_action_bar_basket, null);
        }
        String item = getItem(position);
        if (item != null) {
            TextView textView = (TextView) convertView;
            textView.setText(String.valueOf(LSCartManagerHelper.getAllCartCount()));
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        PlaceHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_action_bar_dropdown, null);
            holder = new PlaceHolder();
            holder.mRootView = convertView;
            holder.mTitleView = (TextView) convertView.findViewById(R.id.titleActionBarItem);
            holder.mCountView = (TextView) convertView.findViewById(R.id.textActionBarItem);
            convertView.setTag(holder);
        } else {
            holder = (PlaceHolder) convertView.getTag();
        }

        // Titles are read straight from the static array, by the same position used to choose the
        // cart.
        String item = mItems[position];
        if (item != null && holder != null) {
            // Position 1 maps to the Vfl cart and every other position to the Live cart.
            final LSEventType type = position == 1 ? LSEventType.Vfl : LSEventType.Live;
            int count = LSCartManagerHelper.getCart(type).getCartCount();
            holder.mTitleView.setText(item);
            holder.mCountView.setText(String.valueOf(count));
            // A row is enabled only when its cart has items, and a disabled view does not deliver
            // touch clicks to the listener below.
            holder.mRootView.setEnabled(count > 0);
            holder.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                ((AppCompatActivity)mActivity).getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.mainContainer, CouponTabsFragment.newInstance(type, true), "tag_baskettabsfragment")
                        .addToBackStack(null).commit();
                }
            });
        }

        return convertView;
    }

    /**
     * Caches the dropdown row's views; it is stored in the view tag and reused when the row is
     * recycled.
     */
    private static class PlaceHolder {
        public View mRootView;
        public TextView mTitleView;
        public TextView mCountView;
    }
}
