/*
 * Endpoint paths without a host, with old and new variants of login and registration.
 */
package ru.talvinex.network

object Url {
    val LOGIN_OLD = "/OAuth20/Login.ashx"
    val LOGIN = "/OAuth20plus/Login.ashx"
    val REGISTER = "/OAuth20Plus/Registration.svc/RegisterNewClient"
    val REGISTER_OLD = "/PersonalFolder/Registration.json/RegisterNewClient"

    /**
     * Contains one %s placeholder, so it needs one format argument before use.
     */
    val GET_USER_DOCUMENT = "/PersonalFolder/Documents.json/Get/%s"
    val CHANGE_PASSWORD = "/PersonalFolder/Registration.json/ChangePassword"

    val GET_PAYMENT_SYSTEMS = "/PersonalFolder/AccountManagement.json/GetSupportedPaymentMethodsForFundsWithdrawal"

    val GET_CLIENT_EXTERNAL_ACCOUNT =
            "/PersonalFolder/AccountManagement.json/GetClientExternalAccounts"
    val POST_WITHDRAWAL = "/PersonalFolder/AccountManagement.json/Withdraw"
}
