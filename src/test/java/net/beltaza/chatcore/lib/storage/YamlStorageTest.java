/*
 * Writes, reads, flushes and deletes rows through a YamlStorage in a temporary folder, closes it,
 * then opens a second instance on the same folder to see what was kept on disk.
 */
package net.beltaza.chatcore.lib.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class YamlStorageTest {

    @TempDir
    File folder;

    @Test
    void rowsSurviveReopenAsWrittenAndDeletedRowsStayGone() {
        Storage store = new YamlStorage(folder);
        // Dots in keys and fields must not split them into nested sections.
        store.write("players", "a.b", Map.of("name", "Alice", "x.y", "1"));
        store.write("players", "c", Map.of("name", "Carl"));
        // The map that read returns is a copy, so changing it leaves the stored row alone: the
        // reopened store still has Alice.
        store.read("players", "a.b").put("name", "Eve");
        store.flush();
        // A delete alone must make the namespace due for saving again.
        store.delete("players", "c");
        // Deleting from a namespace that was never written leaves no file behind.
        store.delete("other", "none");
        store.close();

        assertFalse(new File(folder, "other.yml").exists());
        Storage reopened = new YamlStorage(folder);
        assertEquals(Map.of("a.b", Map.of("name", "Alice", "x.y", "1")), reopened.readAll("players"));
        assertTrue(reopened.read("players", "c").isEmpty());
    }
}
