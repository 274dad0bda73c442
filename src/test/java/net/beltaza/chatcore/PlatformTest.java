package net.beltaza.chatcore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlatformTest extends ServerTestBase {

    @Test
    void allModulesRunAndChatReachesEveryone() {
        start();
        run("join Alice", "join Bob", "chat Alice hello");
        assertTrue(logged("Running: Chat toggle, Chat filter, Private messages, Announcements, Join messages"));
        assertTrue(saw("Bob", "<Alice> hello"));
    }
}
