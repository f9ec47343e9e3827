/*
 * Receives a list of cities along with a country when a request completes.
 */
package ru.talvinex.api.callback;

import java.util.List;

import ru.talvinex.api.model.csc.CscCity;
import ru.talvinex.api.model.csc.CscCountry;

public interface LSCscCitiesCallback extends LSErrorRequestCallback {

    void onComplete(List<CscCity> aCities, CscCountry aCountry);

}
