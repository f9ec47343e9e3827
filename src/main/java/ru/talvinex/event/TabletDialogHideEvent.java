package ru.talvinex.event;

/**
 * Asks the open tablet dialogs to close.
 */
public class TabletDialogHideEvent {
}
