/*
 * Lists VFL events with team names and a button that starts full-screen playback of a channel
 * stream. The stream address is built from URL_FMT with the row position as the channel number, so
 * the stream chosen depends on list order and not on the event itself.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import ru.talvinex.R;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.ui.FullScreenPlayerActivity;

public class VflBroadcastAdapter extends ArrayAdapter<Event> {

    /**
     * The %s is filled with the row position; for example, position 2 puts "channel2" in the path.
     */
    private static final String URL_FMT = "http://vflvideo.betradar.com:80/live/vfl_talvinex-320x240-v2_ios_channel%s/playlist.m3u8";
    private final Activity mActivity;

    public VflBroadcastAdapter(Activity activity, List<Event> objects) {
        super(activity, R.layout.item_event_vfl_broadcast, objects);
        mActivity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final PlaceHolder holder;
        if (convertView == null) {
            // With a null root, the row layout's own layout_ attributes on its root are not
            // applied by the list.
            convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_event_vfl_broadcast, null);

            holder = new PlaceHolder();
            holder.eventTeam1View = (TextView) convertView.findViewById(R.id.eventTeam1);
            holder.eventTeam2View = (TextView) convertView.findViewById(R.id.eventTeam2);
            holder.eventStartBroadcast = (Button) convertView.findViewById(R.id.eventStartBroadcast);
            convertView.setTag(holder);
        }
        else {
            holder = (PlaceHolder)convertView.getTag();
        }

        final Event event = getItem(position);
        if (holder != null && event != null) {
            holder.eventTeam1View.setText(event.getTeam1());
            holder.eventTeam2View.setText(event.getTeam2());

            holder.eventStartBroadcast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The player gets the address under the extra key "streamURL"; position is
                    // final, so the listener keeps the value from this bind.
                    mActivity.startActivity(new Intent(mActivity, FullScreenPlayerActivity.class).putExtra("streamURL", String.format(URL_FMT, position)));
                }
            });
        }
        return convertView;
    }

    /**
     * Холдер данных
     */
    private static class PlaceHolder {
        /**
         * Child views of one row, cached in the row's tag to avoid repeated lookups.
         */
        public TextView eventTeam1View;
        public TextView eventTeam2View;
        public Button eventStartBroadcast;
    }
}
