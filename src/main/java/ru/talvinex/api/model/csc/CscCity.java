/*
 * A named city read from a JSON object's ID and LocalizedName, plus a mutable list of CscItem
 * children that callers fill through addChild after construction.
 */
package ru.talvinex.api.model.csc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class CscCity implements Serializable {
    private final List<CscItem> mChilds = new ArrayList<>();
    private final String mId;
    private final String mName;

    public CscCity(JSONObject obj){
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
     * Returns the stored list itself, so changes by the caller show up here.
     */
    public List<CscItem> getChilds(){
        return mChilds;
    }

    public void addChild(CscItem city){
        mChilds.add(city);
    }
}
