/*
 * Singleton that maps team names to crest image URLs and loads crests into ImageViews through a
 * disk-backed image loader. init restores the saved name-to-URL map on a single background
 * executor. requestAbsenceEmblems runs at most once per interval: it walks the supported event
 * types, gathers events whose team crests are unknown, asks the statistics service for their team
 * ids and stores the URLs it builds from them. New mappings are written to a file on a separate
 * thread and reported through LSAbsenceEmblemsListener. Until a team has a mapping,
 * loadImageForTeam does nothing for it.
 */
package ru.talvinex.srstatistic;

import ag.sportradar.android.internal.sdk.common.SRConfigManager;

import android.content.Context;
import android.util.SparseArray;
import android.widget.ImageView;

import com.devpocket.dpanda.cache.DPDiskImageCache;
import com.devpocket.dpanda.net.DPImageLoader;
import com.devpocket.dpanda.net.DPRequestQueueFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.utils.Pair;

public final class LSEmblemCache {
	private static final String TAG = LSEmblemCache.class.getSimpleName();
	private static final Object sLocker = new Object();
	private static volatile LSEmblemCache INSTANCE = null;
	/**
	 * Minimum gap, in milliseconds, between accepted absence-emblem requests.
	 */
	private static final long INTERVAL = 30000;
	private static final String FILE_NAME = "ls_emblem_images";
	/**
	 * Time of the last accepted request; calls made within the interval after it are dropped
	 * without any callback.
	 */
	private long mLastAbsenceUpdate;
	private final ExecutorService mExecutor;
	private final DPImageLoader mImageLoader;
	/**
	 * Concurrent because it is written from the executor and from the statistics callback, and
	 * read by the load methods.
	 */
	private final Map<String, String> mTeamUrlMap;
	/**
	 * Event ids sent in the previous round; read and changed only inside the executor task.
	 */
	private final List<Integer> mAlreadyRequested;

	public interface LSAbsenceEmblemsListener {
		void onEmblemRequested(boolean aResult);
	}

	private LSEmblemCache(Context aCtx) {
		// A single worker thread runs the init and request tasks in the order they are submitted.
		mExecutor = Executors.newSingleThreadExecutor();
		mImageLoader = new DPImageLoader(DPRequestQueueFactory.newRequestQueue(aCtx),
				new DPDiskImageCache(aCtx, TAG + "image", 102809600));
		mTeamUrlMap = new ConcurrentHashMap<>();
		mAlreadyRequested = new ArrayList<>();
	}

	public static LSEmblemCache getInstance() {
		// Double-checked locking; the volatile field lets other threads see the instance only once
		// it is fully built.
		if (INSTANCE == null) {
			synchronized (sLocker) {
				if (INSTANCE == null) {
					INSTANCE = new LSEmblemCache(LSApplication.getInstance());
				}
			}
		}
		return INSTANCE;
	}

	public void init() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// A null or empty result leaves the map unchanged.
				Map<String, String> map = (Map<String, String>) LSAppHelper.loadFromFile(FILE_NAME);
				if (map != null && !map.isEmpty()) {
					mTeamUrlMap.putAll(map);
				}
			}
		});
	}

	public void loadImageForTeam(String aTeamName, boolean aLarge, ImageView aImageView) {
		String key = getKey(aTeamName, aLarge);
		// With no stored URL, no request is made and the ImageView keeps what it already shows.
		if (mTeamUrlMap.containsKey(key)) {
			mImageLoader.get(mTeamUrlMap.get(key),
					DPImageLoader.getImageListener(aImageView, 0, 0));
		}
	}

	public void loadImageForUrl(int aUid, boolean aLarge, ImageView aImageView) {
		String key = getUrl(aUid, aLarge);
		mImageLoader.get(key, DPImageLoader.getImageListener(aImageView, 0, 0));
	}

	public void loadImageForUrl(String aCountry, boolean aLarge, ImageView aImageView) {
		String key = getUrl(aCountry, aLarge);
		mImageLoader.get(key, DPImageLoader.getImageListener(aImageView, 0, 0));
	}

	public boolean containsImage(String aTeamName, boolean aLarge) {
		return mTeamUrlMap.containsKey(getKey(aTeamName, aLarge));
	}

	public void requestAbsenceEmblems(final Iterable<Type> aTypes, final LSSRStatistics aStatistics,
									  final boolean aLarge, final LSAbsenceEmblemsListener aCallback) {
		if (System.currentTimeMillis() - mLastAbsenceUpdate > INTERVAL) {
			mLastAbsenceUpdate = System.currentTimeMillis();
			mExecutor.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					final SparseArray<Event> items = new SparseArray<>();
					for (Type type : aTypes) {
						if (!aStatistics.isSupportedType(type.getId())) {
							continue;
						}
						for (Topic topic : type.getChildren()) {
							Collection<Event> events = topic.getChildren();
							if (events == null || events.isEmpty()) {
								continue;
							}
							for (Event item : events) {
								// An event is kept once per external id if either team lacks a
								// crest of the requested size; events with id 0 are skipped.
								if (items.indexOfKey(item.getExtId()) < 0 && !containsImage(item.getTeam1(), aLarge) &&
										item.getExtId() != 0) {
									items.put(item.getExtId(), item);
								}
								if (items.indexOfKey(item.getExtId()) < 0 && !containsImage(item.getTeam2(), aLarge) &&
										item.getExtId() != 0) {
									items.put(item.getExtId(), item);
								}
							}
						}
					}
					if (items.size() > 0) {
						int[] ids = new int[items.size()];
						int i;
						int count = 0;
						for (i = 0; i < items.size(); ++i) {
							// Example: if the last round held ids 5 and 7 and this round holds 7
							// and 9, only 9 is sent and the list becomes 7 and 9; an id that drops
							// out for a round is sent again when it comes back.
							if (!mAlreadyRequested.contains(items.keyAt(i))) {
								ids[count++] = items.keyAt(i);
							}
						}
						// Trims the unused tail left by skipped ids.
						ids = Arrays.copyOf(ids, count);
						mAlreadyRequested.clear();
						for (i = 0; i < items.size(); ++i) {
							mAlreadyRequested.add(items.keyAt(i));
						}
						if (ids.length > 0) {
							LSApplication.getInstance().getAppComponent().getStatistics()
									.requestTeamForMatches(ids, new LSSRStatistics.LSSRTeamForMatchesListener() {
										@Override
										public void onSuccessMatch(SparseArray<Pair<String, String>> aTeamIds) {
											boolean put = false;
											for (int i = 0; i < aTeamIds.size(); i++) {
												int eventExtId = aTeamIds.keyAt(i);
												Event event = items.get(eventExtId);
												Pair<String, String> teams = aTeamIds.get(eventExtId);
												// Returned entries are matched back to events by
												// external id, and both teams of a match get URLs
												// built from the returned ids.
												if (event != null && teams != null) {
													put = true;
													mTeamUrlMap.put(getKey(event.getTeam1(), aLarge),
															getUrl(teams.getFirst(), aLarge));
													mTeamUrlMap.put(getKey(event.getTeam2(), aLarge),
															getUrl(teams.getSecond(), aLarge));
												}
											}
											if (put) {
												// The file is written from a copy taken at this
												// point, so later changes to the map do not affect
												// this save.
												new Thread(new Runnable() {
													@Override
													public void run() {
														LSAppHelper.saveToFile(FILE_NAME,
																new HashMap<>(mTeamUrlMap));
													}
												}).start();
												// The listener is called only when at least one
												// mapping was added.
												if (aCallback != null) {
													aCallback.onEmblemRequested(true);
												}
											}
										}
									});
						}
					}
					return true;
				}
			});
		}
	}

	private static String getUrl(int aUid, boolean aLarge) {
		// For example, uid 42 with aLarge true gives the crest base URL followed by /big/42.png.
		return SRConfigManager.getInstance().getCrestBaseUrl() +
				"/" + (aLarge ? "big" : "medium") + "/" + aUid + ".png";
	}

	private static String getUrl(String aCountry, boolean aLarge) {
		return SRConfigManager.getInstance().getCrestBaseUrl() +
				"/" + (aLarge ? "big" : "medium") + "/" + aCountry + ".png";
	}

	private static String getKey(String aTeamName, boolean aLarge) {
		// Size is part of the key, so "TeamA_true" and "TeamA_false" are separate entries.
		return aTeamName + "_" + Boolean.toString(aLarge);
	}
}
