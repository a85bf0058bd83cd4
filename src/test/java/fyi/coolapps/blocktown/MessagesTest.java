/*
 * Checks Messages.get. Placeholders are filled in a single pass, so a value that itself looks like
 * a placeholder or a "$1" group reference stays as given. An unknown key comes back unchanged, and
 * keys missing from a language fall back to English. Messages.use changes the language for every
 * later call, which is why the last test restores "en" in finally.
 */
package fyi.coolapps.blocktown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void fillsPlaceholdersOnce() {
        assertEquals("Building: {phase}% ($1)", Messages.get("progress.build", "percent", "{phase}", "phase", "$1"));
    }

    @Test
    void unknownKeyIsTheKey() {
        assertEquals("no.such.key", Messages.get("no.such.key", "x", 1));
    }

    @Test
    void fallsBackToEnglish() {
        try {
            Messages.use("xx");
            assertEquals("Zona", Messages.get("zone.enter"));
            assertEquals("Building: 25% (done)", Messages.get("progress.build", "percent", 25, "phase", "done"));
            Messages.use("none");
            assertEquals("You left the town: back to {mode} mode.", Messages.get("zone.leave"));
        } finally {
            Messages.use("en");
        }
    }
}
