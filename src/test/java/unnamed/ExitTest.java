/*
 * Starts the app with the Bluetooth stack set to the emulator but nothing running on the registry
 * port, so a sync via Bluetooth reports that Bluetooth is off. It then sets an alarm on an event
 * five days ahead, exits while capturing standard output, and checks for the push-alarm line and
 * that the MIDlet has quit.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Sync with Bluetooth off, and Exit with Auto-Start on and an alarm set registers the push alarm, then quits. */
class ExitTest {
    @Test
    void exitRegistersTheAlarmAndQuits() throws java.io.IOException {
        // The port comes from a socket that is closed at once, so nothing is listening on it when
        // the stack looks for its registry.
        try (java.net.ServerSocket unused = new java.net.ServerSocket(0)) {
            System.setProperty("bluecove.emu.rmiRegistryPort", "" + unused.getLocalPort());
        }
        System.setProperty("bluecove.stack", "emulator");     // but no emulated world is running
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        Phone.start();
        Phone.waitFor("No events within 30 days");
        Phone.command("Sync->DaysTo(win)");
        Phone.choose("via Bluetooth");
        Phone.waitFor("Bluetooth is off.");
        Phone.home();

        Phone.newEventOn("Flight", 5);
        Phone.command("Set alarm");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is redirected only around Exit, and the finally block restores it even if the
        // wait throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.command("Exit");
            // Waits up to 5 seconds (50 × 100 ms) for the current MIDlet to change.
            for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == Phone.app; i++) Phone.pause(100);
        } finally {
            System.setOut(out);
        }
        // The expected time is the alarm date in Date.toString form.
        assertTrue(printed.toString().contains("Push alarm registered: FenlaLor.DaysTo.Midlet_DaysTo at "
                + new java.util.Date(Phone.app.mySettings.getAlarmDate().getTime())), printed.toString());
        assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.app, "quit");
    }
}
