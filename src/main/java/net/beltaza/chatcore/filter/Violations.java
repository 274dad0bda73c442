package net.beltaza.chatcore.filter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How often each player was rejected within the current window - and when the staff were last
 * told about it.
 *
 * <p><b>Memory with an expiry date, not a score.</b> A rejection outside the window starts a new
 * count.
 *
 * <p><b>Cooldown, not every hit.</b> Between two staff notices for the same player at least the
 * cooldown has to pass.
 */
final class Violations {

    /**
     * melde is what note() returns for the call that produced this Stand: the count when staff are
     * to be told, otherwise 0.
     */
    private record Stand(int count, long windowStart, long lastNotice, int melde) {}

    private final Map<UUID, Stand> stand = new ConcurrentHashMap<>();

    /**
     * @param cooldownMillis quiet period between two staff notices for the same player, 0 = every time a threshold is reached
     * @return the rejection count in the current window if the staff should be informed now, otherwise 0
     */
    int note(UUID player, long now, int after, long windowMillis, long cooldownMillis) {
        // compute is atomic per key, so concurrent chat threads cannot lose a count for the same
        // player.
        return stand.compute(player, (key, previous) -> {
            // The comparison is strict, so a rejection exactly windowMillis after windowStart
            // still counts in the old window.
            boolean frisch = previous == null || now - previous.windowStart() > windowMillis;
            int count = frisch ? 1 : previous.count() + 1;
            long windowStart = frisch ? now : previous.windowStart();
            // lastNotice survives a new window, so the cooldown spans windows. A first-ever entry
            // uses 0, which always passes the cooldown.
            long lastNotice = previous == null ? 0 : previous.lastNotice();

            // With after=3, a 60 s window and a 30 s cooldown, rejections at 0, 10 and 20 s return
            // 3. At 30 s the count is 4 but only 10 s have passed, so 0 is returned. At 50 s the
            // count is 5 and 30 s have passed, so 5 is returned.
            boolean melden = count >= after
                    && (cooldownMillis <= 0 || now - lastNotice >= cooldownMillis);
            return new Stand(count, windowStart, melden ? now : lastNotice, melden ? count : 0);
        }).melde();
    }

    /** What the stand looks like without counting anything up. */
    int counted(UUID player, long now, long windowMillis) {
        Stand s = stand.get(player);
        return s == null || now - s.windowStart() > windowMillis ? 0 : s.count();
    }

    /** Drops everything recorded for the player. */
    void forget(UUID player) {
        stand.remove(player);
    }

    void reset() {
        stand.clear();
    }
}
