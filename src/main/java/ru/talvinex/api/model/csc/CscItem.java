/*
 * Describes one location read from a JSON object: its id and name, a nested Address with street,
 * city and country, and optional map coordinates. Every field is fixed at construction except the
 * distance, which stays 0 until setDistance measures it from a given position.
 */
package ru.talvinex.api.model.csc;

import android.location.Location;

import java.io.Serializable;

import org.json.JSONObject;

import ru.talvinex.utils.Pair;

public class CscItem implements Serializable {
    private final long mId;
    private final long mCityId;
    private final long mCountryId;
    private final String mName;
    private final String mCityName;
    private final String mStreet;
    private final int mDefaultZoom;
    private final double mLat;
    private final double mLon;
    private float mDistance;

    public CscItem(JSONObject obj) {
        mId = obj.optLong("ID");
        mName = obj.optString("LocalizedName");

        // Address and its City and Country objects are read without null checks, so the JSON must
        // contain all three.
        JSONObject jsAddress = obj.optJSONObject("Address");
        mStreet = jsAddress.optString("StreetAddress");
        mCityId = jsAddress.optJSONObject("City").optLong("ID");
        mCityName = jsAddress.optJSONObject("City").optString("LocalizedName");
        mCountryId = jsAddress.optJSONObject("Country").optLong("ID");

        JSONObject jsCoord = jsAddress.optJSONObject("Coordinate");
        // Without a Coordinate object the zoom and both coordinates are 0; with one, a missing
        // Latitude or Longitude reads as NaN from optDouble.
        if (jsCoord != null) {
            mDefaultZoom = jsCoord.optInt("DefaultZoomLevel");
            mLat = jsCoord.optDouble("Latitude");
            mLon = jsCoord.optDouble("Longitude");
        } else {
            mDefaultZoom = 0;
            mLat = 0;
            mLon = 0;
        }
    }

    public long getId() {
        return mId;
    }

    public long getCityId(){
        return mCityId;
    }

    public long getCountryId(){
        return mCountryId;
    }

    public String getName() {
        return mName;
    }

    public String getCityName(){
        return mCityName;
    }

    public String getStreet() {
        return mStreet;
    }

    public int getDefaultZoom() {
        return mDefaultZoom;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    /**
     * The position's first value is taken as latitude and the second as longitude, in degrees;
     * Location.distanceBetween stores the distance in metres in res[0], with bearings after it.
     */
    public void setDistance(Pair<Double, Double> position) {
        float[] res = new float[5];
        Location.distanceBetween(mLat, mLon, position.getFirst(), position.getSecond(), res);
        if (res.length > 0)
            mDistance = res[0];
    }

    public float getDistance() {
        return mDistance;
    }

    /**
     * Joins name and street with a comma, so "Office" and "Main St" give "Office, Main St".
     */
    public String getFullTitle(){
        return mName + ", " + mStreet;
    }
}
