/*
 * Holds one score entry for an event: each team's score, the match part, the display order, the
 * show type, a live flag and a display priority, all read from JSON. The constructor fills missing
 * keys with defaults, and updateWithJSON keeps the current value for any key the update omits.
 */
package ru.talvinex.api.model.line;

import org.json.JSONObject;

import ru.talvinex.api.model.Ttl;

/**
 * Объект, в котором отображается счет события
 *
 */

public class Score extends Ttl {
	public static final String	CLASS_TTL_NAME	= "Score";

	private static final long	serialVersionUID	= 4311426972670247224L;
	private final String		KEY_SCORE_TEAM2		= "ScoreTeam2";
	private final String		KEY_SCORE_TEAM1		= "ScoreTeam1";
	private final String		KEY_SCORE_PART		= "Part";
	private final String		KEY_SHOW_ORDER		= "shwOrder";
	private final String		KEY_SHOW_TYPE		= "shwType";
	private final String 		KEY_SHOW_PRIORITY 	= "showPriority";
	private final String		KEY_TYPE			= "Type";
	private final String		VAL_SCORE_OVER		= "OVERALLTIME";
	private final String		VAL_SCORE_FULL		= "FULLTIME";

	private String				mScoreTeam1;
	private String				mScoreTeam2;
	private String				mPart;
	private long				mShowType			= 1;
	private boolean				mIsLive;
	private int					mPriority;

	public Score(final JSONObject obj) {
		super(obj);
		mScoreTeam1 = obj.optString(KEY_SCORE_TEAM1);
		mScoreTeam2 = obj.optString(KEY_SCORE_TEAM2);
		// The display order goes into the inherited mPosition, set to -1 when "shwOrder" is
		// missing.
		mPosition = obj.optLong(KEY_SHOW_ORDER, -1);

		mPart = obj.optString(KEY_SCORE_PART);
		// Falls back to the field initializer's 1 when "shwType" is absent.
		mShowType = obj.optLong(KEY_SHOW_TYPE, mShowType);
		// Live only when "Type" is exactly "live"; a missing or different value means false.
		mIsLive = obj.optString(KEY_TYPE, "").equals("live");
		// optInt gives 0 when no priority is sent.
		mPriority = obj.optInt(KEY_SHOW_PRIORITY);
	}

	@Override
	public void updateWithJSON(JSONObject obj) {
		super.updateWithJSON(obj);

		mScoreTeam1 = obj.optString(KEY_SCORE_TEAM1, mScoreTeam1);
		mScoreTeam2 = obj.optString(KEY_SCORE_TEAM2, mScoreTeam2);
		mPosition = obj.optLong(KEY_SHOW_ORDER, mPosition);
		mPart = obj.optString(KEY_SCORE_PART, mPart);
		mShowType = obj.optLong(KEY_SHOW_TYPE, mShowType);
		// The has check makes a missing key keep the flag, while a present key other than "live"
		// clears it.
		mIsLive = obj.has(KEY_TYPE) ? obj.optString(KEY_TYPE, "").equals("live") : mIsLive;
		mPriority = obj.optInt(KEY_SHOW_PRIORITY, mPriority);
	}

	public String getScoreTeam1() {
		return mScoreTeam1;
	}

	public String getScoreTeam2() {
		return mScoreTeam2;
	}

	public boolean isOverallTime() {
		return VAL_SCORE_OVER.equals(mPart);
	}

	public boolean isFulltime() {
		return VAL_SCORE_FULL.equals(mPart);
	}

	/**
	 * Получить тип отображения счета
	 */
	public long getShowType() {
		return mShowType;
	}

	/**
	 * Получить тип события
	 *
	 * @return
	 * 		true - если событие идет в лайве
	 * 		false - если событие находится в линии
	 */
	public boolean isLive() {
		return mIsLive;
	}

	@Override
	public long getPriority() {
		return mPriority;
	}

	public String getPart() {
		return mPart;
	}
}
