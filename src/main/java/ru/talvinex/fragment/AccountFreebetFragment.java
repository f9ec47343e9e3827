/*
 * Lists the lotteries from LSAppHelper.getLotteries, building the adapter once the host activity
 * has been created.
 */
package ru.talvinex.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import ru.talvinex.LSAppHelper;
import ru.talvinex.lottery.LotteryChooseAdapter;

public class AccountFreebetFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new LotteryChooseAdapter(getActivity(), LSAppHelper.getLotteries()));
    }
}
