/*
 * Models a tournament that owns a collection of Events, with a numeric priority and a URL. The
 * priority and title together give its natural order. Events are parsed eagerly or attached by
 * parent id, updated incrementally from "deleted" and "created" lists, and merged from a fresh
 * tree by updateChildren, which pushes blocks and scores into the matching existing events.
 * Sorting uses the events' natural order in live mode and LineEventComparator in line mode. A
 * separate constructor builds an empty placeholder topic marked as fake.
 */
package ru.talvinex.api.model.line;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.comparator.LineEventComparator;

public class Topic extends Ttl {
	public static final String	CLASS_TTL_NAME						= "Topic";

	private static final long	serialVersionUID	= -7586902708624932892L;

	private static final String KEY_PRIORITY						= "TopicLinePriority";
	private static final String KEY_URL 							= "url";
    private static final String KEY_SEASON 							= "url";

	private final Collection<Event>	mEvents								= new ConcurrentLinkedQueue<>();
	private long 					mPriority;
    private String 					mUrl,mSeason;
	private boolean 				mIsFake;

    public Topic(final JSONObject obj, final boolean parseChild, final boolean isLive) {
		super(obj);
		// The priority comes as a string and is parsed to a long, defaulting to "0"; a non-numeric
		// string throws NumberFormatException.
		mPriority = Long.parseLong(obj.optString(KEY_PRIORITY, "0"));
		// An explicit null fallback gives null rather than an empty string when the key is
		// missing.
		mUrl = obj.optString(KEY_URL, null);
        mSeason = obj.optString(KEY_SEASON, null);
		mIsLive = isLive;
		if (parseChild) {
			final JSONArray eventsArray = getChildren(obj);
			if (eventsArray != null) {
				for (int i = 0; i < eventsArray.length(); i++) {
					final Event event = new Event(eventsArray.optJSONObject(i), parseChild);
					event.setParent(this);
					mEvents.add(event);
				}
			}
		}
	}

	/**
	 * Фейковый Topic без данных
	 * @param bFake признак фейкового топика
	 */
	public Topic(final boolean bFake) {
		// Built from an empty JSON object, so the topic has no children and its priority stays 0.
		super(new JSONObject());
		mIsFake = bFake;
	}

	@Override
	public int compareTo(@NonNull final Ttl ttl) {
		// Ascending by priority, with ties broken by title; priority 5 against 10 returns -1, so
		// it sorts first.
		return mPriority != ttl.getPriority() ? (mPriority > ttl.getPriority() ? 1 : -1) : getTitle().compareTo(ttl.getTitle());
	}

	@Override
	public void updateWithJSON(final JSONObject obj) {
		super.updateWithJSON(obj);
		mUrl = obj.optString(KEY_URL, mUrl);
        mSeason = obj.optString(KEY_SEASON, null);
		// Unlike the URL, a missing priority key resets the priority to 0 instead of keeping the
		// old one.
		mPriority = Long.parseLong(obj.optString(KEY_PRIORITY, "0"));
		final JSONObject child = getChild(obj);
		if (child != null) {
			if (child.has("deleted")) {
				deleteChildren(getDeleted(child));
			}
			if (child.has("created")) {
				JSONArray createdChild = child.optJSONArray("created");
				for (int j = 0; j < createdChild.length(); j++) {
					final Event event = new Event(createdChild.optJSONObject(j), true);
					event.setParent(this);
					mEvents.add(event);
				}
			}
		}
	}

	@Override
	public long getPriority() {
		return mPriority;
	}

	public String getUrl() {
		return mUrl;
	}

	@Override
	public Collection<Event> getChildren() {
		return mEvents;
	}

	@Override
	public List<Event> getSortedChildren() {
		final List<Event> events = new ArrayList<>(mEvents);
		if (mIsLive) {
			Collections.sort(events);
		} else {
			Collections.sort(events, new LineEventComparator());
		}

		return events;
	}

	@Override
	public void setChildrenWithId(final Map<Long, List<Ttl>> items) {
		if (items.containsKey(mId)) {
			for (final Ttl item : items.get(mId)) {
				if (item instanceof Event) {
					final Event event = (Event) item;
					event.setParent(this);
					event.setChildrenWithId(items);
					mEvents.add(event);
				}
			}
		}
	}

	@Override
	public void updateChildren(Collection<? extends Ttl> children, boolean isUpdateOnly) {
		// drop events that are not present in the new children
		mEvents.retainAll(children);

		for (final Ttl child : children) {
			final Event event = (Event) child;
			// A matched event keeps its existing instance and only receives the incoming blocks
			// and scores, each pushed separately and only when non-empty.
			if (mEvents.contains(event)) {
				for (Event originEvent : mEvents) {
					if (event.equals(originEvent)) {
						if (event.getBlocks() != null && !event.getBlocks().isEmpty()) {
							originEvent.updateChildren(event.getBlocks(), isUpdateOnly);
						}
						if (event.getScores() != null && !event.getScores().isEmpty()) {
							originEvent.updateChildren(event.getScores(), isUpdateOnly);
						}
						break;
					}
				}
			} else {
				// A new event is added as the incoming object, without setting its parent.
				mEvents.add(event);
			}
		}
	}

	public boolean isFake() {
		return this.mIsFake;
	}

	public boolean isBroadcasting() {
		// True when the earliest event in sorted order closes betting less than 5000 ms from now
		// or has already closed; a close 3 s ahead gives true and one 10 s ahead gives false.
		return hasChildren() && getSortedChildren().get(0).getFinBetDate().getTime() - System.currentTimeMillis() < 5000;
	}
}
