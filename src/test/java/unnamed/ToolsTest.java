/*
 * Tests run against the app after Phone has started it, using its shared DateTools, SettingsStore
 * and colour palette. They check date arithmetic, padding and hex, day counts across a clock
 * change with the default time zone swapped and restored, saved settings read back into a new
 * store, and FormCanvas key handling on numeric fields and wrapped text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DateTools, SettingsStore and FormCanvas rules under the editors, the list and the sync. */
class ToolsTest {
    /**
     * Runs once before every test, so the app has reached its list screen before any test touches
     * its objects.
     */
    @BeforeAll
    static void start() {
        Phone.start();
        Phone.waitFor("No events within 30 days");
    }

    @Test
    void dateArithmeticAndFormats() {
        DateTools tools = Phone.app.AdwFunc;
        // 2028 is a leap year, so its February ends on the 29th, while 2027's ends on the 28th.
        assertEquals("20280229", EventRecordTest.day(DateTools.endOfMonth(EventRecordTest.date("20280210"))));
        assertEquals("20270228", EventRecordTest.day(DateTools.endOfMonth(EventRecordTest.date("20270210"))));
        assertEquals(366, tools.daysBetween(EventRecordTest.date("20280101"), EventRecordTest.date("20290101")));
        assertEquals("03", DateTools.padNumber(3, 2));
        // The minus sign counts toward the width, so -5 in 3 places is "-05", and 12345 in 4
        // places keeps only its last four digits.
        assertEquals("-05", DateTools.padNumber(-5, 3));
        assertEquals("2345", DateTools.padNumber(12345, 4));
        assertEquals("0a", DateTools.toPaddedHex(10, 2));
        // -1 in two's complement is all ones, so eight hex digits of f.
        assertEquals("ffffffff", DateTools.toPaddedHex(-1, 8));
        // é is the two UTF-8 bytes c3 a9.
        assertEquals("c3a9", tools.toHex("\u00e9"));
        assertEquals("Caf\u00e9", tools.fromHex(tools.toHex("Caf\u00e9")));
        // A multiple of 60000 ms means the parsed time carries no seconds or milliseconds.
        assertEquals(0, tools.parseHourMinute("0930").getTime() % 60000, "no seconds from the clock");
        assertTrue(tools.isIsoDateString("20270115") && tools.isIsoDateString("20270115T093000"));
        // Only 8 characters (date) or 15 (date, T, time) pass; 9 and 13 fail.
        assertFalse(tools.isIsoDateString("202701150"));
        assertFalse(tools.isIsoDateString("2027011509300"));
    }

    @Test
    void daysAcrossADaylightSavingChangeAndUtcDigits() {
        DateTools tools = Phone.app.AdwFunc;
        TimeZone before = TimeZone.getDefault();
        try {
            // A zone whose next change puts the clocks forward, so that today to just after it is
            // an hour short of whole days.
            ZoneId zone = ZoneId.of("Europe/Berlin");
            // Berlin is used only when its next change is a gap; otherwise Sydney is tried.
            if (!zone.getRules().nextTransition(Instant.now()).isGap()) zone = ZoneId.of("Australia/Sydney");
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            // One day past the change, so the span crosses the missing hour.
            LocalDate after = zone.getRules().nextTransition(Instant.now()).getDateTimeAfter().toLocalDate().plusDays(1);
            assertEquals(ChronoUnit.DAYS.between(LocalDate.now(zone), after),
                    tools.daysSinceToday(EventRecordTest.date(after.toString().replace("-", ""))));

            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            // Clocks in Berlin go forward on 2027-03-28, so 27th to 29th is 47 hours yet still
            // counts as 2 days, and as -2 the other way.
            assertEquals(2, tools.daysBetween(EventRecordTest.date("20270327"), EventRecordTest.date("20270329")));
            assertEquals(-2, tools.daysBetween(EventRecordTest.date("20270329"), EventRecordTest.date("20270327")));
            // 10:00 in Berlin in January is UTC+1, so the UTC form is 09:00Z.
            assertEquals("20270115T090000Z", tools.formatIsoDateTime(EventRecordTest.date("20270115T1000"), true, true, true));
        } finally {
            // Restores the default zone so later tests see the zone they started with.
            TimeZone.setDefault(before);
        }
    }

    @Test
    void settingsKeepSlotsAndTheAlarmSection() {
        SettingsStore settings = Phone.app.mySettings;
        settings.pushSlot("btspp://a", "PC A");
        settings.pushSlot("btspp://b", "PC B");
        settings.pushSlot("btspp://b", "PC B");             // a repeat of the newest is not pushed
        settings.scheduleAlarm(7, EventRecordTest.date("20270311T0830"), 15);
        settings.save();
        // A fresh store loads what save wrote, so these asserts check the saved form, not memory.
        SettingsStore read = new SettingsStore(Phone.app);
        read.load();
        // The newest push is slot 0; an unused slot reads as an empty string.
        assertEquals("PC B", read.getSlotTitle(0));
        assertEquals("btspp://a", read.getSlotValue(1));
        assertEquals("", read.getSlotTitle(2));
        assertEquals(7, read.alarmId);
        assertEquals(15, read.snoozeCount);
        // The stored alarm reads back 15 minutes past 08:30, at 08:45.
        assertEquals("20270311T084500", Phone.app.AdwFunc.formatIsoDateTime(read.getAlarmDate(), true, true, false));
        // Removing slot 0 moves PC A up, and id -1 clears the alarm.
        read.removeSlot(0);
        read.scheduleAlarm(-1, null, 0);
        read.save();
        settings.load();
        assertEquals("PC A", settings.getSlotTitle(0));
        assertEquals("", settings.getSlotTitle(1));
        assertEquals(-1, settings.alarmId);
    }

    @Test
    void formDigitsStepAndWrapWithinTheRange() {
        FormCanvas form = new FormCanvas();
        form.palette = Phone.app.Colors;
        FormCanvas.ChoiceItem minutes = form.appendChoice(new String[] {"Snooze [] min(s)"});
        minutes.setDisplayMode(2);
        minutes.setRange(0, 1, 99);
        minutes.setNumericValue(0, 1);
        // Key presses call back into the renderer, so a do-nothing screen is set first.
        form.renderer = quiet;
        form.keyPressed('*');
        assertEquals("99", minutes.getValue(0), "1 steps down to the top of the range");
        form.keyPressed('#');
        assertEquals("1", minutes.getValue(0));
        form.keyPressed('4');
        form.keyPressed('2');
        assertEquals("42", minutes.getValue(0));
        // After two digits, 42, the value is full, so 7 begins a new one.
        form.keyPressed('7');
        assertEquals("7", minutes.getValue(0), "a full value starts again");
        form.keyPressed('#');
        assertEquals("8", minutes.getValue(0));

        FormCanvas.ChoiceItem unbounded = form.appendChoice(new String[] {"[] items"});
        unbounded.setSelected(0);
        unbounded.toggleOption(0);
        for (int i = 0; i < 10; i++) form.keyPressed('9');   // past int's range
        // Ten nines pass 2147483647, yet the digits are kept as typed.
        assertEquals("9999999999", unbounded.getValue(0));
    }

    /**
     * Empty callbacks give forms a renderer that does nothing.
     */
    static final OptionScreen quiet = new OptionScreen() {
        public void onShow() {
        }

        public void onItemChanged(FormCanvas canvas, Selectable item) {
        }

        public void onCommand(Command command) {
        }
    };

    @Test
    void formTextWrapsPastALongWordAndKeysNeedAFocusedItem() {
        FormCanvas form = new FormCanvas();
        form.palette = Phone.app.Colors;
        form.renderer = quiet;
        form.appendText("Supercalifragilisticexpialidociously-long-and-unbroken-word and after it", true);
        form.keyPressed('5');                                // nothing focused to type into
        form.keyPressed('#');
        Phone.onEventThread(() -> Phone.app.getDisplay().setCurrent(form));
        // The long word must wrap so that the words after it still reach the screen; the screen
        // text is the failure message.
        assertTrue(Phone.waitFor("Supercalifragilistic").contains("and after it"), Phone.screen());
    }
}
