package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** J19: Exit with Auto-Start on and an alarm set registers the push alarm, then quits. */
class ExitTest {
    @Test
    void exitRegistersTheAlarmAndQuits() {
        Phone.start();
        Phone.waitFor("No events within 30 days");
        Phone.newEventOn("Flight", 5);
        Phone.command("Set alarm");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.command("Exit");
            for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == Phone.app; i++) Phone.pause(100);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Push alarm registered: FenlaLor.DaysTo.Midlet_DaysTo at "
                + new java.util.Date(Phone.app.mySettings.getAlarmDate().getTime())), printed.toString());
        assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.app, "quit");
    }
}
