package ru.talvinex.event;

/**
 * Posted (sticky) when the favorites list changes.
 */
public class FavoriteListChangedEvent {
}
