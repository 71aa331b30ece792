/*
 * Starts a PC process through Phone.startPc with an empty events file and two extra arguments,
 * starts the phone, and syncs over Bluetooth with MYPC, expecting the time-difference message. The
 * finally block destroys the process even when a wait fails, so it does not outlive the test.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A PC whose clock is an hour off refuses the sync. */
class SyncRefusedTest {
    @TempDir
    static File dir;

    @Test
    void pcClockOutOfRangeGivesTimeDifferenceTooLarge() throws Exception {
        File events = new File(dir, "events.txt");
        // The empty file means the PC has no events to offer.
        Files.writeString(events.toPath(), "");
        Process pc = Phone.startPc(events, "300", "3600");
        try {
            Phone.start();
            Phone.waitFor("No events within 30 days");
            Phone.command("Sync->DaysTo(win)");
            Phone.choose("via Bluetooth");
            Phone.choose("MYPC");
            Phone.waitFor("Time difference between PC and this device too large.");
        } finally {
            pc.destroy();
        }
    }
}
