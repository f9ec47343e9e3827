/*
 * Holds the root of a tree in which a Line owns Types, a Type owns Topics and a Topic owns Events,
 * all built from JSON. Children are parsed at construction when parseChild is set, or attached
 * later by setChildrenWithId from a map keyed by parent id. updateWithJSON applies incremental
 * "deleted" and "created" lists, while updateChildren merges a freshly built tree into the
 * existing one. The mIsLive flag passes down to every Type and Topic and selects the live or line
 * priority tables when children are sorted.
 */
package ru.talvinex.api.model.line;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvinex.LSApplication;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.comparator.ConfigPriorityComparator;
import ru.talvinex.controller.configaration.GlobalConfiguration;

public class Line extends Ttl {
	public static final String	CLASS_TTL_NAME					= "Line";

	private static final long	serialVersionUID	= -8259437977797334384L;

	private static final String	TTL_DOC_ID						= "docid";
	private static final String	TTL_DVER						= "dver";

	private String				mDVer;
	/**
	 * A concurrent queue lets callers iterate the children while other code adds to them, without
	 * a ConcurrentModificationException.
	 */
	private Collection<Type>	mTypes	= new ConcurrentLinkedQueue<>();

	public Line(final JSONObject obj, final boolean parseChild, final boolean isLive) {
		super(obj);
		mIsLive = isLive;
		// Prefers "dver" and falls back to "docid"; optString yields an empty string when neither
		// key is present.
		mDVer = obj.has(TTL_DVER) ? obj.optString(TTL_DVER) : obj.optString(TTL_DOC_ID);
		if (parseChild) {
			final JSONArray typesArray = getChildren(obj);
			if (typesArray != null) {
				for (int i = 0; i < typesArray.length(); i++) {
					final Type type = new Type(typesArray.optJSONObject(i), parseChild, mIsLive);
					type.setParent(this);
					mTypes.add(type);
				}
			}
		}
	}

	@Override
	public void updateWithJSON(final JSONObject obj) {
		super.updateWithJSON(obj);
		// Unlike the constructor, the "docid" fallback defaults to the current mDVer, so an update
		// carrying neither key keeps the old version.
		mDVer = obj.has(TTL_DVER) ? obj.optString(TTL_DVER) : obj.optString(TTL_DOC_ID, mDVer);
		final JSONObject child = getChild(obj);
		if (child != null) {
			if (child.has("deleted")) {
				deleteChildren(getDeleted(child));
			}
			if (child.has("created")) {
				JSONArray createdChild = child.optJSONArray("created");
				for (int j = 0; j < createdChild.length(); j++) {
					// Created types are always parsed with their whole subtree and inherit this
					// line's live flag.
					final Type type = new Type(createdChild.optJSONObject(j), true, mIsLive);
					type.setParent(this);
					mTypes.add(type);
				}
			}
		}
	}

	public String getDVer() {
		return mDVer;
	}

	@Override
	public Collection<Type> getChildren() {
		return mTypes;
	}

	@Override
	public List<Type> getSortedChildren() {
		// Sorting a copy leaves the shared queue in insertion order; with no sport priority
		// configured, the copy is returned unsorted.
		final List<Type> types = new ArrayList<>(mTypes);
		final GlobalConfiguration conf = LSApplication.getInstance().getConfiguration();
		if (conf.getPrioritySport() != null) {
			SparseIntArray intArray;
			if (mIsLive) {
				intArray = conf.getPrioritySport().getLive();
			} else {
				intArray = conf.getPrioritySport().getLine();
			}
			Collections.sort(types, new ConfigPriorityComparator(intArray));
		}
		return types;
	}

	@Override
	public void setChildrenWithId(final Map<Long, List<Ttl>> items) {
		// The map goes from a parent id to its children; only Type entries are taken, and each
		// then pulls its own children from the same map, so one call builds the whole subtree.
		if (items.containsKey(mId)) {
			for (final Ttl item : items.get(mId)) {
				if (item instanceof Type) {
					final Type type = (Type) item;
					type.setParent(this);
					type.setChildrenWithId(items);
					mTypes.add(type);
				}
			}
		}
	}

	@Override
	public void updateChildren(final Collection<? extends Ttl> children, boolean isUpdateOnly) {
		// Drops existing types that have no equal in the incoming set, so the result mirrors the
		// new tree while keeping matched instances.
		mTypes.retainAll(children);
		for (final Ttl child : children) {
			final Type type = (Type) child;
			if (mTypes.contains(type)) {
				if (type.hasChildren()) {
					for (Type originType : mTypes) {
						if (type.equals(originType)) {
							// The count becomes the incoming FSub plus the sum of child counts
							// over the incoming type's topics; for example, FSub 3 with topics
							// reporting 2 and 4 gives 9.
							originType.setFSub(type.getFSub() + type.getAllChildrenCount());
							originType.updateChildren(type.getChildren(), isUpdateOnly);
							break;
						}
					}
				}
			} else {
				// An unmatched incoming type is added as is, and no parent is set on it here.
				mTypes.add(type);
			}
		}
	}
}
