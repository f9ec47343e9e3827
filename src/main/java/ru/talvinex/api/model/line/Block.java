/*
 * Holds one block of groups inside an event tree and keeps it current. The constructor optionally
 * builds child Group objects from JSON. updateWithJSON applies a delta of scalar fields plus
 * deleted and created children, and updateWithBlock with updateChildren merges in a freshly parsed
 * Block. Groups live in a ConcurrentLinkedQueue, so getChildren yields insertion order, and
 * callers need getSortedChildren for the groups' natural ordering.
 */
package ru.talvinex.api.model.line;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvinex.api.model.Ttl;

public class Block extends Ttl {
    public static final String CLASS_TTL_NAME = "Block";
    private static final String KEY_LIVE_ENABLED = "LiveEnabled";
	private static final String KEY_PART = "Part";
	private static final long serialVersionUID = -7900884820839574971L;
	private final Collection<Group> mGroups;
	private boolean mIsLiveEnabled;
	private boolean mIsFullTime;
    private String mPart;

	public Block(JSONObject obj, boolean parseChild) {
		super(obj);
		mGroups = new ConcurrentLinkedQueue<Group>();
		mIsLiveEnabled = obj.optBoolean(KEY_LIVE_ENABLED);
		mPart = obj.optString(KEY_PART, "");
		// Full-time status comes only from the Part string equalling "FULLTIME"; any other part,
		// or a missing one, leaves it false.
		mIsFullTime = "FULLTIME".equals(mPart);
        if (parseChild) {
            JSONArray groupsArray = Ttl.getChildren(obj);
            if (groupsArray != null) {
                for (int i = 0; i < groupsArray.length(); ++i) {
                    Group group = new Group(groupsArray.optJSONObject(i), parseChild);
                    group.setParent(this);
                    mGroups.add(group);
                }
            }
        }
	}

	@Override
	public void updateWithJSON(JSONObject obj) {
		super.updateWithJSON(obj);
		mIsLiveEnabled = obj.optBoolean(KEY_LIVE_ENABLED, mIsLiveEnabled);
		mPart = obj.optString(KEY_PART, mPart);
		// Keys absent from the delta keep their previous values, and the full-time flag is
		// recomputed only when Part itself arrives.
		mIsFullTime = obj.has(KEY_PART) ? "FULLTIME".equals(mPart) : mIsFullTime;
		JSONObject child = getChild(obj);
		if (child != null) {
			// Deletions are applied before the created groups are appended and parented to this
			// block.
			if (child.has("deleted"))
				deleteChildren(getDeleted(child));
			if (child.has("created")) {
				final JSONArray createdChild = child.optJSONArray("created");
				final int createdCount = createdChild.length();
				for (int j = 0; j < createdCount; ++j) {
					Group group = new Group(createdChild.optJSONObject(j), true);
					group.setParent(this);
					mGroups.add(group);
				}
			}
		}
	}

	public Collection<Group> getChildren() {
		return mGroups;
	}

	public List<Group> getSortedChildren() {
        // Sorts a copy, so the shared queue keeps its insertion order.
        List<Group> groups = new ArrayList<>(mGroups);
		Collections.sort(groups);
		return groups;
	}

	public String getPart() {
		return mPart;
	}

	@Override
	public boolean isLiveEnabled() {
		return mIsLiveEnabled;
	}

	public void setIsLiveEnabled(boolean isLiveEnabled) {
		mIsLiveEnabled = isLiveEnabled;
	}

	public boolean isFullTime() {
		return mIsFullTime;
	}

	/**
	 * True only when the block is not full-time, has an empty part and holds exactly one group,
	 * and that group is of the win type.
	 */
	public boolean isSpecialCase() {
		return !mIsFullTime && mGroups != null && mGroups.size() == 1 && TextUtils.isEmpty(mPart) && getSortedChildren().get(0).isWin();
	}

	public Group getSpecialGroup() {
		return mGroups != null && mGroups.size() == 1 ? getSortedChildren().get(0) : null;
	}

	@Override
	public void updateChildren(Collection<? extends Ttl> children, boolean isUpdateOnly) {
		if (children == null)
			return;
		// The source block is taken from the parent of the first incoming group; an empty
		// collection gives null here.
		Block block = (children.isEmpty()) ? null : (Block) ((Ttl) children.toArray()[0]).getParent();
		// Groups missing from the incoming set are dropped when the source block's getFSub() is 0
		// or when the merge is not update-only; in any other case local groups absent from the set
		// stay.
		if (block != null && block.getFSub() == 0 || !isUpdateOnly) {
			mGroups.retainAll(children);
		}
		for (Ttl tBlock : children) {
			Group group = (Group) tBlock;
			if (mGroups.contains(group)) {
				// Matching groups are merged only when the incoming copy carries outcomes, while
				// unknown groups are appended as they are.
				if (group.hasChildren()) {
					for (Group g : mGroups) {
						if (group.equals(g)) {
							g.updateWithGroup(group);
							break;
						}
					}
				}
			} else {
				mGroups.add(group);
			}
		}
	}

	@Override
	public void deleteChild() {
		mGroups.clear();
	}

	public void updateWithBlock(Block block, boolean isUpdateOnly) {
		mIsLiveEnabled = block.mIsLiveEnabled;
		mIsFullTime = block.mIsFullTime;
		mPart = block.mPart;
		mFSub = block.mFSub;
		updateChildren(block.getChildren(), isUpdateOnly);
	}
}
