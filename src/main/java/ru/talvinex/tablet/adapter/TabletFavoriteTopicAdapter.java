/*
 * Shows favorite topics in a RecyclerView as parent headers, each followed by its topics.
 * buildItems flattens the input into mItems, and getItemViewType uses each entry's class to pick
 * the TYPE or TOPIC row. Both rows inflate the same layout, and each holder sets it up
 * differently. Clicks on topic rows reach the adapter's OnItemClickListener with the row's adapter
 * position. The caller maps that position back to a topic through getItem.
 */
package ru.talvinex.tablet.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.talvinex.R;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.helper.TypeImageHelper;

public class TabletFavoriteTopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Handed to each TopicViewHolder during binding, so a listener set later only reaches rows
     * bound after that.
     */
    private OnItemClickListener mListener;

    private static final int TYPE = 0;
    private static final int TOPIC = 1;

    private final List<Ttl> mItems = new ArrayList<>();

    /**
     * Titles must be non-null, since compareTo on a null title throws NullPointerException.
     */
    private final Comparator<Ttl> mComparator = new Comparator<Ttl>() {
        @Override
        public int compare(@NonNull Ttl lhs, @NonNull Ttl rhs) {
            return lhs.getTitle().compareTo(rhs.getTitle());
        }
    };

    public TabletFavoriteTopicAdapter(List<Topic> aItems) {
        buildItems(aItems);
    }

    public Ttl getItem(int aPosition) {
        // Positions at or past the end give null rather than throwing; a negative position still
        // throws.
        return aPosition < mItems.size() ? mItems.get(aPosition) : null;
    }

    public void setItems(List<Topic> aItems) {
        buildItems(aItems);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener aListener) {
        mListener = aListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // getItemViewType only yields TYPE or TOPIC; any other value would return a null holder.
        switch (viewType) {
            case TYPE: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_line_category, parent, false);
                holder = new TypeViewHolder(v);
                break;
            }

            case TOPIC: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_line_category, parent, false);
                holder = new TopicViewHolder(v);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Ttl item = mItems.get(position);
        if (holder instanceof TypeViewHolder) {
            TypeViewHolder viewHolder = (TypeViewHolder) holder;
            // Header rows get the sport icon looked up by the parent's name; topic rows hide that
            // image in their holder.
            viewHolder.imageView.setBackgroundResource(TypeImageHelper.getResourceIdByTypeName(item.getName()));
            viewHolder.textView.setText(item.getTitle());
        } else if (holder instanceof TopicViewHolder) {
            TopicViewHolder viewHolder = (TopicViewHolder) holder;
            // The listener is pushed on every bind because holders are recycled and keep no
            // reference to the adapter.
            viewHolder.setOnItemClickListener(mListener);
            viewHolder.textView.setText(item.getTitle());
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not a Topic, which here means a parent header, is drawn as a TYPE row.
        return mItems.get(position) instanceof Topic ? TOPIC : TYPE;
    }

    private void buildItems(List<Topic> aItems) {
        mItems.clear();
        List<Ttl> all = new ArrayList<>();
        // Groups topics under their parent, keeping first-seen order and dropping topics already
        // present under the same parent.
        Map<Ttl, List<Ttl>> mapAll = new LinkedHashMap<>();
        for (Topic topic : aItems) {
            Ttl parent = topic.getParent();
            if (!all.contains(parent)) {
                all.add(parent);
            }
            if (!mapAll.containsKey(parent)) {
                mapAll.put(parent, new ArrayList<Ttl>());
            }
            if (!mapAll.get(parent).contains(topic)) {
                mapAll.get(parent).add(topic);
            }
        }
        // Only parents are sorted by title; topics keep their input order within each group. For
        // example, topics [x(parent "B"), y(parent "A"), z(parent "B")] give A, y, B, x, z.
        Collections.sort(all, mComparator);
        for (Ttl i : all) {
            mItems.add(i);
            mItems.addAll(mapAll.get(i));
        }
    }

    public static class TypeViewHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;
        final TextView textView;

        public TypeViewHolder(View aRootView) {
            super(aRootView);
            imageView = (ImageView) aRootView.findViewById(R.id.imageLineCategoryItem);
            textView = (TextView) aRootView.findViewById(R.id.titleLineCategoryItem);
            // Header rows get a fixed background drawable, which sets them apart from topic rows.
            aRootView.setBackgroundResource(R.drawable.list_selector_odd);
        }
    }

    public static class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageButton favoriteView;
        final TextView textView;

        private OnItemClickListener mListener;

        public TopicViewHolder(View aRootView) {
            super(aRootView);
            textView = (TextView) aRootView.findViewById(R.id.titleLineCategoryItem);
            favoriteView = (ImageButton) aRootView.findViewById(R.id.btnLineCategoryItem);
            favoriteView.setVisibility(View.VISIBLE);
            // The star button starts selected because every row in this list is already a
            // favorite.
            favoriteView.setSelected(true);
            favoriteView.setOnClickListener(this);
            aRootView.findViewById(R.id.imageLineCategoryItem).setVisibility(View.GONE);
            // The root view and the favorite button share this handler, and onClick tells them
            // apart by the view it receives.
            aRootView.setOnClickListener(this);
        }

        @Override
        public void onClick(@NonNull View v) {
            int pos = getAdapterPosition();
            // NO_POSITION occurs while the holder is not bound to a current row, such as during a
            // layout change, so that click is dropped.
            if (mListener != null && pos != RecyclerView.NO_POSITION) {
                if (v == favoriteView) {
                    mListener.onFavoriteClick(pos);
                } else {
                    mListener.onItemClick(v, pos);
                }
            }
        }

        public void setOnItemClickListener(OnItemClickListener aListener) {
            mListener = aListener;
        }
    }

    /**
     * Positions passed to this interface are indexes into the flattened list, so they may be
     * resolved with getItem.
     */
    public interface OnItemClickListener {
        void onItemClick(View aView, int aPosition);

        void onFavoriteClick(int aPosition);
    }
}
