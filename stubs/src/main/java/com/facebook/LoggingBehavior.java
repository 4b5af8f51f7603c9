/* STAND-IN for Facebook SDK 3.x's logging behaviours. */
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS, REQUESTS
}
