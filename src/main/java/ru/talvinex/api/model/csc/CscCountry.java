/*
 * A named country read from a JSON object's ID and LocalizedName, holding the CscCity entries
 * added afterwards through addCity, so countries, cities and items form a three-level tree.
 */
package ru.talvinex.api.model.csc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class CscCountry implements Serializable {
    private final List<CscCity> mCities = new ArrayList<>();
    private final String mId;
    private final String mName;

    public CscCountry(JSONObject obj){
        mId = obj.optString("ID");
        mName = obj.optString("LocalizedName");
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * The stored list is returned, not a copy.
     */
    public List<CscCity> getCities(){
        return mCities;
    }

    public void addCity(CscCity city){
        mCities.add(city);
    }
}
