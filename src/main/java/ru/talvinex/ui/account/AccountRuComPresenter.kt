/*
 * Builds the account screen menu as a flat list of triples (title, AccountItemsAdapter type,
 * payload) and hands it to the view. Dividers separate the groups in order: logged-in items (money
 * actions, then free bet), legal documents from the app configuration, calendar and time zone
 * settings, then support, call and About. Payment page URLs come from a URL factory built once per
 * presenter. After the view is updated, completeLoginIfNeed is called.
 */
package ru.talvinex.ui.account

import android.text.TextUtils

import ru.talvinex.LSAppHelper
import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.adapter.AccountItemsAdapter
import ru.talvinex.controller.rucomurl.urlfactory.RuComAccountUrlsFactory
import ru.talvinex.controller.rucomurl.urlfactory.RuComAccountUrlsFactoryImpl
import ru.talvinex.fragment.AccountFreebetFragment
import ru.talvinex.fragment.LineCalendarFragment
import ru.talvinex.fragment.SettingsCalendarFragment
import ru.talvinex.fragment.SettingsTimeZoneFragment
import ru.talvinex.helper.LSCalendarHelper
import ru.talvinex.utils.Triplet

class AccountRuComPresenter : AccountPresenter() {

    private val mRuComUrlsFactory: RuComAccountUrlsFactory

    /**
     * The factory is built from the configuration and the inherited userAccount property at
     * construction, and every requestAccountContent call reuses it.
     */
    init {
        val urlsConfiguration = LSApplication.getInstance().configuration
        val userAccount = userAccount
        mRuComUrlsFactory = RuComAccountUrlsFactoryImpl(urlsConfiguration, userAccount)

    }

    override fun requestAccountContent() {
        val urlsConfiguration = LSApplication.getInstance().configuration
        val contentUrl = urlsConfiguration?.ruComContentUrl

        // The payload is a fragment class, a URL string, or null for dividers, the email item and
        // the call item.
        val contentList = ArrayList<Triplet<String, Int, Any>>()
        val userAccount = userAccount.userAccount
        // Money items (my bets, bet extract, deposit, withdrawal) need a non-null account whose
        // confirmStatus equals 1. If the user is logged in but that check fails, only the free bet
        // item and a divider are added.
        val allowAccess = userAccount != null && userAccount.confirmStatus == 1
        if (isLogged) {

            if (allowAccess) {
                val myBetsTitle = context.getString(R.string.account_my_bet)
                contentList.add(Triplet.create<String, Int, Any>(myBetsTitle, AccountItemsAdapter.TYPE_FRAGMENT, FRAGMENTS[0]))
                val extractBetsTitle = context.getString(R.string.ru_com_extract_bets)
                contentList.add(Triplet.create<String, Int, Any>(extractBetsTitle, AccountItemsAdapter.TYPE_WEB, mRuComUrlsFactory.createExtractBetsUrl()))

                val depositTitle = context.getString(R.string.account_deposit_title)
                contentList.add(Triplet.create<String, Int, Any>(depositTitle, AccountItemsAdapter.TYPE_WEB, mRuComUrlsFactory.createDepositUrl()))

                val withdrawalTitle = context.getString(R.string.account_withdrawal_title)
                contentList.add(Triplet.create<String, Int, Any>(withdrawalTitle, AccountItemsAdapter.TYPE_WEB, mRuComUrlsFactory.createWithdrawalUrl()))


            }
            if (LSAppHelper.hasLotteries()) {
                val freeBetTitle = context.getString(R.string.title_free_bet)
                contentList.add(Triplet.create<String, Int, Any>(freeBetTitle, AccountItemsAdapter.TYPE_FREEBET, AccountFreebetFragment::class.java))
            }
            // Dividers carry the title "0" and a null payload.
            contentList.add(Triplet.create<String, Int, Any>("0", AccountItemsAdapter.TYPE_DIVIDER, null))
        }

        val filesTitles = context.resources.getStringArray(R.array.account_items_web)

        // If the configuration or its ruComContentUrl is null, the document and federal law items
        // are skipped, but About is still added with a null URL.
        if (contentUrl != null) {
            // Payloads pair with filesTitles by index: the first title gets rules and the second
            // gets license. Because the loop runs over filesTitles.size, account_items_web must
            // hold at most two entries.
            val filesUrls = arrayOf<String?>(contentUrl.rules, contentUrl.license)

            for (i in 0..filesTitles.size - 1) {
                // A URL ending in "pdf", such as rules.pdf, becomes TYPE_PDF. One ending in
                // "html", an empty one or a null one becomes TYPE_WEB. The check is
                // case-sensitive, so "RULES.PDF" is TYPE_WEB.
                val tag = if (TextUtils.isEmpty(filesUrls[i]) || !filesUrls[i]!!.endsWith("pdf")) AccountItemsAdapter.TYPE_WEB else AccountItemsAdapter.TYPE_PDF
                contentList.add(Triplet.create<String, Int, Any>(filesTitles[i], tag, filesUrls[i]))
            }

            val federalLawTitle = context.getString(R.string.account_federal_low)
            contentList.add(Triplet.create<String, Int, Any>(federalLawTitle, AccountItemsAdapter.TYPE_WEB, contentUrl.federalLaw))
        }

        contentList.add(Triplet.create<String, Int, Any>("0", AccountItemsAdapter.TYPE_DIVIDER, null))

        contentList.add(Triplet.create<String, Int, Any>(context.getString(R.string.calendar_title), AccountItemsAdapter.TYPE_CALENDAR, LineCalendarFragment::class.java))
        contentList.add(Triplet.create<String, Int, Any>(context.getString(R.string.calendar_settings), AccountItemsAdapter.TYPE_FRAGMENT, SettingsCalendarFragment::class.java))
        contentList.add(Triplet.create<String, Int, Any>(context.getString(R.string.time_zone_settings), AccountItemsAdapter.TYPE_FRAGMENT, SettingsTimeZoneFragment::class.java))

        contentList.add(Triplet.create<String, Int, Any>("0", AccountItemsAdapter.TYPE_DIVIDER, null))
        val supportTitle = context.getString(R.string.account_item_support)
        contentList.add(Triplet.create<String, Int, Any>(supportTitle, AccountItemsAdapter.TYPE_EMAIL, null))


        // The call item appears only on devices that report telephony.
        if (LSApplication.getInstance().hasTelephony()) {

            val title = context.getString(R.string.account_item_call)

            contentList.add(Triplet.create<String, Int, Any>(title, AccountItemsAdapter.TYPE_CALL, null))
        }

        val aboutTitle = context.getString(R.string.title_about)
        contentList.add(Triplet.create<String, Int, Any>(aboutTitle, AccountItemsAdapter.TYPE_WEB, contentUrl?.about))

        val view = view
        // If no view is attached, nothing is shown, but completeLoginIfNeed still runs with the
        // same isLogged value.
        view?.showAccountContent(isLogged, contentList, LSCalendarHelper.getInstance().calendarCount)

        completeLoginIfNeed(isLogged)
    }

}
