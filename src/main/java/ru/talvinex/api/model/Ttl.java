/*
 * Abstract base for tree nodes built from JSON. Each node carries an id, a string nid used for
 * equality and hashing, a title, a position and a parent link, and subclasses supply their
 * children by overriding getChildren and the empty hooks. Nodes are read once through the JSON
 * constructor and later patched with updateWithJSON; deleted entries are collected with getDeleted
 * and pruned with deleteChildren. Lookups walk the tree: getItemByNid searches downward depth
 * first, getParent(Class) climbs upward, and isLiveEnabled combines the parent chain with Block
 * children.
 */
package ru.talvinex.api.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Topic;

public abstract class Ttl implements Comparable<Ttl>, Serializable {

    public static final String KEY_NID = "nid";
    public static final String KEY_TTL = "ttl";
    /**
     * Shared sentinel for an absent parent or id; DEFAULT_POSITION also holds -1, and the two are
     * used interchangeably below.
     */
    public static final long DEFAULT_PARENT_ID = -1;
    protected static final String KEY_ID = "Id";
    protected static final String KEY_EXT_ID = "ExtId";
    protected static final String KEY_TOPIC_ID = "TopicId";
    protected static final String KEY_PARENT_ID = "ParentId";
    protected static final String KEY_TITLE = "Title";
    protected static final String KEY_NAME = "Name";
    protected static final String KEY_POSITION = "Position";
    /**
     * The same key holds either an array of children or a single child object, read by
     * getChildren(JSONObject) and getChild respectively.
     */
    protected static final String KEY_CHILDREN = "nsub";
    protected static final String KEY_DELETED = "deleted";
    protected static final String KEY_CHILDREN_COUNT = "fsub";
    protected static final String TTL_SCORE = "Score";
    protected static final String TTL_BLOCK = "Block";

    protected static final long DEFAULT_POSITION = -1;
    private static final long serialVersionUID = 2091615604260112792L;
    protected final long mId;
    protected final int mExtId;
    protected String mName;
    protected String mTitle;
    /**
     * Must stay non-null because equals and hashCode call methods on it directly; optString
     * without a default also never yields null.
     */
    protected String mNid = "-1";
    protected long mPosition = DEFAULT_POSITION;
    protected long mParentId = DEFAULT_PARENT_ID;
    protected Ttl mParent;
    protected int mFSub = 0;
    protected boolean mIsLive = true;

    /**
     * Builds a label-only node with no JSON behind it: id and external id are both -1, and the nid
     * keeps its field default.
     */
    public Ttl(String aTitle) {
        mTitle = aTitle;
        mId = DEFAULT_PARENT_ID;
        mExtId = (int) DEFAULT_POSITION;
    }

    public Ttl(JSONObject obj) {
        mTitle = obj.optString(KEY_TITLE, null);
        mId = obj.optLong(KEY_ID);
        mNid = obj.optString(KEY_NID);
        mExtId = obj.optInt(KEY_EXT_ID, (int) DEFAULT_POSITION);
        // Parent id comes from ParentId when present, else from TopicId, else falls back to -1.
        if (obj.has(KEY_PARENT_ID)) {
            mParentId = obj.optLong(KEY_PARENT_ID);
        } else if (obj.has(KEY_TOPIC_ID)) {
            mParentId = obj.optLong(KEY_TOPIC_ID);
        } else {
            mParentId = DEFAULT_POSITION;
        }
        mPosition = obj.optLong(KEY_POSITION, DEFAULT_POSITION);
        mName = obj.optString(KEY_NAME);
        mFSub = obj.optInt(KEY_CHILDREN_COUNT, 0);
    }

    public void updateWithJSON(JSONObject obj) {
        // Only title, position and children count are patched; each keeps its previous value when
        // its key is missing from obj.
        mTitle = obj.optString(KEY_TITLE, mTitle);
        mPosition = obj.optLong(KEY_POSITION, mPosition);
        mFSub = obj.optInt(KEY_CHILDREN_COUNT, mFSub);
    }

    @Override
    public int compareTo(@NonNull Ttl aTtl) {
        // Positioned nodes (not -1) sort ascending and before unpositioned ones; two unpositioned
        // nodes sort by title, with a non-empty title before an empty one. Example: positions 3 vs
        // 7 gives -1, -1 vs 5 gives 1, and both -1 with titles B and A gives a positive result.
        int result = -1;
        if (mPosition == -1 && aTtl.mPosition == -1 && !TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(aTtl.mTitle)) {
            result = mTitle.compareTo(aTtl.mTitle);
        } else if (mPosition == -1 && aTtl.mPosition == -1) {
            result = TextUtils.isEmpty(mTitle) ? (TextUtils.isEmpty(aTtl.mTitle) ? 0 : 1) : -1;
        } else if (mPosition == -1) {
            result = 1;
        } else if (aTtl.mPosition == -1) {
            result = -1;
        } else if (mPosition < aTtl.mPosition) {
            result = -1;
        } else {
            result = mPosition == aTtl.mPosition ? 0 : 1;
        }
        return result;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Ttl ttl = (Ttl) o;

        // Identity rests on nid and exact runtime class alone, so two nodes of one class with the
        // same nid are equal whatever their other fields hold.
        return mNid.equals(ttl.mNid);

    }

    @Override
    public int hashCode() {
        int result = 0;
        // Hashes nid only, which keeps hashCode consistent with equals.
        result = 31 * result + mNid.hashCode();
        return result;
    }

    public int getFSub() {
        return mFSub;
    }

    public void setFSub(int FSub) {
        mFSub = FSub;
    }

    public Ttl getParent() {
        return mParent;
    }

    public void setParent(Ttl aParent) {
        mParent = aParent;
    }


    @SuppressWarnings("unchecked")
    public <T extends Ttl> T getParent(Class<T> aClass) {
        // Returns the first node, starting with this one and climbing the parent chain, whose
        // runtime class is exactly aClass; subclasses of aClass do not match, and null comes back
        // when the chain ends first.
        return getClass() != aClass ? mParent != null ? mParent.getParent(aClass) : null : (T) this;
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getId() {
        return mId;
    }

    public String getNid() {
        return mNid;
    }

    public int getExtId() {
        return mExtId;
    }

    public long getPosition() {
        return mPosition;
    }

    public long getPriority() {
        return -1;
    }

    public void setParentId(long aParentId) {
        mParentId = aParentId;
    }

    public long getParentId() {
        return mParentId;
    }

    public boolean isLiveEnabled() {
        // A node without a parent is never live-enabled; under a Topic parent the start value
        // follows the parent's own answer, under any other parent it starts true.
        boolean result = mParent != null;
        if (mParent != null && mParent.getClass() == Topic.class) {
            result = mParent.isLiveEnabled();
        }
        if (result) {
            int count = 0;
            boolean hasLive = false;
            if (hasChildren()) {
                for (Ttl ttl : getChildren()) {
                    if (ttl instanceof Block) {
                        hasLive = hasLive || ttl.isLiveEnabled();
                        count++;
                    }
                }
            }
            // With Block children at least one must be live-enabled; with none the node stays
            // enabled. Example: Blocks returning false then true give count 2 and hasLive true, so
            // true. Once hasLive is true the || skips further isLiveEnabled calls, though count
            // still grows.
            result = count == 0 || hasLive;
        }
        return result;
    }

    public boolean hasChildren() {
        return getChildren() != null && !getChildren().isEmpty();
    }

    public int getChildrenCount() {
        return getChildren() != null ? getChildren().size() : 0;
    }

    /**
     * No-op in the base class, as is updateChildren below.
     */
    public void setChildrenWithId(Map<Long, List<Ttl>> aSubMap) {

    }

    public void updateChildren(Collection<? extends Ttl> aChildren, boolean aIsLive) {

    }

    /**
     * The base has no children, so hasChildren and getChildrenCount report none and findItem stops
     * at this node unless a subclass overrides this.
     */
    public Collection<? extends Ttl> getChildren() {
        return null;
    }

    public List<? extends Ttl> getSortedChildren() {
        return null;
    }

    public Ttl getItemByNid(String aNid) {
        return findItem(this, aNid);
    }

    protected static JSONArray getChildren(JSONObject obj) {
        return obj != null ? obj.optJSONArray(KEY_CHILDREN) : null;
    }

    protected JSONObject getChild(JSONObject obj) {
        return obj != null ? obj.optJSONObject(KEY_CHILDREN) : null;
    }

    /**
     * Returns null when the deleted key is absent but an empty list when the array is present and
     * empty, so callers must tell the two apart.
     */
    protected List<String> getDeleted(JSONObject obj) {
        final JSONArray array = obj.optJSONArray(KEY_DELETED);
        List<String> deleted = null;
        if (array != null) {
            deleted = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                deleted.add(array.optString(i));
            }
        }
        return deleted;
    }

    protected void deleteChildren(List<String> deleted) {
        // Requires getChildren to be non-null with an iterator that supports remove, and deleted
        // to be non-null.
        final Iterator<? extends Ttl> iterator = getChildren().iterator();
        while (iterator.hasNext()) {
            final Ttl item = iterator.next();
            if (deleted.indexOf(item.mNid) != -1) {
                // Detaches the removed child so upward walks from it no longer reach this node.
                item.mParent = null;
                iterator.remove();
            }
        }
    }

    public void deleteChild() {

    }

    /**
     * Pre-order depth-first search: a node is checked before its children and the first match is
     * returned. A null aNid never matches because equals is called on the stored nid.
     */
    private Ttl findItem(Ttl item, String aNid) {
        if (item != null) {
            if (item.getNid().equals(aNid)) {
                return item;
            } else if (item.getChildren() != null && !item.getChildren().isEmpty()) {
                for (Ttl iItem : item.getChildren()) {
                    Ttl tempItem = findItem(iItem, aNid);
                    if (tempItem != null) {
                        return tempItem;
                    }
                }
            }
        }
        return null;
    }
}
