/* STAND-IN for Facebook SDK 3.x's login behaviours. */
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK, SUPPRESS_SSO
}
