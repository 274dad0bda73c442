// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String metadataKey);
}
