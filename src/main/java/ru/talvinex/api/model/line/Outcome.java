/*
 * Models one betting outcome: its title, coefficient value, additional title and value, and FacId.
 * Each value update records whether the coefficient went up, went down or stayed the same,
 * together with a notification flag that also lapses 3000 ms after the last update. The title is
 * sorted into team-1, team-2 or no-winner groups by binary search over arrays sorted once at class
 * load. The coefficient is shown with a comma decimal separator, and the additional value is
 * trimmed of a trailing zero on every write.
 */
package ru.talvinex.api.model.line;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

import ru.talvinex.api.model.Ttl;

/**
 * Исход события или коэффициент - объект, в котором отображается вариант исхода
 * события, и коэффициент исхода.
 *
 */
public class Outcome extends Ttl {
	public static final String CLASS_TTL_NAME = "Outcome";

	private static final long serialVersionUID = -1563318689957965186L;

	private static final String KEY_VALUE = "Value";
	private static final String KEY_AD_TITLE = "AdTitle";
	private static final String KEY_AD_VALUE = "AdValue";
    private static final String KEY_FAC_ID = "FacId";

	private static final String VAL_MORE = "\u0431\u043e\u043b";
	private static final String VAL_LESS = "\u043c\u0435\u043d";

	/**
	 * These arrays are searched with Arrays.binarySearch, which only gives correct answers because
	 * the static block sorts them first; the repeated entry does not affect the lookups.
	 */
	private static final String[] mTeam1Titles = { "1", "K1", "\u041a1", "1K", "1\u041a", "1", "X1", "\u04251", "1X", "1\u0425" };
	private static final String[] mTeam2Titles = { "2", "K2", "\u041a2", "2K", "2\u041a", "2", "X2", "\u04252", "2X", "2\u0425" };
	private static final String[] mNoWinnersTitles = {"x", "X", "\u0445", "\u0425", "12"};

	private String mValue;
	private String mAdValue;
	private String mAdTitle;
	private String mFacId;

	static {
		Arrays.sort(mTeam1Titles);
		Arrays.sort(mTeam2Titles);
		Arrays.sort(mNoWinnersTitles);
	}

	public enum UpdateState {
		Unchanged,
		Incremented,
		Decremented
	}

	private UpdateState mState = UpdateState.Unchanged;
	/**
	 * True once the current change has been shown; reset by updateState whenever the value moves.
	 */
	private boolean mIsNotified;
	/**
	 * Wall-clock time of the last construction or update, used by isNotified for its 3000 ms
	 * timeout.
	 */
	private long mLastUpdate;
	private boolean mIsSignificantChanged;

	public Outcome(JSONObject obj) {
		super(obj);
		mValue = obj.optString(KEY_VALUE);
		mAdTitle = obj.optString(KEY_AD_TITLE);
		mAdValue = obj.optString(KEY_AD_VALUE);
        mFacId = obj.optString(KEY_FAC_ID);

		mLastUpdate = System.currentTimeMillis();

        normalizeAdValue();
	}

	@Override
	public void updateWithJSON(JSONObject obj) {
		super.updateWithJSON(obj);
		// optString with a fallback keeps the old value when the key is absent from a partial
		// update.
		mAdValue = obj.optString(KEY_AD_VALUE, mAdValue);
		mAdTitle = obj.optString(KEY_AD_TITLE, mAdTitle);
        mFacId = obj.optString(KEY_FAC_ID, mFacId);

		normalizeAdValue();

		if (obj.has(KEY_VALUE)) {
			// Both strings are parsed so the change can be measured: 1.85 to 2.40 differs by 0.55
			// and is significant, while 1.85 to 2.30 differs by 0.45 and is not.
			final double value = Double.parseDouble(obj.optString(KEY_VALUE));
			final double oldValue = Double.parseDouble(mValue);
			mIsSignificantChanged = Math.abs(value - oldValue) > 0.5;
			mValue = obj.optString(KEY_VALUE);
			updateState(value, oldValue);
		}

		mLastUpdate = System.currentTimeMillis();
	}

	@Override
	public void updateChildren(Collection<? extends Ttl> children, final boolean isUpdateOnly) {
	}

	/**
	 * Copies the value, additional value and FacId without checking them, and leaves the
	 * additional title unchanged.
	 */
	public void updateWithOutcome(Outcome newOutcome) {
		double value = Double.parseDouble(newOutcome.getValue());
		double oldValue = Double.parseDouble(mValue);

		this.mAdValue = newOutcome.getAdValue();
		this.mValue = newOutcome.getValue();
        this.mFacId = newOutcome.getFacId();
		updateState(value, oldValue);
		mLastUpdate = System.currentTimeMillis();

        normalizeAdValue();
	}

	public boolean isNotified() {
		// Counts as notified either when flagged or once more than 3000 ms have passed since the
		// last update; an update at time t reads true from t plus 3001 ms even if the flag is
		// false.
		return mIsNotified || (System.currentTimeMillis() - mLastUpdate) > 3000;
	}

	public void setNotified(boolean isNotified) {
		mIsNotified = isNotified;
	}

    public String getFacId() {
        return mFacId;
    }

	public String getValue() {
		return mValue;
	}

	public String getTitleValue() {
		String value = "";

		if (!TextUtils.isEmpty(mValue)) {
			// "1.5" becomes "1,5", "2" becomes "2,00", and an empty value gives an empty string.
			if (!mValue.contains(".")) {
				value = mValue + ",00";
			} else {
				value = mValue.replace(".", ",");
			}
		}

		return value;
	}

	public String getAdTitle() {
		return mAdTitle;
	}

	public String getAdValue() {
		return mAdValue;
	}

	public boolean isAdZero() {
		return TextUtils.isEmpty(mAdValue)
				|| "0".equals(mAdValue)
				|| "0.0".equals(mAdValue)
				|| "0,0".equals(mAdValue);
	}

	public UpdateState getState() {
		return mState;
	}

	public void setState(UpdateState state) {
		mState = state;
	}

	public boolean hasTeam1Team2() {
		return Arrays.binarySearch(mTeam1Titles, mTitle) >= 0 ||
				Arrays.binarySearch(mTeam2Titles, mTitle) >= 0 ||
				Arrays.binarySearch(mNoWinnersTitles, mTitle) >= 0;
	}

	public boolean isTeam1() {
		return Arrays.binarySearch(mTeam1Titles, mTitle) >= 0;
	}

	public boolean isTeam2() {
		return Arrays.binarySearch(mTeam2Titles, mTitle) >= 0;
	}

	public boolean isNoWinner() {
		return Arrays.binarySearch(mNoWinnersTitles, mTitle) >= 0;
	}

	public boolean isMore() {
		return VAL_MORE.equals(mTitle);
	}

	public boolean isLess() {
		return VAL_LESS.equals(mTitle);
	}

	public boolean isSignificantChanged() {
		return mIsSignificantChanged;
	}

	@Override
	public String getTitle() {
		// Only a lowercase "x" is upper-cased for display; every other title is returned
		// unchanged.
		return "x".equals(mTitle) ? mTitle.toUpperCase() : mTitle;
	}

	private void updateState(final double value, final double oldValue) {
		if (value == oldValue) {
			mState = UpdateState.Unchanged;
		} else if (value > oldValue) {
			mState = UpdateState.Incremented;
		} else {
			mState = UpdateState.Decremented;
		}

		// An unchanged value counts as already notified, so only a real change leaves the outcome
		// waiting to be shown.
		mIsNotified = mState == UpdateState.Unchanged;
	}

	private void normalizeAdValue() {
		// Removes one trailing zero from a value that has a separator and turns dots into commas:
		// "2.50" becomes "2,5" and "2.500" becomes "2,50", while "1.0", "10" and "1.5" stay as
		// they are.
		if (!TextUtils.isEmpty(mAdValue)
				&& mAdValue.endsWith("0")
				&& (mAdValue.contains(".") || mAdValue.contains(","))
				&& !mAdValue.endsWith(".0")
				&& !mAdValue.endsWith(",0")) {
			mAdValue = mAdValue.substring(0, mAdValue.length() - 1).replace(".", ",");
		}
	}
}
