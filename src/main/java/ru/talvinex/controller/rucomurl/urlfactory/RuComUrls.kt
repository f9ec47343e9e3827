/*
 * Holds the addresses used by the factory, which only the companion can reassign. Relative paths
 * are sent as encoded redirect targets, and each %s placeholder takes an account number or a
 * confirmation token.
 */
package ru.talvinex.controller.rucomurl.urlfactory

class RuComUrls {
    companion object {
        var RU_COM_SHOPS_FULL = "http://corp.sportsbook.example/Shops/"
            private set
        internal var RU_COM_EMAIL_CONFIRM =
                "https://www.sportsbook.example/Registration/EMailConfirmation/%s"
            private set
        internal var RU_COM_PERSONAL = "/PersonalFolder"
            private set
        internal var RU_COM_ACCOUNTS = "/PersonalFolder/Accounts"
            private set
        internal var RU_COM_SHOPS = "/Shops"
            private set
        /**
         * The factory appends the account number directly, so this path must keep its trailing
         * slash.
         */
        internal var RU_COM_STATEMENT = "/PersonalFolder/Accounts/Statement/"
            private set
        internal var RU_COM_WITHDRAWAL = "/PersonalFolder/Accounts/Withdrawal/%s/1"
            private set
        internal var RU_COM_DEPOSIT = "/PersonalFolder/Accounts/Deposit/%s/1"
            private set
    }
}
