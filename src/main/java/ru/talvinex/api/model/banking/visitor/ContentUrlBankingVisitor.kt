/*
 * Copies one info-page address from the application's content-URL configuration into a
 * BankingInfo, choosing it by banking type. The configuration is captured once, at construction.
 */
package ru.talvinex.api.model.banking.visitor

import ru.talvinex.LSApplication
import ru.talvinex.api.model.banking.BankingInfo
import ru.talvinex.controller.configaration.data.ContentUrl

/**
 * Visitor which set all urls from config to banking instance.
 */
class ContentUrlBankingVisitor : BankingVisitor {
    val urls: ContentUrl?

    init {
        urls = LSApplication.getInstance().configuration.contentUrl
    }

    override fun visit(info: BankingInfo) {
        // Info is left untouched when no content URLs are configured or its banking type is unset.
        if (urls == null || info.banking == null) {
            return
        }
        // Only these five banking types have a mapped address; any other type keeps its current
        // infoUrl.
        when (info.banking) {
            BankingInfo.Banking.BANKINGCARD -> info.infoUrl = urls.bankingCards
            BankingInfo.Banking.QIWI -> info.infoUrl = urls.qiwi
            BankingInfo.Banking.MTS -> info.infoUrl = urls.mts
            BankingInfo.Banking.BEELINE -> info.infoUrl = urls.beeline
            BankingInfo.Banking.MEGAFON -> info.infoUrl = urls.megafon
            else -> {
            }
        }
    }
}
