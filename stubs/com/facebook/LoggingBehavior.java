// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): the logging kinds the app enables.
package com.facebook;

public enum LoggingBehavior {
    REQUESTS,
    INCLUDE_RAW_RESPONSES,
    APP_EVENTS,
    DEVELOPER_ERRORS
}
