/* STAND-IN for Facebook SDK 3.x's default audiences. */
package com.facebook;

public enum SessionDefaultAudience {
    ONLY_ME, FRIENDS, EVERYONE
}
