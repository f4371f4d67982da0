/*
 * Stand-in for the Facebook SDK, a sign-in service that can't be had here: what Settings can log.
 */
package com.facebook;

public enum LoggingBehaviors {
    INCLUDE_RAW_RESPONSES
}
