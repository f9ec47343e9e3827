/*
 * Runs a title search for one event type as the user types into an AutoCompleteTextView, and sends
 * the results to a listener while keeping the list's scroll position. Every text change reruns the
 * search. Text that is non-empty (and at least 3 characters for Line) is saved in a static string
 * for that type, then looked up by an AsyncTask that replaces any running one. Shorter or empty
 * text clears the saved string and calls onEmptySearch instead. Because the saved strings are
 * static, a new instance for the same type restores the last query and opens the keyboard.
 */
package ru.talvinex.tablet.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.helper.LSEventType;

public class TabletSearchImpl implements
		TextView.OnEditorActionListener, TextWatcher {

	/**
	 * Last accepted query for each type; static, so it outlives the instance and is read by the
	 * next constructor of the same type.
	 */
	private static String sLiveSearchString;
	private static String sLineSearchString;

	public static void resetLiveSearch() {
		sLiveSearchString = "";
	}

	public static void resetLineSearch() {
		sLineSearchString = "";
	}

	private boolean mIsActive;
	private final ListView mListView;
	private final AutoCompleteTextView mSearchView;
	private OnLSTabletSearchHelperListener mListener;
	private final LSEventType mType;
	private AsyncTask<Void, Void, List<Ttl>> mTask;

	public TabletSearchImpl(final LSEventType aType, final AutoCompleteTextView aTextView, final ListView aLisView) {
		mType = aType;
		mListView = aLisView;
		mSearchView = aTextView;
		mSearchView.setOnEditorActionListener(this);
		mSearchView.addTextChangedListener(this);

		// Any type other than Live reads the line string. The text watcher is registered above, so
		// setText below fires onTextChanged and reruns the search for the restored query.
		final String searchString = (aType == LSEventType.Live) ? sLiveSearchString : sLineSearchString;
		if (TextUtils.isEmpty(searchString) == false) {
			mSearchView.setText(searchString);
			showKeyboard();
		}
	}

	public void setOnLSTabletSearchHelperListener(final OnLSTabletSearchHelperListener aListener) {
		mListener = aListener;
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		boolean result = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			hideKeyboard();
			result = true;
		}
		return result;
	}

	@Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(@NonNull final CharSequence s, final int start, final int before, final int count) {
        // Searches the view's full current text and passes true, so a Line query may use the title
        // cache.
        showSearchResult(mSearchView.getText().toString(), true);
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    public void showKeyboard() {
        // Read back through isActive; set here and cleared only by hideKeyboard.
        mIsActive = true;
        final InputMethodManager imm = (InputMethodManager) LSApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mSearchView != null) {
            mSearchView.requestFocus();
            imm.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void hideKeyboard() {
        mIsActive = false;
        final InputMethodManager imm = (InputMethodManager) LSApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mSearchView != null) {
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    public boolean isActive() {
        return mIsActive;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(mSearchView.getText());
    }

    public void showSearchResult(final boolean useCacheForLine) {
        showSearchResult(mSearchView.getText().toString(), useCacheForLine);
    }

	public void cancelSearch() {
		// Only a task in RUNNING state is cancelled and dropped; a cancelled AsyncTask calls
		// onCancelled rather than onPostExecute, so the listener gets no result from it.
		if (mTask != null && mTask.getStatus() == Status.RUNNING) {
			mTask.cancel(false);
			mTask = null;
		}
	}

	private void showSearchResult(final String s, final boolean aUseCache) {
		// Line queries need at least 3 characters: "ab" for Line goes to the else branch and
		// clears the stored string, while "ab" for Live is searched.
		if (TextUtils.isEmpty(s) == false
				&& (mType != LSEventType.Line || s.length() >= 3)) {
			if (mType == LSEventType.Live) {
				sLiveSearchString = s;
			} else {
				sLineSearchString = s;
			}

            // The cache is considered only for Line at exactly 3 characters: "abc" may use it if
            // useTitleCache agrees, while "abcd" never does.
            final boolean useCache = mType == LSEventType.Line && s.length() == 3 && LSAppHelper.useTitleCache(s, aUseCache);
			// Cancels the previous running search, so only the newest query's result reaches the
			// listener.
			if (mTask != null && mTask.getStatus() == Status.RUNNING) {
				mTask.cancel(true);
				mTask = null;
			}
			mTask = new AsyncTask<Void, Void, List<Ttl>>() {
				private int top;
				private int position;
				private boolean isSelectPos;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					// Captured on the main thread before the search, so the list can return to the
					// same first item and pixel offset once the results are shown.
					position = mListView.getFirstVisiblePosition();
					// Position 0 means the list was not scrolled, so nothing is restored.
					isSelectPos = position != 0;
					final View v = mListView.getChildAt(0);
					top = (v == null) ? 0 : v.getTop();
				}

				@Override
				protected List<Ttl> doInBackground(@NonNull final Void... params) {
					return LSAppHelper.findTitles(s, mType, useCache);
				}

				@Override
				protected void onPostExecute(@NonNull final List<Ttl> result) {
					super.onPostExecute(result);

					// The scroll position is restored only when the listener returns true, the
					// result has items and the list had been scrolled.
					if (mListener != null && mListener.onAfterSearch(result, useCache)) {
						if (result.isEmpty() == false && isSelectPos) {
							mListView.setSelectionFromTop(position, top);
						}
					}
				}
			}.execute();
		} else {
			if (mType == LSEventType.Live) {
				sLiveSearchString = "";
			} else {
				sLineSearchString = "";
			}

			if (mListener != null) {
				mListener.onEmptySearch();
			}
		}
	}

    /**
     * onAfterSearch returns whether the caller should restore the previous scroll position after
     * showing the result.
     */
    public interface OnLSTabletSearchHelperListener {
		boolean onAfterSearch(@NonNull List<Ttl> result, boolean isFromCache);
		void onEmptySearch();
    }
}
