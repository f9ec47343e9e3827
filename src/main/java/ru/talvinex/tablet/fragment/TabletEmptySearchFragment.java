package ru.talvinex.tablet.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.talvinex.R;

/**
 * What the content pane of a tablet container shows before anything is picked in its left pane:
 * a hint to choose a sport there. The Line container shows the line hint, the Live container the
 * live one.
 */
public class TabletEmptySearchFragment extends Fragment {

    private static final String ARG_IS_LINE = "arg_is_line";

    public static TabletEmptySearchFragment newInstance(boolean aIsLine) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_LINE, aIsLine);

        TabletEmptySearchFragment fragment = new TabletEmptySearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tablet_fragment_empty_search, container, false);

        boolean isLine = getArguments() == null || getArguments().getBoolean(ARG_IS_LINE, true);
        ((TextView) v.findViewById(R.id.tablet_empty_search_text)).setText(isLine
                ? R.string.tablet_empty_search_line
                : R.string.tablet_empty_search_live);

        return v;
    }
}
