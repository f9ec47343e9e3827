package ru.talvinex.tablet.dialog;

/**
 * Lets a bet screen shown inside a tablet popup close that popup once the bet is placed; phones
 * pop the back stack instead.
 */
public interface TabletDismissListener {

    void onDismiss();
}
