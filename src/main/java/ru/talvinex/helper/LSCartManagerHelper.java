package ru.talvinex.helper;

import android.content.Context;

import ru.talvinex.cart.LSCartManager;
import ru.talvinex.cart.LSCartManagerBase;
import ru.talvinex.cart.LSVflCartManager;

/**
 * Line and live outcomes share one cart; virtual football has its own.
 */
public final class LSCartManagerHelper {

    private LSCartManagerHelper() {
    }

    public static LSCartManagerBase getCart(LSEventType type) {
        return type == LSEventType.Vfl ? LSVflCartManager.getInstance() : LSCartManager.getInstance();
    }

    /**
     * Drops the outcomes that left the feeds from both carts and tells the user which ones.
     */
    public static void forceUpdate(Context context) {
        LSCartManager.getInstance().forceUpdate(context, true);
        LSVflCartManager.getInstance().forceUpdate(context, true);
    }

    public static int getAllCartCount() {
        return LSCartManager.getInstance().getCartCount() + LSVflCartManager.getInstance().getCartCount();
    }
}
