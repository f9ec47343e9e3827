/*
 * Holds one group of outcomes classified by its Type string into win, fora, total, ex-total (ITL1
 * or ITL2) and double flags. The constructor reads the type and optionally builds Outcome
 * children. updateWithJSON applies a delta, and updateWithGroup with updateChildren merges a
 * freshly parsed group. The flags drive getChildrenCount and the diff helpers, which parse numeric
 * values from the sorted outcomes.
 */
package ru.talvinex.api.model.line;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvinex.api.model.Ttl;

public class Group extends Ttl {
	public static final String CLASS_TTL_NAME = "Group";
	private static final String KEY_TYPE = "Type";
	private static final String TYPE_WIN = "WIN";
	private static final String TYPE_FORA = "HAN";
	private static final String TYPE_TOTAL = "TTL";
	private static final String TYPE_ITL1 = "ITL1";
	private static final String TYPE_ITL2 = "ITL2";
	private static final String TYPE_DOUBLE = "DBL";

	private static final long serialVersionUID = 5768135497978864008L;
	private Collection<Outcome> mOutcomes;
	private String mType;
	private boolean mIsWin;
	private boolean mIsFora;
	private boolean mIsTotal;
	private boolean mIsExTotal;
	private boolean mIsDouble;

	public Group(JSONObject obj, boolean parseChild) {
		super(obj);
		mType = obj.optString(KEY_TYPE);
		mIsWin = TYPE_WIN.equals(mType);
		mIsFora = TYPE_FORA.equals(mType);
		mIsTotal = TYPE_TOTAL.equals(mType);
		mIsExTotal = TYPE_ITL1.equals(mType) || TYPE_ITL2.equals(mType);
		mIsDouble = TYPE_DOUBLE.equals(mType);
        // The outcome collection starts as a ConcurrentLinkedQueue but becomes an ArrayList
        // whenever a children array is parsed, so its type depends on how the group was built.
        mOutcomes = new ConcurrentLinkedQueue<>();
        if (parseChild) {
            JSONArray outcomesArray = Ttl.getChildren(obj);
            if (outcomesArray != null) {
                mOutcomes = new ArrayList<>();
                for (int i = 0; i < outcomesArray.length(); ++i) {
                    Outcome outcome = new Outcome(outcomesArray.optJSONObject(i));
                    outcome.setParent(this);
                    mOutcomes.add(outcome);
                }
            }
        }
    }

	@Override
	public void updateWithJSON(JSONObject obj) {
		super.updateWithJSON(obj);
		mType = obj.optString(KEY_TYPE, mType);
		// Flags are recomputed only when Type is present in the delta; otherwise they keep their
		// values.
		mIsWin = obj.has(KEY_TYPE) ? TYPE_WIN.equals(obj.optString(KEY_TYPE)) : mIsWin;
		mIsFora = obj.has(KEY_TYPE) ? TYPE_FORA.equals(obj.optString(KEY_TYPE)) : mIsFora;
        mIsTotal = obj.has(KEY_TYPE) ? TYPE_TOTAL.equals(obj.optString(KEY_TYPE)) : mIsTotal;
        mIsExTotal = obj.has(KEY_TYPE) ? TYPE_ITL1.equals(mType) || TYPE_ITL2.equals(mType) : mIsExTotal;
        mIsDouble = obj.has(KEY_TYPE) ? TYPE_DOUBLE.equals(obj.optString(KEY_TYPE)) : mIsDouble;
        JSONObject child = getChild(obj);
        if (child != null) {
            if (child.has("deleted"))
                deleteChildren(getDeleted(child));
            if (child.has("created")) {
                final JSONArray createdChild = child.optJSONArray("created");
                final int createdCount = createdChild.length();
                for (int j = 0; j < createdCount; ++j) {
                    Outcome outcome = new Outcome(createdChild.optJSONObject(j));
                    outcome.setParent(this);
                    mOutcomes.add(outcome);
                }
            }
        }
    }

	public Collection<Outcome> getChildren() {
		return mOutcomes;
	}

	public List<Outcome> getSortedChildren() {
        List<Outcome> outcomes = new ArrayList<>(mOutcomes);
		Collections.sort(outcomes);
		return outcomes;
	}

	public int getChildrenCount() {
		// Fora groups report twice their outcome count, win and double groups report 3, and all
		// others report the outcome count; for example, a fora group with 2 outcomes gives 4.
		return mIsFora ? mOutcomes.size() * 2 : (!mIsWin && !mIsDouble) ? mOutcomes.size() : 3;
	}

	public String getITLTitle() {
		// Appends the first sorted outcome's getAdValue() in parentheses to the title, so title T
		// with value 1.5 gives "T (1.5)"; with no outcomes the plain title is used.
		return !mOutcomes.isEmpty() ? String.format("%1$s (%2$s)", mTitle, getSortedChildren().get(0).getAdValue()) : super.getTitle();
	}

	public String getType() {
		return mType;
	}

	public boolean isWin() {
		return mIsWin;
	}

	public boolean isFora() {
		return mIsFora;
	}

	public boolean isTotal() {
		// Ex-total groups count as totals too.
		return mIsTotal || mIsExTotal;
	}

	public boolean isExTotal() {
		return mIsExTotal;
	}

	public boolean isDouble() {
		return mIsDouble;
	}

	public float getTotalDiff() {
		float diff = 0;
		// Only total and ex-total groups produce a value. One outcome gives its own value, and two
		// or more give the absolute difference of the first two sorted values, so 2.5 and 3.5 give
		// 1.0. Values go through Float.valueOf, so a non-numeric value throws
		// NumberFormatException.
		if (mIsTotal || mIsExTotal) {
			List<Outcome> outcomes = getSortedChildren();
			if (outcomes == null || outcomes.isEmpty() || outcomes.size() == 0)
				diff = 0;
			else if (outcomes.size() == 1) {
				diff = Float.valueOf(outcomes.get(0).getValue());
			} else
				diff = Math.abs(Float.valueOf(outcomes.get(0).getValue()) - Float.valueOf(outcomes.get(1).getValue()));
		}
		return diff;
	}

	public float getForaDiff() {
		float foraDiff = 0;
		List<Outcome> outcomes = getSortedChildren();
		// Same rule as getTotalDiff but only for fora groups, so -1.5 and 1.5 give 3.0.
		if (mIsFora && outcomes != null && !outcomes.isEmpty() && outcomes.size() != 0) {
			if (outcomes.size() == 1) {
				foraDiff = Float.valueOf(outcomes.get(0).getValue());
			} else
				foraDiff = Math.abs(Float.valueOf(outcomes.get(0).getValue()) - Float.valueOf(outcomes.get(1).getValue()));
		}
		return foraDiff;
	}

	@Override
	public void updateChildren(Collection<? extends Ttl> children, boolean isUpdateOnly) {
        if (children == null) {
            return;
        }
        // Unlike Block and Event, outcomes missing from the incoming set are dropped here whatever
        // isUpdateOnly is.
        mOutcomes.retainAll(children);

		for (Ttl tOutCome : children) {
			Outcome outcome = (Outcome) tOutCome;
			if (mOutcomes.contains(outcome)) {
				// The loop does not stop at the first match, so every equal outcome is updated.
				for (Outcome o : mOutcomes) {
					if (outcome.equals(o))
						o.updateWithOutcome(outcome);
				}
			} else {
				mOutcomes.add(outcome);
			}
		}
	}

	public void updateWithGroup(Group group) {
		mType = group.mType;
		mIsWin = group.mIsWin;
		mIsFora = group.mIsFora;
		mIsTotal = group.mIsTotal;
		mIsExTotal = group.mIsExTotal;
		mIsDouble = group.mIsDouble;
		// Passing false keeps the merge the same for every caller: the incoming outcome set
		// replaces the current one, with matching outcomes updated in place.
		updateChildren(group.getChildren(), false);
	}

}
