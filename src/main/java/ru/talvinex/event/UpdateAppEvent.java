package ru.talvinex.event;

/**
 * Posted (sticky) when the app version has to be checked again.
 */
public class UpdateAppEvent {
}
