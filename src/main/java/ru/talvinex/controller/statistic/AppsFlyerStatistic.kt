/*
 * Sends app analytics events through the AppsFlyer SDK, each with the application context rather
 * than a caller's activity.
 */
package ru.talvinex.controller.statistic

import com.appsflyer.AppsFlyerLib

import ru.talvinex.LSApplication

object AppsFlyerStatistic {

    @JvmStatic
    fun trackRegister() {
        AppsFlyerLib.getInstance().trackEvent(LSApplication.getInstance(), "Reg", null)
    }

    @JvmStatic
    fun trackLogin(id: String) {
        val instance = AppsFlyerLib.getInstance()
        // The customer user id is set before the Auth event so that event is tied to the logged-in
        // user.
        instance.setCustomerUserId(id)
        instance.trackEvent(LSApplication.getInstance(), "Auth", null)
    }

    @JvmStatic
    fun trackBet(betType: String, barcode: String) {
        // The bet type itself is the event name, and the barcode travels as the only event value.
        AppsFlyerLib.getInstance().trackEvent(LSApplication.getInstance(), betType,
            mapOf("Bet\u0412arcode" to barcode))
    }

    @JvmStatic
    fun trackAddMoney(screen: String) {
        AppsFlyerLib.getInstance().trackEvent(LSApplication.getInstance(), "Add_Funds",
            mapOf("Screen" to screen))
    }
}
