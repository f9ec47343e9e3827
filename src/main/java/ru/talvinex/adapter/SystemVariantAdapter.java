package ru.talvinex.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ru.talvinex.R;
import ru.talvinex.fragment.SystemFragment;

/**
 * Grid of the system sizes ("2 of 5", "3 of 5"...) offered for a system bet. Each map holds
 * "outcomeIndex" (the size minus 2), "topLabelText" (the size) and "bottomLabelText" (the number
 * of variants). Tapping a cell marks it as chosen and sends SystemFragment.MSG_VARIANT_SELECTED
 * with the cell's outcomeIndex under SystemFragment.ARG_INDEX to the handler.
 */
public final class SystemVariantAdapter extends BaseAdapter {

    private static final String KEY_INDEX = "outcomeIndex";
    private static final String KEY_TOP_LABEL = "topLabelText";
    private static final String KEY_BOTTOM_LABEL = "bottomLabelText";

    private final LayoutInflater mInflater;
    /**
     * The fragment's own list; it is refilled there, and a new adapter is made when that happens.
     */
    private final List<Map<String, String>> mItems;
    private final Handler mHandler;
    /**
     * outcomeIndex of the chosen cell, null while none is chosen.
     */
    private String mSelectedIndex;

    public SystemVariantAdapter(Context aContext, List<Map<String, String>> aItems, Handler aHandler) {
        mInflater = LayoutInflater.from(aContext);
        mItems = aItems;
        mHandler = aHandler;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.item_system_variant, parent, false);
        }

        final Map<String, String> item = mItems.get(position);
        final String index = item.get(KEY_INDEX);

        ((TextView) view.findViewById(R.id.systemVariantTopLabel)).setText(item.get(KEY_TOP_LABEL));
        ((TextView) view.findViewById(R.id.systemVariantBottomLabel)).setText(item.get(KEY_BOTTOM_LABEL));
        view.setSelected(index != null && index.equals(mSelectedIndex));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index == null) {
                    return;
                }
                mSelectedIndex = index;
                notifyDataSetChanged();

                final Message msg = mHandler.obtainMessage(SystemFragment.MSG_VARIANT_SELECTED);
                final Bundle data = new Bundle();
                data.putInt(SystemFragment.ARG_INDEX, Integer.parseInt(index));
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        });

        return view;
    }
}
