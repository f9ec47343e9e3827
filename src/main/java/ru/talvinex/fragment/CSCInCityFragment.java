/*
 * Lists the CscItem entries cached in LSAppHelper and, on a tap, stores the choice and leaves the
 * picker, by popping the back stack on phones or by posting events on tablets.
 */
package ru.talvinex.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;

import org.greenrobot.eventbus.EventBus;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.CscInCityAdapter;
import ru.talvinex.api.model.csc.CscItem;
import ru.talvinex.event.TabletDialogHideEvent;
import ru.talvinex.event.UpdateWithdrawalEvent;

public class CSCInCityFragment extends ListFragment implements AdapterView.OnItemClickListener {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Clicks are wired only when items exist.
		if (LSAppHelper.getCscItems() != null) {
			setListAdapter(new CscInCityAdapter(getActivity(), R.layout.item_csc_item, LSAppHelper.getCscItems()));
			getListView().setOnItemClickListener(this);
		} else {
			// Without items the progress indicator is hidden, leaving an empty list.
			setListShown(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getAdapter() != null) {
			CscItem item = ((CscInCityAdapter) parent.getAdapter()).getItem(position);
			LSAppHelper.setSelectedCsc(item);
			if (!LSApplication.getInstance().isTablet()) {
				// POP_BACK_STACK_INCLUSIVE removes the named entry as well as every entry above
				// it.
				getFragmentManager().popBackStack("ru.talvinex.fragment.AccountWithdrawalMoneyFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				// On tablets the withdrawal screen is told to refresh and the dialog to close.
				EventBus.getDefault().post(new UpdateWithdrawalEvent());
				EventBus.getDefault().post(new TabletDialogHideEvent());
			}
		}
	}
}
