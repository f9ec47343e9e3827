/*
 * Builds a fixed lookup from sport type id to an ordered list of content tabs, with a video-only
 * list for ids not in the table. The constructor fills the table, and the class only reads it
 * after that.
 */
package ru.talvinex.srstatistic;

import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Content tabs available for each Sportradar sport type
 */
public final class LSSRContentType {
	/**
	 * Fallback list returned for any sport type id not in the table.
	 */
	private final List<LSSRContentInfo> mNoSupportSportType;
	private final LongSparseArray<List<LSSRContentInfo>> mSupportedSportType;

	public LSSRContentType() {
		mNoSupportSportType = new ArrayList<>();
		mSupportedSportType = new LongSparseArray<>();

		mNoSupportSportType.add(LSSRContentInfo.VideoContent);

		// The order of the additions is the tab order that callers receive.
		List<LSSRContentInfo> content33 = new ArrayList<>();
		content33.add(LSSRContentInfo.TranslationContent);
		content33.add(LSSRContentInfo.TeamLineUpContent);
		content33.add(LSSRContentInfo.StatisticsContent);
		content33.add(LSSRContentInfo.TeamTableContent);
		content33.add(LSSRContentInfo.VideoContent);
		mSupportedSportType.put(33L, content33);

		content33 = new ArrayList<>();
		content33.add(LSSRContentInfo.TranslationContent);
		content33.add(LSSRContentInfo.TeamLineUpContent);
		content33.add(LSSRContentInfo.StatisticsContent);
		content33.add(LSSRContentInfo.TeamTableContent);
		content33.add(LSSRContentInfo.VideoContent);
		mSupportedSportType.put(33L, content33);

		List<LSSRContentInfo> content34 = new ArrayList<>();
		content34.add(LSSRContentInfo.TranslationContent);
		content34.add(LSSRContentInfo.StatisticsContent);
		content34.add(LSSRContentInfo.TeamTableContent);
		content34.add(LSSRContentInfo.VideoContent);
		mSupportedSportType.put(34L, content34);

		List<LSSRContentInfo> content31 = new ArrayList<>();
		content31.add(LSSRContentInfo.TranslationContent);
		content31.add(LSSRContentInfo.StatisticsContent);
		content31.add(LSSRContentInfo.TeamTableContent);
		content31.add(LSSRContentInfo.VideoContent);
		mSupportedSportType.put(31L, content31);

		List<LSSRContentInfo> content25 = new ArrayList<>();
		content25.add(LSSRContentInfo.TranslationContent);
		content25.add(LSSRContentInfo.StatisticsContent);
		content25.add(LSSRContentInfo.TeamTableContent);
		content25.add(LSSRContentInfo.VideoContent);
		mSupportedSportType.put(25L, content25);

		// Type 128 is supported but offers only the video tab, the same as the fallback, and
		// isSupportedType still returns true for it.
		List<LSSRContentInfo> content128 = new ArrayList<>();
		content128.add(LSSRContentInfo.VideoContent);
		mSupportedSportType.put(128L, content128);
	}

	/**
	 * True only for 25, 31, 33, 34 and 128.
	 */
	public boolean isSupportedType(long aSportTypeId) {
		return mSupportedSportType.indexOfKey(aSportTypeId) >= 0;
	}

	public List<LSSRContentInfo> getTabsForType(long aSportTypeId) {
		// Returns the stored list itself rather than a copy, so a caller that changes it changes
		// later results for that id.
		return mSupportedSportType.indexOfKey(aSportTypeId) >= 0 ? mSupportedSportType.get(aSportTypeId) : mNoSupportSportType;
	}
}
