/*
 * Shows live sport types as list rows, each with an image picked by the type's name, a title and a
 * total child count. The adapter keeps its own copy of the items in mItems, and getCount, getItem
 * and getView all read that copy. updateItems replaces the copy and redraws the list.
 */
package ru.talvinex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.R;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.helper.TypeImageHelper;

public class LiveCategoryAdapter extends ArrayAdapter<Type> {
    /**
     * This is the list that is displayed, not the one passed to the super constructor. It starts
     * as a copy of the constructor's items.
     */
    private final List<Type> mItems = new ArrayList<>();

    public LiveCategoryAdapter(Activity aContext, List<Type> aItems) {
        super(aContext, R.layout.item_line_category, aItems);

        mItems.addAll(aItems);
    }

    /**
     * Clears and refills the copy, then notifies the list so it redraws with the new size and
     * rows.
     */
    public void updateItems(List<Type> aItems) {
        mItems.clear();
        mItems.addAll(aItems);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Type getItem(int aPosition) {
        return mItems.get(aPosition);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int aPosition, View aConvertView, @NonNull ViewGroup aParent) {
        // A new row stores its PlaceHolder in the view tag, and a recycled row reuses it, so the
        // findViewById lookups run once per inflated view.
        PlaceHolder placeHolder;

        if (aConvertView == null) {
            aConvertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.item_line_category, aParent, false);

            placeHolder = new PlaceHolder(aConvertView);

            aConvertView.setTag(placeHolder);
        } else {
            placeHolder = (PlaceHolder) aConvertView.getTag();
        }

        final Type itemType = mItems.get(aPosition);

        if (placeHolder != null) {
            if (itemType.hasChildren()) {
                placeHolder.countContainer.setVisibility(View.VISIBLE);
                // The badge shows the type's full child total and is hidden when the type has no
                // children.
                placeHolder.countView.setText("" + itemType.getAllChildrenCount());
            } else {
                placeHolder.countContainer.setVisibility(View.GONE);
            }
            // The image is set on every bind, so a recycled row never keeps the previous type's
            // picture.
            placeHolder.imageView.setBackgroundResource(TypeImageHelper.getResourceIdByTypeName(itemType.getName()));

            placeHolder.titleView.setText(itemType.getTitle());
        }

        return aConvertView;
    }

    private static class PlaceHolder {
        final ImageView imageView;
        final TextView titleView;
        final TextView countView;
        final View countContainer;

        public PlaceHolder(View aRootView) {
            imageView = (ImageView) aRootView.findViewById(R.id.imageLineCategoryItem);
            titleView = (TextView) aRootView.findViewById(R.id.titleLineCategoryItem);
            countView = (TextView) aRootView.findViewById(R.id.titleLineCategoryNumber);
            countContainer = aRootView.findViewById(R.id.containerLineCategoryNumber);
        }
    }
}
