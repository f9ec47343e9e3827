/*
 * Receives the list of currencies when a request succeeds.
 */
package ru.talvinex.api.callback;

import java.util.List;

import ru.talvinex.api.model.info.InfoCurrency;

public interface LSCurrenciesCallback extends LSErrorRequestCallback {

    void onSuccess(List<InfoCurrency> currencies);

}
