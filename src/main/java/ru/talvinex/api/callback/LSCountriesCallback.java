/*
 * Receives the list of countries when a request succeeds.
 */
package ru.talvinex.api.callback;

import java.util.List;

import ru.talvinex.api.model.info.InfoCountry;

public interface LSCountriesCallback extends LSErrorRequestCallback {

    void onSuccess(List<InfoCountry> countries);

}
