package ru.talvinex.tablet.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.talvinex.R;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.account.AccountFragment;

/**
 * Tablet account screen: the account list (AccountFragment) in the left pane and the picked item
 * in the content pane. AccountPresenter opens the items into main_content_container on tablets,
 * without a back stack entry.
 */
public class TabletContainerAccountFragment extends Fragment {

    public static TabletContainerAccountFragment newInstance() {
        Bundle args = new Bundle();

        TabletContainerAccountFragment fragment = new TabletContainerAccountFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.getContentToolbar().getMenu().clear();
            activity.getPanelToolbar().setTitle(R.string.cabinet_title);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tablet_fragment_container_account, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The panes belong to the activity's fragment manager, so fragments of an earlier tablet
        // container can still sit in them. The list pane is replaced and whatever is left in the
        // content pane is removed, so the content pane stays empty until an item is picked. Like
        // the Line container, recreation starts again from the list.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager
                .beginTransaction()
                .replace(R.id.main_panel_container, AccountFragment.newInstance());
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment.getId() == R.id.main_content_container) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }
}
