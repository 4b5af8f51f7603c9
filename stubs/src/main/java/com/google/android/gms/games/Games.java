/*
 * STAND-IN for Google Play games, which can't be had here: one signed-in stand-in player;
 * scores and achievements are recorded; the games screens are plain intents.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.zalvavex.stubs.Recorder;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final PlayersApi Players = new PlayersApi();

    /**
     * Only recorded here; the library signs the player out.
     */
    public static void signOut(GoogleApiClient client) {
        Recorder.record("Games.signOut");
    }

    public static final class LeaderboardsApi {
        /**
         * Only recorded; the library sends the score to the leaderboard.
         */
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Recorder.record("Games.submitScore " + leaderboardId + " " + score);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard", leaderboardId);
        }
    }

    public static final class AchievementsApi {
        public void unlock(GoogleApiClient client, String id) {
            Recorder.record("Games.unlock " + id);
        }

        public void increment(GoogleApiClient client, String id, int steps) {
            Recorder.record("Games.increment " + id + " " + steps);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }

    public static final class PlayersApi {
        public Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? new Player("g-player-1", "Player One") : null;
        }
    }
}
