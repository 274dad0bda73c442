package net.beltaza.chatcore.welcome;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One open greeting window: a player has just joined and {@link #deadlineMillis}
 * says when the window shuts. The newcomer's name is kept alongside the id so the
 * window can be shown and looked up by name.
 *
 * <p>The greeter set is a {@link ConcurrentHashMap} set and the reward count an
 * atomic, so the window can be used from more than one thread.
 */
public final class Greeting {

    private final UUID newcomer;
    private final String name;
    private final long openedMillis;
    private final long deadlineMillis;

    /** Who has greeted so far. */
    private final Set<UUID> greeters = ConcurrentHashMap.newKeySet();

    /** How many rewards have been paid, counted atomically against the cap. */
    private final AtomicInteger rewarded = new AtomicInteger();

    /**
     * @param newcomer   who just joined
     * @param name       their name, shown back to greeters and used for lookup
     * @param seconds    how long the window stays open; non-positive still gives a second,
     *                   so a greeting can never be opened already expired
     */
    public Greeting(UUID newcomer, String name, long seconds) {
        this.newcomer = newcomer;
        this.name = name == null ? "" : name;
        this.openedMillis = System.currentTimeMillis();
        // For example, 30 seconds gives a deadline 30000 ms after opening. A value of 0 or less
        // gives 1000 ms.
        this.deadlineMillis = openedMillis + Math.max(1L, seconds) * 1000L;
    }

    public UUID newcomer() { return newcomer; }

    public String name() { return name; }

    /** True once the window has shut - the deadline has passed. */
    public boolean expired() {
        // The comparison is strict, so the window is still open at exactly the deadline.
        return System.currentTimeMillis() > deadlineMillis;
    }

    /** Whole seconds left on the window, rounded up, never negative. */
    public long secondsLeft() {
        // Adding 999 rounds up: 1500 ms left gives 2. Past the deadline the result is 0 or
        // negative, and it is floored to 0.
        return Math.max(0L, (deadlineMillis - System.currentTimeMillis() + 999L) / 1000L);
    }

    /** When the window opened, in millis. */
    public long openedMillis() {
        return openedMillis;
    }

    /** How many have greeted so far. */
    public int greeterCount() {
        return greeters.size();
    }

    /**
     * Record a greeter.
     *
     * @return false when that player has already greeted - they cannot greet twice
     */
    public boolean greet(UUID greeter) {
        // A second add of the same id returns false. The concurrent set lets only one of two
        // racing calls succeed.
        return greeter != null && greeters.add(greeter);
    }

    /** Whether {@code greeter} has already greeted in this window. */
    public boolean hasGreeted(UUID greeter) {
        return greeter != null && greeters.contains(greeter);
    }

    /**
     * Claim one reward against the cap.
     *
     * @param max non-positive means uncapped, so every claim pays
     * @return true when this call took one of the allowed payments - false once
     *         the window has paid {@code max} times already
     */
    public boolean claimReward(int max) {
        if (max <= 0) {
            // An uncapped window still counts its payments.
            rewarded.incrementAndGet();
            return true;
        }
        // The count stops at `max`, and the returned prior value decides the result. With max 3,
        // claims see 0, 1 and 2 and pay, and the fourth sees 3 and is refused.
        return rewarded.getAndUpdate(r -> r < max ? r + 1 : r) < max;
    }
}
