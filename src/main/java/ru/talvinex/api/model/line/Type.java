/*
 * Models a sport type that owns a collection of Topics, with a numeric priority and fixed ids for
 * several sports. Topics are parsed eagerly or attached by parent id, and updated from "deleted"
 * and "created" lists or merged from a fresh tree. Sorting depends on the global configuration:
 * live types always use the live per-sport tournament priorities, while line types use either
 * their natural order or the line priorities, depending on a configuration switch.
 * getAllChildrenCount totals the children of every topic and feeds the FSub count kept by the
 * parent line.
 */
package ru.talvinex.api.model.line;

import android.support.annotation.NonNull;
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
import ru.talvinex.controller.configaration.PriorityTopic;

/**
 * Объект, в котором отображается тип спорта события.
 *
 */
public class Type extends Ttl {
	public static final String	CLASS_TTL_NAME						= "SType";

	public static final long	LINE_BASKETBALL_ID 					= 25;
	public static final long	LINE_FOOTBALL_ID 					= 33;
	public static final long	LINE_TENNIS_ID 						= 34;
	public static final long	LINE_ICE_HOCKEY_ID 					= 31;
	public static final long	LINE_VOLLEYBALL_ID					= 128;

	private static final long	serialVersionUID	= -7646562035360274589L;

	private static final String KEY_PRIORITY						= "SportLinePriority";

	private final Collection<Topic>	mTopics								= new ConcurrentLinkedQueue<>();
	private long mPriority;

	/**
	 * The title-only constructor leaves the priority at 0, the live flag false and the topic
	 * collection empty.
	 */
	public Type(final String aTitle) {
		super(aTitle);
	}

	public Type(final JSONObject obj, final boolean parseChild, final boolean isLive) {
		super(obj);
		// Parsed from a string defaulting to "0"; a non-numeric value throws
		// NumberFormatException.
		mPriority = Long.parseLong(obj.optString(KEY_PRIORITY, "0"));
		mIsLive = isLive;
		if (parseChild) {
			final JSONArray topicsArray = getChildren(obj);
			if (topicsArray != null) {
				for (int i = 0; i < topicsArray.length(); i++) {
					final Topic topic = new Topic(topicsArray.optJSONObject(i), parseChild, mIsLive);
					topic.setParent(this);
					mTopics.add(topic);
				}
			}
		}
	}

	@Override
	public int compareTo(@NonNull final Ttl ttl) {
		// Ascending by priority, then by title; equal priorities 7 and 7 fall back to comparing
		// titles.
		return mPriority != ttl.getPriority() ? (mPriority > ttl.getPriority() ? 1 : -1) : getTitle().compareTo(ttl.getTitle());
	}

	@Override
	public void updateWithJSON(final JSONObject obj) {
		super.updateWithJSON(obj);
		// A missing priority key resets the priority to 0 on every update.
		mPriority = Long.parseLong(obj.optString(KEY_PRIORITY, "0"));
		final JSONObject child = getChild(obj);
		if (child != null) {
			if (child.has("deleted")) {
				deleteChildren(getDeleted(child));
			}
			if (child.has("created")) {
				JSONArray createdChild = child.optJSONArray("created");
				for (int j = 0; j < createdChild.length(); j++) {
					final Topic topic = new Topic(createdChild.optJSONObject(j), true, mIsLive);
					topic.setParent(this);
					mTopics.add(topic);
				}
			}
		}
	}

	@Override
	public long getPriority() {
		return mPriority;
	}

	@Override
	public Collection<Topic> getChildren() {
		return mTopics;
	}

	@Override
	public List<Topic> getSortedChildren() {
		final List<Topic> topics = new ArrayList<>(mTopics);
		final GlobalConfiguration config = LSApplication.getInstance().getConfiguration();
		final PriorityTopic topicConfig = config.getPriorityTopic();

		// With no topic priority configured, the copy is returned in insertion order.
		if (topicConfig != null) {
			if (!mIsLive) {
				// When the switch is off, line topics use compareTo, that is priority and then
				// title.
				if (!config.getTopicStatusPriority()) {
					Collections.sort(topics);
				} else {
					// Сортировка по приоритету турниров
					SparseIntArray ids = topicConfig.getLine().get((int) mId, null);
					Collections.sort(topics, new ConfigPriorityComparator(ids));
				}
			} else { // Лайв
				// Сортировка по приоритету турниров
				SparseIntArray ids = topicConfig.getLive().get((int) mId, null);
				Collections.sort(topics, new ConfigPriorityComparator(ids));
			}
		}

		return topics;
	}

	@Override
	public void setChildrenWithId(final Map<Long, List<Ttl>> items) {
		if (items.containsKey(mId)) {
			for (final Ttl item : items.get(mId)) {
				if (item instanceof Topic) {
					final Topic topic = (Topic) item;
					topic.setParent(this);
					topic.setChildrenWithId(items);
					mTopics.add(topic);
				}
			}
		}
	}

	@Override
	public void updateChildren(Collection<? extends Ttl> children, boolean isUpdateOnly) {
		// Drops topics with no equal in the incoming set, keeping the instances that match.
		mTopics.retainAll(children);
		for (final Ttl child : children) {
			final Topic topic = (Topic) child;
			if (mTopics.contains(topic)) {
				// Recurses only when the incoming topic has children; unlike Line, no count is
				// refreshed here.
				if (topic.hasChildren()) {
					for (Topic cTopic : mTopics) {
						if (topic.equals(cTopic)) {
							cTopic.updateChildren(topic.getChildren(), isUpdateOnly);
							break;
						}
					}
				}
			} else {
				// An unmatched topic is added as the incoming object, and no parent is set on it
				// here.
				mTopics.add(topic);
			}
		}
	}

	/**
	 * @return Количество детей во всех турнирах текущего типа
	 */
	public int getAllChildrenCount() {
		// Sums each topic's child count; with no topics the result is 0, so two topics with 3 and
		// 5 children give 8.
		int count = 0;
		if (mTopics != null) {
			for (Topic mTopic : mTopics) {
				count += mTopic.getChildrenCount();
			}
		}

		return count;
	}
}
