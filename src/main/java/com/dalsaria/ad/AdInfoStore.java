/*
 * Stores ad records in a local database opened through AdDb, with one row per adId. The database
 * handle is a static field, so the static helpers depend on init or getInstance having run once.
 * saveOrUpdate inserts or updates by adId. getSavedAd and getDownloadedAd each pick the newest
 * flagged ad whose open and close times cover the current moment.
 */
package com.dalsaria.ad;

import android.content.Context;
import android.text.TextUtils;

import com.dalsaria.ad.core.AdDb;
import com.dalsaria.ad.entity.AdInfoEntity;

import java.util.List;

public class AdInfoStore {

	private static Context context;
	/**
	 * Every static helper uses the handle from the most recent constructor call; calling one
	 * before init or getInstance finds it null.
	 */
	private static AdDb database;
	private static AdInfoStore instance;

	private AdInfoStore(Context context) {

		// Uses the same database file name that AdConfig holds privately, at schema version 1.
		database = AdDb.create(context, "DBadblib.db", false, 1,
				new AdDbCallback(this));
	}


    /**
     * Builds the store only when none exists; once it does, the context passed here is ignored.
     */
    public static AdInfoStore getInstance(Context context){
		if (instance == null){
			synchronized (AdInfoStore.class){
				if (instance == null){
					instance = new AdInfoStore(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Both bounds are inclusive: with start 1000 and end 2000, a current time of exactly 2000
	 * still counts.
	 */
	private static boolean isWithinPeriod(long startdate, long enddate) {
		long now = System.currentTimeMillis();
		return now >= startdate && now <= enddate;
	}

	/** Whether the ad's period holds now; an ad whose dates do not parse is not shown. */
	private static boolean isWithinPeriod(AdInfoEntity ad) {
		try {
			return isWithinPeriod(Long.parseLong(ad.getOpendate()), Long.parseLong(ad.getClosedate()));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void init(Context context) {
		// Unlike getInstance, this always replaces the instance and reopens the database.
		instance = new AdInfoStore(context);
	}

	public static void saveAd(AdInfoEntity adInfo) {
		database.save(adInfo);
	}

	public static AdInfoEntity getAdById(String adId) {
		AdInfoEntity entry = null;
		// A null or empty id skips the query and returns null.
		if (!TextUtils.isEmpty(adId)) {
			// Double quotes in the id are doubled so the quoted SQL literal stays closed; if
			// several rows match, the first returned row wins.
			List<AdInfoEntity> ads = database.findAllByWhere(AdInfoEntity.class,
					" adId=\"" + adId.replace("\"", "\"\"")
							+ "\"");
			if (ads != null && ads.size() > 0) {
				entry = ads.get(0);
			}
		}
		return entry;
	}

    private synchronized List<AdInfoEntity> getAllAds() {

        List<AdInfoEntity> ads = database.findAll(AdInfoEntity.class);

		return ads;
	}

	public static void clearAds() {
		database.deleteAll(AdInfoEntity.class);
	}

	public static void deleteAd(String id) {
		// A null id is concatenated as the text null, so the clause becomes adId="null".
		database.deleteByWhere(AdInfoEntity.class, " adId=\"" + (id == null ? null : id.replace("\"", "\"\"")) + "\"");
	}

    private static List<AdInfoEntity> getShowingAds() {

        // The flag is compared as the quoted string 1, not as a number.
        List<AdInfoEntity> ads = database.findAllByWhere(AdInfoEntity.class,
                " isShow=\"1\"");
        return ads;
    }

    /**
     * Ads with no image URL are neither inserted nor updated; the others are inserted when no row
     * has their adId and updated otherwise.
     */
    public final synchronized void saveOrUpdate(AdInfoEntity adInfo) {
        AdInfoEntity localAdInfo = getAdById(adInfo.getAdId());

        if (!TextUtils.isEmpty(adInfo.getAdImageUrl())) {

            if (localAdInfo == null) {
                database.save(adInfo);

            } else {
                database
                        .update(adInfo);
            }
        }
    }

    public final AdInfoEntity getSavedAd() {

        try {
            // Rows come newest first by ctime, so the first row inside its period wins; any
            // exception is swallowed and yields null, the same as no match.
            List<AdInfoEntity> ads = database.findAllByWhereOrdered(
                    AdInfoEntity.class, "isSave=\"1\"",
                    "ctime desc");
            if (ads != null && ads.size() > 0) {
                for (int i = 0; i < ads.size(); i++) {

                    AdInfoEntity ad = ads.get(i);
                    boolean showtime = isWithinPeriod(ad);
                    if (showtime) {
                        return ad;
                    }
                }

            }

        } catch (Exception e) {

        }

        return null;
    }

    public final AdInfoEntity getDownloadedAd() {

        try {
            // Same scan as getSavedAd, over rows whose video VideoSaveTask has marked as
            // downloaded.
            List<AdInfoEntity> ads = database.findAllByWhereOrdered(
                    AdInfoEntity.class, "isDownloadVideo=\"1\"",
                    "ctime desc");
            if (ads != null && ads.size() > 0) {
                for (int i = 0; i < ads.size(); i++) {

                    AdInfoEntity ad = ads.get(i);
                    boolean showtime = isWithinPeriod(ad);
                    if (showtime) {
                        return ad;
                    }
                }

            }

        } catch (Exception e) {

        }

        return null;
    }

}
