/*
 * Feeds the category list of live events with two fixed rows, "all" and video, placed before the
 * given sport types. It keeps its own mItems list, and getCount and getItem read from it instead
 * of the list given to the ArrayAdapter superclass. The "all" row shows the total of every type's
 * getAllChildrenCount, and the video row shows a count from the app's statistics. updateItems
 * rebuilds the list and both counts, and setIsPaneOpened only changes how the first row's icon
 * slot is laid out.
 */
package ru.talvinex.tablet.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.helper.TypeImageHelper;

public class TabletLiveAdapter extends ArrayAdapter<Type> {

    /**
     * Decides whether the "all" row's empty icon keeps its space (INVISIBLE) or gives it up
     * (GONE).
     */
    private boolean mIsPaneOpened;
    private int mVideoCount;
    private int mAllCount;
    private final List<Type> mItems = new ArrayList<>();

    public TabletLiveAdapter(Context context, List<Type> aItems, boolean aIsPaneOpened) {
        super(context, R.layout.item_line_category, aItems);
        mIsPaneOpened = aIsPaneOpened;
        // Taken once here and again on each updateItems; it is not refreshed at any other time.
        mVideoCount = LSApplication.getInstance().getAppComponent().getStatistics().getVideoCount();
        mItems.add(0, new Type(LSApplication.getInstance().getString(R.string.all_title)));
        mItems.add(1, new Type(LSApplication.getInstance().getString(R.string.sr_tab_video)));
        mItems.addAll(aItems);
        for (Type item : aItems) {
            // Sums the child counts of the real types, so types with 3 and 5 children make the
            // "all" row show 8.
            mAllCount += item.getAllChildrenCount();
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Type getItem(int aPosition) {
        return mItems.get(aPosition);
    }

    public void updateItems(List<Type> aItems) {
        mItems.clear();
        mItems.add(0, new Type(LSApplication.getInstance().getString(R.string.all_title)));
        mItems.add(1, new Type(LSApplication.getInstance().getString(R.string.sr_tab_video)));
        mItems.addAll(aItems);
        // Reset before summing, since the total would otherwise keep the previous list's counts.
        mAllCount = 0;
        for (Type item : aItems) {
            mAllCount += item.getAllChildrenCount();
        }
        mVideoCount = LSApplication.getInstance().getAppComponent().getStatistics().getVideoCount();

        notifyDataSetChanged();
    }

    public void setIsPaneOpened(boolean aIsPaneOpened) {
        mIsPaneOpened = aIsPaneOpened;
        notifyDataSetChanged();
    }

    /**
     * String.format without an explicit locale formats with the default locale, which lint flags.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;
        ViewHolder holder;

        if (rootView == null) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_line_category, parent, false);
            holder = new ViewHolder(rootView);
            rootView.setTag(holder);
        } else {
            holder = (ViewHolder) rootView.getTag();
        }

        Type type = mItems.get(position);
        // Every branch sets both visibility and background because recycled rows keep the previous
        // row's state. Background 0 clears an icon left from a sport row.
        if (position == 0) {
            holder.imageView.setVisibility(mIsPaneOpened ? View.INVISIBLE : View.GONE);
            holder.imageView.setBackgroundResource(0);
        } else if (position == 1) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setBackgroundResource(R.drawable.ic_video_library);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setBackgroundResource(TypeImageHelper.getResourceIdByTypeName(type.getName()));
        }
        // The two fixed rows always show their count, even 0. Sport rows show a count only when
        // they have children, and hide the container otherwise.
        if (position < 2) {
            holder.countContainer.setVisibility(View.VISIBLE);
            holder.countView.setText(String.format("%d", position == 0 ? mAllCount : mVideoCount));
        } else if (type.getChildren() != null && !type.getChildren().isEmpty()) {
            holder.countContainer.setVisibility(View.VISIBLE);
            holder.countView.setText(String.format("%d", type.getAllChildrenCount()));
        } else {
            holder.countContainer.setVisibility(View.GONE);
        }
        holder.textView.setText(type.getTitle());

        return rootView;
    }

    /**
     * Cached in the row's tag so that recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {

        final ImageView imageView;
        final TextView textView;
        final TextView countView;
        final View countContainer;

        public ViewHolder(View itemView) {
            imageView = (ImageView) itemView.findViewById(R.id.imageLineCategoryItem);
            textView = (TextView) itemView.findViewById(R.id.titleLineCategoryItem);
            countView = (TextView) itemView.findViewById(R.id.titleLineCategoryNumber);
            countContainer = itemView.findViewById(R.id.containerLineCategoryNumber);
        }
    }
}
