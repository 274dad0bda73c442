/*
 * Checks that Text.apply fills both {key} and %key% forms and leaves unknown keys alone, and that
 * Text.strip drops both & and § codes but keeps a lone &.
 */
package net.beltaza.chatcore.lib.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

final class TextTest {

    @Test
    void applyFillsBothFormsAndStripDropsBothCodes() {
        assertEquals("Alice has 3, Alice {other}",
                Text.apply("{player} has %count%, %player% {other}", Map.of("player", "Alice", "count", "3")));
        assertEquals("red bold plain & more", Text.strip("&cred \u00a7lbold &rplain & more"));
    }
}
