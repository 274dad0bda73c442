// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
