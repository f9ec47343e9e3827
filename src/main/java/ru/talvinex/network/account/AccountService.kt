/*
 * Declares the account operations: sign-up, login, password reset, withdrawal-target listing,
 * document lookup and withdrawal submission. Each returns an rx Observable that the caller
 * subscribes to for the result or error.
 */
package ru.talvinex.network.account

import org.joda.time.DateTime
import org.json.JSONObject
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.api.model.user.LSAccountDocument
import ru.talvinex.api.model.user.LSRefreshInfo
import ru.talvinex.api.model.user.LSUserInfo
import rx.Observable

interface AccountService {
    fun register(jsonBody: JSONObject): Observable<Unit>

    fun login(name: String, password: String): Observable<Pair<LSUserInfo, LSRefreshInfo>>

    fun changePassword(email: String): Observable<Unit>

    fun getClientExternalAccounts(): Observable<List<String>>

    fun getPaymentSystems(): Observable<List<WithdrawalPaymentInfo>>

    fun getUserDocument(): Observable<List<LSAccountDocument>>

    /**
     * doc and expiration default to null, so callers may leave them out.
     */
    fun sendWithdrawal(
        amount: String,
        payment: WithdrawalPaymentInfo,
        doc: LSAccountDocument? = null,
        expiration: DateTime? = null
    ): Observable<String>
}
