/*
 * Models one event with two team names, a status, timing fields and two kinds of children: blocks,
 * which hold groups, and scores. The constructor parses everything from JSON, updateWithJSON
 * applies a delta in which absent keys keep their old values, and updateChildren merges freshly
 * parsed children into the existing ones. Each path that adds scores ends with sortScores, so
 * getScores returns the filtered and reordered list rather than the raw input.
 */
package ru.talvinex.api.model.line;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvinex.api.model.Ttl;

public class Event extends Ttl {
	
	public static final String CLASS_TTL_NAME = "SEvent";
	/**
	 * Value stored in mServer when the JSON has no Server key.
	 */
	public static final int DEFAULT_SERVER = -1;
    private static final String KEY_TEAM1 = "Team1";
    private static final String KEY_TEAM2 = "Team2";
    private static final String KEY_STATUS = "Status";
    private static final String KEY_STATUS_TRANSLATED = "StatusTranslated";
    private static final String KEY_COMMENT = "Comment";
    private static final String KEY_PRIORITY = "Priority";
    private static final String KEY_MATCH_TIME = "Matchtime";
    private static final String KEY_FIN_BET_DATE = "FinBetDate";
    private static final String KEY_SERVER = "Server";
    private static final String KEY_SUB_TOPIC = "Subtopic";

    private static final String STATUS_NOT_STARTED = "not_started";
    private static final long serialVersionUID = -9002070219494200542L;
	/**
	 * One formatter shared by every instance for FinBetDate strings with millisecond precision,
	 * using the device's default locale.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * This list sets both which scores getBasketbollScores keeps and their order, with overall
     * time first and the first quarter last.
     */
    private static final List<String> BASKETBALL_SCORES = Arrays.asList("OVERALLTIME", "FULLTIME", "QUARTER_4", "QUARTER_3", "QUARTER_2", "QUARTER_1");

    private String mTeam1;
    private String mTeam2;
    private String mStatus;
    private String mStatusTranslated;
    private String mComment;
	private int mServer;
	private int mPriority;
    private String mSubTopic;
    private boolean mIsChildUpdated;
    private Date mFinBetDate;
    private String mMatchTime;
    private Collection<Block> mBlocks;
	private List<Score> mScores;

	private Event() {
		super("");
	}

	public Event(JSONObject obj, boolean parseChild) {
		super(obj);
		mTeam1 = obj.optString(KEY_TEAM1);
		mTeam2 = obj.optString(KEY_TEAM2);
		mStatus = obj.optString(KEY_STATUS);
		mStatusTranslated = obj.optString(KEY_STATUS_TRANSLATED);
		mComment = obj.optString(KEY_COMMENT);
		mServer = obj.optInt(KEY_SERVER, DEFAULT_SERVER);
		// Priority arrives as a string and is parsed strictly, so a non-numeric value throws
		// NumberFormatException; a missing key gives 0.
		mPriority = Integer.parseInt(obj.optString(KEY_PRIORITY, "0"));
        mSubTopic = obj.optString(KEY_SUB_TOPIC);

		if (obj.has(KEY_FIN_BET_DATE)) {
			// A date that fails to parse is only logged, leaving mFinBetDate null.
			try {
				mFinBetDate = FORMAT.parse(obj.optString(KEY_FIN_BET_DATE));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if (obj.has(KEY_MATCH_TIME))
			mMatchTime = ":" + obj.optString(KEY_MATCH_TIME);
		mBlocks = new ConcurrentLinkedQueue<>();
		mScores = new ArrayList<>();

        if (parseChild) {
            final JSONArray children = getChildren(obj);
            if (children != null) {
                for (int i = 0; i < children.length(); ++i) {
                    JSONObject jsonChild = children.optJSONObject(i);
                    if (jsonChild != null) {
                        // Children are dispatched on their "ttl" value, and entries that are
                        // neither blocks nor scores are skipped.
                        String ttl = jsonChild.optString("ttl");
                        if (Block.CLASS_TTL_NAME.equals(ttl)) {
                            Block block = new Block(children.optJSONObject(i), parseChild);
                            block.setParent(this);
                            mBlocks.add(block);
                        } else if ("Score".equals(ttl)) {
                            Score score = new Score(children.optJSONObject(i));
                            score.setParent(this);
                            mScores.add(score);
                        }
                    }
                }
                // Scores are filtered and reordered once, after all children are read.
                sortScores();
            }
        }
	}

    /**
     * Returns an event with only mNid set, built through the private constructor, so every other
     * field keeps its default, including null block and score collections.
     */
    public static Event fakeEvent(final String aWithNid) {
        Event event = new Event();
        event.mNid = aWithNid;
        return event;
    }

	@Override
	public void updateWithJSON(JSONObject obj) {
		super.updateWithJSON(obj);
		mTeam1 = obj.optString(KEY_TEAM1, mTeam1);
		mTeam2 = obj.optString(KEY_TEAM2, mTeam2);
		mStatus = obj.optString(KEY_STATUS, mStatus);
        mStatusTranslated = obj.optString(KEY_STATUS_TRANSLATED, mStatusTranslated);
		mComment = obj.optString(KEY_COMMENT, mComment);
		mServer = obj.optInt(KEY_SERVER, mServer);
        // Like the other fields, the sub-topic keeps its previous value when its key is absent.
        mSubTopic = obj.optString(KEY_SUB_TOPIC, mSubTopic);

		// A parse failure here is logged and the previous date is kept.
		if (obj.has(KEY_FIN_BET_DATE)) {
			try {
				mFinBetDate = FORMAT.parse(obj.optString(KEY_FIN_BET_DATE));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if (obj.has(KEY_MATCH_TIME))
			mMatchTime = ":" + obj.optString(KEY_MATCH_TIME);
		JSONObject child = getChild(obj);
		if (child != null) {
			if (child.has("deleted"))
				deleteChildren(getDeleted(child));
			if (child.has("created")) {
				final JSONArray createdChild = child.optJSONArray("created");
				final int createdCount = createdChild.length();
				for (int j = 0; j < createdCount; ++j) {
					JSONObject tempChild = createdChild.optJSONObject(j);
					if (Block.CLASS_TTL_NAME.equals(tempChild.optString("ttl"))) {
						Block block = new Block(tempChild, true);
						block.setParent(this);
						mBlocks.add(block);
					} else if ("Score".equals(tempChild.optString("ttl"))) {
						Score score = new Score(tempChild);
						score.setParent(this);
						mScores.add(score);
					}
				}
				sortScores();
			}
		}
	}

	/**
	 * Returns a new list with all blocks followed by all scores, so changing it does not touch the
	 * event.
	 */
	public List<? extends Ttl> getChildren() {
		List<Ttl> allChildren = new ArrayList<>();
		if (!mBlocks.isEmpty())
			allChildren.addAll(mBlocks);
		if (!mScores.isEmpty())
			allChildren.addAll(mScores);
		return allChildren;
	}

	@Override
	public int compareTo(@NonNull Ttl ttl) {
		// An event with priority 0, or a comparison with a non-Event, ranks equal. Equal
		// priorities order by FinBetDate when both dates exist, falling back to team1 when either
		// date is missing or the dates tie. Otherwise priority 1 sorts first and two other
		// differing priorities tie: 1 vs 3 gives -1, 3 vs 1 gives 1, 2 vs 3 gives 0.
		if (mPriority != 0 && ttl instanceof Event) {
            Event event = ((Event) ttl);
            if (event.mPriority == mPriority) {
                int result = (mFinBetDate != null && event.mFinBetDate != null) ? mFinBetDate.compareTo(event.mFinBetDate) : 0;
                return result != 0 ? result : getTeam1().compareTo(event.getTeam1());
            } else if (mPriority == 1) {
				return -1;
			} else if (event.mPriority == 1) {
				return 1;
			}
		}
		return 0;
	}

    public String getTeam1() {
        return mTeam1;
    }

    public String getComment() {
        // An empty comment and the literal text "null" in any case both come back as "".
        if (TextUtils.isEmpty(mComment) || "null".equalsIgnoreCase(mComment))
            return "";
        return mComment;
    }

    public String getStatusTranslated() {
        return mStatusTranslated;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getTeam2() {
        return mTeam2;
    }

	public Collection<Block> getBlocks() {
		return mBlocks;
	}

	public long getPriority() {
		return mPriority;
	}

	public List<Block> getSortedBlocks() {
        List<Block> blocks = new ArrayList<>(mBlocks);
		Collections.sort(blocks);
		return blocks;
	}

	public boolean hasSpecialBlock() {
		if (mBlocks != null) {
            for (final Block b : mBlocks) {
                if (b.isSpecialCase()) {
                    return true;
                }
            }
        }
        return false;
	}

	public boolean hasSingleTeam() {
		// True when either team name is null or empty.
		return TextUtils.isEmpty(mTeam1) || TextUtils.isEmpty(mTeam2);
	}

	public List<Score> getScores() {
		return mScores;
	}

	public String getTitle() {
		return String.format("%s - %s", mTeam1, mTeam2);
	}

	public Date getFinBetDate() {
		return mFinBetDate;
	}

	public boolean isLive() {
		// Any non-empty status other than "not_started" counts as live.
		return !TextUtils.isEmpty(mStatus) && !STATUS_NOT_STARTED.equals(mStatus);
	}

	public String getMatchTime() {
		return mMatchTime;
	}

	public int getServer() {
		return mServer;
	}

	public boolean isChildUpdated() {
		return mIsChildUpdated;
	}

	public Score getFullTimeScore() {
		// Returns the first full-time or overall-time score in the processed list; sortScores puts
		// one of these at index 0 when it finds one with show type 0.
		if (!mScores.isEmpty()) {
			for (final Score score : mScores)
				if (score.isFulltime() || score.isOverallTime())
					return score;
		}
		return null;
	}

    public String getSubTopic() {
        return mSubTopic;
    }

    @Override
	public void updateChildren(Collection<? extends Ttl> children, boolean isUpdateOnly) {
		// The first child decides whether blocks or scores are merged, so the collection must be
		// non-empty and hold only one kind.
		Ttl item = (Ttl) children.toArray()[0];
		if (item instanceof Block) {
			Event event = (Event) item.getParent();
			// Same retain rule as Block.updateChildren: blocks absent from the incoming set are
			// dropped when the source event's getFSub() is 0 or the merge is not update-only.
			if (event != null && event.getFSub() == 0 || !isUpdateOnly) {
				mBlocks.retainAll(children);
			}
			for (Ttl tBlock : children) {
				Block block = (Block) tBlock;
				if (mBlocks.contains(block)) {
					for (Block b : mBlocks) {
						if (block.equals(b)) {
                            // An incoming block with groups is merged in, while one without groups
                            // and with getFSub() of 0 or less clears the local block's groups.
                            if (block.hasChildren()) {
                                b.updateWithBlock(block, isUpdateOnly);
                            } else if (block.getFSub() <= 0) {
                                b.deleteChild();
                            }
                        }
                    }
                } else {
                    mBlocks.add(block);
                }
            }
		} else if (item instanceof Score) {
            // Scores are replaced as a set: missing ones are dropped, new ones are appended, and
            // the list is re-sorted.
            mScores.retainAll(children);
            for (Ttl tBlock : children) {
                Score score = (Score) tBlock;
                if (!mScores.contains(score))
                    mScores.add(score);
            }
            sortScores();
        }
    }

	/**
	 * For each part in BASKETBALL_SCORES, the first score whose part matches ignoring case is
	 * taken, so the result holds at most six scores. For example, scores with parts quarter_1 and
	 * FULLTIME give [FULLTIME, quarter_1], ordered by their position in that list.
	 */
	public List<Score> getBasketbollScores() {
        List<Score> supportedScores = new ArrayList<>();
        for (String supported : BASKETBALL_SCORES)
            for (Score score: mScores)
                if (supported.equalsIgnoreCase(score.getPart())) {
                    supportedScores.add(score);
						break;
					}
		Collections.sort(supportedScores, new Comparator<Score>() {
			@Override
			public int compare(Score lhs, Score rhs) {
				// Upper-casing with the English locale lets the index lookup match the
				// case-insensitive filter above.
				int lhsPos = BASKETBALL_SCORES.indexOf(lhs.getPart().toUpperCase(Locale.ENGLISH));
				int rhsPos = BASKETBALL_SCORES.indexOf(rhs.getPart().toUpperCase(Locale.ENGLISH));
				return lhsPos == rhsPos ? 0 : lhsPos > rhsPos ? 1 : -1;
			}
		});
		return supportedScores;
	}

	/**
	 * Rebuilds mScores in place for display, so the list returned by getScores changes with it.
	 */
	private void sortScores() {
		Score overall = null, fulltime = null;
		Iterator<Score> iterator = mScores.iterator();
		while (iterator.hasNext()) {
			Score score = iterator.next();
			// Scores that are not live, or that have a negative show type, are removed. Among show
			// type 0, an overall-time or full-time score is pulled out for the head of the list,
			// and if several exist the last one seen wins.
			if (score.isLive() && score.getShowType() >= 0l) {
				if (score.getShowType() == 0l) {
					if (score.isOverallTime()) {
						overall = score;
						iterator.remove();
					} else if (score.isFulltime()) {
						fulltime = score;
						iterator.remove();
					}
				}
			} else iterator.remove();
		}
		// Ascending priority, so the trim below drops the lowest priority values.
		Collections.sort(mScores, new Comparator<Score>() {
			@Override
			public int compare(Score lScore, Score rScore) {
				return lScore.getPriority() == rScore.getPriority() ? 0 : lScore.getPriority() > rScore.getPriority() ? 1 : -1;
			}
		});
		// Keeps at most seven scores by removing from the front; for example, ten scores with
		// priorities 1 to 10 keep 4 to 10.
		if (mScores.size() > 7) {
			iterator = mScores.iterator();
			while (mScores.size() > 7) {
				iterator.next();
				iterator.remove();
			}
		}
		// Final order follows Score's natural ordering. The pulled-out overall score, or the
		// full-time one if no overall score exists, then goes to index 0, so the list holds up to
		// eight entries.
		Collections.sort(mScores);
		if (overall != null)
			mScores.add(0, overall);
		else if (fulltime != null)
			mScores.add(0, fulltime);
	}

}
