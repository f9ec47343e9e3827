package ru.talvinex.helper;

/**
 * The feed an event comes from. The ordinal is passed in bundles and intents.
 */
public enum LSEventType {
    Line, Live, Vfl;

    public static LSEventType fromOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
