/*
 * Drives the Settings screen and the Help box through the Phone helper by sending commands and
 * keys and waiting for screen text, then checks each setting both as stored in
 * Phone.app.mySettings and where it is used: the list's empty message, the New event box, the date
 * picker, the highlight colours and the Help text. Each test starts from the event list through
 * Phone.FromTheList, and editSetting opens one row's editor. The date-format and auto-start tests
 * set their value back before ending; the other tests leave theirs changed.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

/** Settings with its six editors, and Help. */
class SettingsTest extends Phone.FromTheList {
    /** List > Settings, then Edit on that row. */
    static void editSetting(int row) {
        // Waiting for the list first makes sure the Settings command goes to the list and not to a
        // screen left over from the previous step.
        Phone.waitFor(EventListCanvas.class);
        Phone.command("Settings");
        Phone.waitFor("Auto-Start");
        // The '*' key comes before the DOWN presses, so the row count starts from where '*' leaves
        // the focus; row 0 opens the days-prior editor and row 5 the auto-start one, as the tests
        // below use them.
        Phone.key('*');
        for (int i = 0; i < row; i++) Phone.key(Phone.DOWN);
        Phone.command("Edit");
    }

    @Test
    void settingsShowSixRowsAndBackReturnsToTheList() {
        Phone.command("Settings");
        // waitFor returns the whole screen text, which the loop below searches for each row's
        // fragment.
        String rows = Phone.waitFor("Auto-Start [");
        // Nine fragments cover the six rows, since some rows are checked by more than one piece of
        // their text.
        for (String row : new String[] {"Show", "days prior", "Desc", "chars", "Days to", "format", "Date", "Font", "Alarm"}) {
            assertTrue(rows.contains(row), row + " in\n" + rows);
        }
        Phone.command("Back");
        Phone.waitFor(EventListCanvas.class);
    }

    @Test
    void daysPriorRefusesBlankAndSetsTheListRange() {
        editSetting(0);
        Phone.waitFor("Default prior warning");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);                 // Same day
        Phone.command("Save");
        Phone.waitFor("Same day only");
        Phone.command("Edit");
        Phone.waitFor("Default prior warning");
        // Save with a blank number must be refused with the range message; OK then returns to the
        // editor, where "5" is typed and accepted.
        Phone.key(Phone.SELECT);                 // [] days prior, blank after Same day
        Phone.command("Save");
        Phone.waitFor("A number from -99 to 99 should be input");
        Phone.command("OK");
        Phone.keys("5");
        Phone.command("Save");
        Phone.waitFor("5 days prior");
        Phone.command("Back");
        // The list's empty message follows the new range: after 5 is saved it reads "No events
        // within 5 days" instead of the 30 days seen on a fresh start.
        Phone.waitFor("No events within 5 days");
    }

    @Test
    void descriptionLengthSetsTheNewEventBox() {
        editSetting(1);
        Phone.waitFor("] characters");
        // The typed 40 becomes the max size of the TextBox that New opens, read back through
        // getMaxSize.
        Phone.keys("40");
        Phone.command("Save");
        Phone.waitFor("Max 40 chars");
        Phone.command("Back");
        Phone.waitFor(EventListCanvas.class);
        Phone.command("New");
        Phone.waitFor(TextBox.class);
        assertEquals(40, ((TextBox) Phone.current()).getMaxSize());
        Phone.command("Cancel");
    }

    @Test
    void daysToLongFormatWritesDaysToInTheList() {
        // An event 4 days ahead gives the list a row whose long format can be checked as "4 days
        // to".
        Phone.newEventOn("Xmas party", 4);
        editSetting(2);
        Phone.waitFor("Example:");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);                 // Long
        Phone.command("Save");
        Phone.waitFor("Long format");
        Phone.command("Back");
        Phone.waitFor("4 days to");
    }

    @Test
    void dateFormatMonthFirstIsFollowedByTheDatePicker() {
        editSetting(3);
        // The example starts day first; one DOWN and SELECT switch it to month first before Save.
        Phone.waitFor("Example: 25-12-2006");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitFor("Example: 12-25-2006");
        Phone.command("Save");
        Phone.waitFor("mm dd yyyy");
        Phone.command("Back");
        Phone.waitFor(EventListCanvas.class);
        Phone.newEvent("Picked");
        Phone.edit(1);
        Phone.waitFor("Day+");
        Phone.key('#');
        Phone.keys("28203002");                  // # starts on the day, then year, then month
        Phone.command("Save");
        // The digits split as 28, 2030 and 02, and the event shows them as 28 Feb 2030 even though
        // the month-first format was chosen.
        Phone.waitFor("28 Feb 2030");
        Phone.command("Back");
        // The day-first format is selected again so the rest of the class sees dates in the order
        // it had at the start.
        editSetting(3);
        Phone.waitFor("Date format, for calendar");
        Phone.key(Phone.SELECT);
        Phone.command("Save");
        Phone.waitFor("dd mm yyyy");
    }

    @Test
    void fontSizeAndColorsAreStoredAndUsed() {
        editSetting(4);
        Phone.waitFor("Font size");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);                 // Large
        Phone.waitFor("Example: Large");
        Phone.command("Colors");
        Phone.waitFor("Highlight text color");
        // backColor is read before RIGHT moves a slider, so the assertion after Cancel can show
        // that Cancel discards the change.
        int before = Phone.app.mySettings.backColor;
        Phone.key(Phone.RIGHT);
        Phone.command("Cancel");
        Phone.waitFor("Font size");
        assertEquals(before, Phone.app.mySettings.backColor, "Cancel keeps the old colours");
        Phone.command("Colors");
        Phone.waitFor("Highlight text color");
        int text = Phone.app.mySettings.textColor;
        ColorPickerCanvas picker = (ColorPickerCanvas) Phone.current();
        // The tap point is derived from the default font height: with a line of 16 pixels, y = 16
        // + 1 + 3 × 8 = 41.
        int line = javax.microedition.lcdui.Font.getDefaultFont().getHeight();
        // the top row of the "Highlight text color" header, just below the third back colour slider
        Phone.onEventThread(() -> picker.pointerPressed(picker.getWidth() / 2, line + 1 + 3 * (line / 2)));
        // After the tap on the header, RIGHT still moves a back colour slider, which is why
        // backColor differs after Save while textColor does not.
        Phone.key(Phone.RIGHT);
        Phone.command("Save");
        Phone.waitFor("Font size");
        assertEquals(text, Phone.app.mySettings.textColor, "a tap on the header moves no text slider");
        assertNotEquals(before, Phone.app.mySettings.backColor);
        // The saved back colour must also be the value in Colors.offColor.
        assertEquals(Phone.app.mySettings.backColor, Phone.app.Colors.offColor, "used for highlights");
        Phone.command("Colors");
        Phone.waitFor("Highlight text color");
        // Defaults sets backColor to the display's highlighted background colour at once, before
        // any Save; Cancel then leaves the picker and Save closes the font editor.
        Phone.command("Defaults");
        assertEquals(Phone.app.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND), Phone.app.mySettings.backColor);
        Phone.command("Cancel");
        Phone.command("Save");
        Phone.waitFor("Large");
        // Large is the third choice, reached with two DOWN presses, and is stored as fontSize 2.
        assertEquals(2, Phone.app.mySettings.fontSize);
        Phone.command("Back");
    }

    @Test
    void autoStartIsStoredAndShown() {
        editSetting(5);
        Phone.waitFor("Alarm can auto-start");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);                 // No
        Phone.command("Save");
        Phone.waitFor("Auto-Start [off]");
        // The "off" row text and alarmEnabled false must agree after Save.
        assertEquals(false, Phone.app.mySettings.alarmEnabled);
        Phone.command("Edit");
        Phone.waitFor("Alarm can auto-start");
        // The test turns auto-start back on so the setting ends as it began.
        Phone.key(Phone.SELECT);                 // Yes
        Phone.command("Save");
        Phone.waitFor("Auto-Start [on]");
        Phone.command("Back");
    }

    @Test
    void helpShowsTheVersionAndReturns() {
        Phone.command("Help");
        // Help must show this exact name and version string before OK returns to the list.
        Phone.waitFor("DaysTo(go) Version:02.00");
        Phone.command("OK");
        Phone.waitFor(EventListCanvas.class);
    }
}
