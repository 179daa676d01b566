// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): keeps the enabled logging kinds.
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {
    private static final Set<LoggingBehavior> sLoggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        sLoggingBehaviors.add(behavior);
    }
}
