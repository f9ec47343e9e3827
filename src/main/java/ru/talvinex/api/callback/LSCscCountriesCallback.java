/*
 * Receives the list of countries when a request completes.
 */
package ru.talvinex.api.callback;

import java.util.List;

import ru.talvinex.api.model.csc.CscCountry;

public interface LSCscCountriesCallback extends LSErrorRequestCallback {

    void onComplete(List<CscCountry> aCountries);

}
