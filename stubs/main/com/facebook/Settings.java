/*
 * Stand-in for the Facebook SDK, a sign-in service that can't be had here: the SDK's settings.
 */
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {

    private static final Set<LoggingBehaviors> loggingBehaviors = EnumSet.noneOf(LoggingBehaviors.class);

    private Settings() {
    }

    public static synchronized void addLoggingBehavior(LoggingBehaviors behavior) {
        loggingBehaviors.add(behavior);
    }
}
