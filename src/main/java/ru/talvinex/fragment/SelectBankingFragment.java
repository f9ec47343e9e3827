/*
 * Lists the deposit methods passed in the arguments, with the current one checked. onCreate reads
 * the list and the current pick into fields. onViewCreated gives both to BankingAdapter and
 * listens for clicks. A click on a real entry moves the check, reports the entry to the host
 * activity if it implements OnSelectBankingListener, and pops the back stack to close the chooser.
 */
package ru.talvinex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.BankingAdapter;
import ru.talvinex.api.model.banking.BankingInfo;

/**
 * Deposit method chooser. It lists the methods given by AccountAddMoneyFragment (server methods,
 * then a null entry as the templates header, then the saved templates) with the current one
 * checked. A pick is handed to the host activity's OnSelectBankingListener and the chooser closes.
 */
public class SelectBankingFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Argument key for the list of methods.
     */
    private static final String ARG_ITEMS = "ls_arg_banking_items";
    /**
     * Argument key for the method checked on open. It may be absent, which leaves mSelectedInfo
     * null.
     */
    private static final String ARG_SELECTED = "ls_arg_banking_selected";

    public interface OnSelectBankingListener {
        void onSelectBankingClick(BankingInfo aInfo);
    }

    private ArrayList<BankingInfo> mItems;
    /**
     * The current pick. It is null when no method was given, and it is updated on every valid
     * click.
     */
    private BankingInfo mSelectedInfo;
    private BankingAdapter mAdapter;

    /**
     * The list is kept by reference, so the picked entry is the same object as in the caller's
     * list.
     */
    public static SelectBankingFragment newInstance(ArrayList<BankingInfo> aItems, BankingInfo aSelected) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ITEMS, aItems);
        args.putParcelable(ARG_SELECTED, aSelected);
        SelectBankingFragment fragment = new SelectBankingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mItems = args.getParcelableArrayList(ARG_ITEMS);
            mSelectedInfo = args.getParcelable(ARG_SELECTED);
        }
        // A missing list becomes an empty one, so the adapter never receives null and the screen
        // just shows no rows.
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_banking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.acc_select_banking_title);
            // Tablets get no up arrow.
            if (!LSApplication.getInstance().isTablet()) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        ListView listView = (ListView) view.findViewById(R.id.selectBankingList);
        // The adapter gets the same list object, including its null header entry, and the initial
        // pick.
        mAdapter = new BankingAdapter(getActivity(), mItems, mSelectedInfo);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read through the clicked list's own adapter, so the position maps to the
        // entry the adapter shows at that row.
        Object item = parent.getAdapter().getItem(position);
        // The null entry is the templates header and cannot be picked.
        if (!(item instanceof BankingInfo)) {
            return;
        }
        BankingInfo info = (BankingInfo) item;
        mSelectedInfo = info;
        // The check moves before the host is told and the chooser closes.
        mAdapter.setSelectedInfo(info);

        Context context = getActivity();
        // A host that does not implement the listener gets no result, but the chooser still
        // closes.
        if (context instanceof OnSelectBankingListener) {
            ((OnSelectBankingListener) context).onSelectBankingClick(info);
        }

        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            // popBackStack pops the newest back stack entry of the manager that holds this
            // fragment. That closes the chooser when it was added as that entry. If the fragment
            // is detached and the manager is null, nothing is popped.
            manager.popBackStack();
        }
    }
}
