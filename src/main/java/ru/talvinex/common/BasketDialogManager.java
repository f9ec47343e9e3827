package ru.talvinex.common;

import ru.talvinex.helper.LSBasketDialogManager;

/**
 * A host that shows the "added to coupon" notices.
 */
public interface BasketDialogManager {

    LSBasketDialogManager getBasketDialogManager();

}
