/* STAND-IN for a Google Play games player. */
package com.google.android.gms.games;

/**
 * Play games' Player is an interface; here it is a final class.
 */
public final class Player {
    private final String id;
    private final String name;

    Player(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getPlayerId() {
        return id;
    }

    public String getDisplayName() {
        return name;
    }
}
