package ru.talvinex.event;

/**
 * Asks the account screens to reload the user account.
 */
public class UpdateAccountEvent {
}
