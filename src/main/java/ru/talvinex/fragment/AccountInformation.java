package ru.talvinex.fragment;

/**
 * Implemented by screens that show the account number and balance. MainActivity calls it on the
 * fragment in the main container when the balance may have changed.
 */
public interface AccountInformation {

    void updateAccountInformation();

}
