/*
 * Shows countries with their cities as a list, fetched once and then cached in LSAppHelper. With
 * no cache, a background thread requests the countries, sorts them by name and sends one city
 * request per country. Each reply sorts its cities into the parent country, and once the replies
 * equal the requests the list is cached and shown on the main thread. Any error sets mFailed,
 * which stops later additions.
 */
package ru.talvinex.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.CscAllAdapter;
import ru.talvinex.api.callback.LSCscCitiesCallback;
import ru.talvinex.api.callback.LSCscCountriesCallback;
import ru.talvinex.api.model.csc.CscCity;
import ru.talvinex.api.model.csc.CscCountry;

public class CSCAllFragment extends ListFragment {

	/**
	 * Orders by name with String.compareTo, so the ordering is case-sensitive.
	 */
	private static final Comparator<CscCity> CITY_COMPARATOR = new Comparator<CscCity>() {
		@Override
		public int compare(CscCity lhs, CscCity rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	};

	/**
	 * Number of city requests sent, one per country added to mItems.
	 */
	private int mCounter;
	/**
	 * City replies received; with 4 countries, for example, the list is published when this
	 * reaches 4.
	 */
	private int mRequestCompleted;
	private boolean mFailed;

	private final Handler mHandler = new Handler();
	private final List<CscCountry> mItems = new ArrayList<>();

	public static CSCAllFragment newInstance() {
		Bundle args = new Bundle();
		CSCAllFragment fragment = new CSCAllFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!LSApplication.getInstance().isTablet()) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(getString(R.string.account_payment_csc_title));
			}
		}
		// Requests are made only when no cities are cached; otherwise the cached list is shown at
		// once.
		if (LSAppHelper.getCscCities() == null) {
			// Shows the progress indicator until an adapter is set.
			setListShown(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					LSAppHelper.requestCscCountries(new LSCscCountriesCallback() {
						@Override
						public void onError(String error) {
							failedToLoadCsc();
						}

						@Override
						public void onComplete(List<CscCountry> countries) {
							// Countries are sorted before the loop, so mItems keeps alphabetical
							// order.
							Collections.sort(countries, new Comparator<CscCountry>() {
								@Override
								public int compare(CscCountry lhs, CscCountry rhs) {
									return lhs.getName().compareTo(rhs.getName());
								}
							});
							for (final CscCountry country : countries) {
								if (!mFailed) {
									mItems.add(country);
									mCounter++;
									LSAppHelper.requestCscCities(new LSCscCitiesCallback() {
										@Override
										public void onError(String error) {
											failedToLoadCsc();
										}

										@Override
										public void onComplete(List<CscCity> cities, CscCountry parent) {
											mRequestCompleted++;
											Collections.sort(cities, CITY_COMPARATOR);
											for (CscCity cscCity : cities) {
												if (!mFailed) {
													// Cities are added to the country the reply passes
													// back as its parent.
													parent.addCity(cscCity);
												}
											}
											// Completion is checked once per reply, while
											// mFailed is still false.
											if (!mFailed && mCounter == mRequestCompleted) {
												LSAppHelper.setCscCities(mItems);
												handleSuccessResult();
											}
										}
									}, country);
								}
							}
						}
					});
				}
			}).start();
		} else {
			setListAdapter(new CscAllAdapter(getActivity(), LSAppHelper.getCscCities()));
		}
	}

	private void handleSuccessResult() {
		// Posted to mHandler, which belongs to the thread that built the fragment, because replies
		// may arrive on another thread; isAdded skips the update once the fragment has left.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					setListAdapter(new CscAllAdapter(getActivity(), LSAppHelper.getCscCities()));
				}
			}
		});
	}

	/**
	 * While attached, hides the progress indicator and drops the gathered countries; mFailed is
	 * set in either case, so pending replies stop adding cities and never publish.
	 */
	private void failedToLoadCsc() {
		if (isAdded()) {
			setListShown(true);
			mItems.clear();
		}
		mFailed = true;
	}
}
