/*
 * Draws a table of six default settings, each shown as a label and a value read from the midlet's
 * SettingsStore, with one row selected. Key and pointer input moves selectedIndex within 0 to
 * maxRows - 1 and repaints. Edit, FIRE or a repeated tap opens the editor for the selected row
 * through the midlet, and Back calls startSyncWait. Row height and gap are measured on the first
 * paint and reused by drawRow and pointerPressed, so pointer hits depend on a paint having
 * happened.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the default settings as rows of label and value.
 * Edit opens the editor of the selected row.
 */
public final class SettingsCanvas extends Canvas
    implements CommandListener {
    private final Midlet_DaysTo midlet;
    private final Command editCommand;
    private final Command backCommand;
    /**
     * Starts at the row passed to the constructor; values 0 to 5 match the rows drawn by paint and
     * the editors in commandAction.
     */
    private int selectedIndex;

    //Row height, measured on the first paint.
    private int rowHeight = -1;
    private int rowGap;
    private int visibleRows;

    /**
     * The number of rows paint draws; moves and pointer hits are bounded by it.
     */
    private int maxRows = 6;


    public SettingsCanvas(Midlet_DaysTo midlet, int rowIndex) {
        this.midlet = midlet;
        this.selectedIndex  = rowIndex;
        editCommand = new Command("Edit", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        addCommand(editCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }



    /**
     * Draws the title and the settings rows.
     * @param g
     */
    public final void paint(Graphics g) {
        final SettingsStore mySettings = midlet.mySettings;

        //Keep face and style, use the configured size.
        Font tableFont = g.getFont();
        // Only the size is changed, so the device's face and style are kept while the stored font
        // size is applied.
        final Font aFont = Font.getFont(tableFont.getFace(),
                tableFont.getStyle(), mySettings.getFontSize());
        g.setFont(aFont);
        midlet.AdwFunc.clearScreen(this, g);

        // rowHeight -1 marks the metrics as unmeasured, so they are taken only once per canvas,
        // from the font in use at that paint. If seven or more rows fit, a one-pixel gap is added
        // between rows.
        if (rowHeight == -1) {
            rowHeight = aFont.getHeight();
            final int contentHeight = midlet.AdwFunc.getContentHeight(this, g);
            visibleRows = contentHeight / rowHeight;
            if (visibleRows < 7) {
                rowGap = 0;
            } else {
                rowGap = 1;
            }
        }
        g.setColor(ColorScheme.blackColor());
        // The title is centered: with a content width of 176 and a text width of 100, x is 38.
        g.drawString("Settings - Defaults",
                (midlet.AdwFunc.getContentWidth(this, g)
                - aFont.stringWidth("Settings - Defaults")) /2,
                0, Graphics.TOP | Graphics.LEFT);

        // Rows start one row height down, below the title.
        int y = rowHeight;
        String daysAheadText;

        // Values other than 0 and 1 print the number itself, so -3 shows "-3 days prior".
        if (mySettings.daysAhead == 0) {
            daysAheadText = "Same day only";
        } else if (mySettings.daysAhead == 1)  {
            daysAheadText = "1 day prior";
        } else {
            daysAheadText = new Integer(mySettings.daysAhead).toString();
            daysAheadText = daysAheadText.concat(" days prior");
        }
        y = drawRow(g, 0, y, "Show", daysAheadText);

        //Max length.
        y = drawRow(g, 1, y, "Desc",
                "Max ".concat(new Integer(mySettings.descriptionLength).toString())
                .concat(" chars"));

        String formatText;
        // Only 1 means the long format; any other value shows Short.
        if (mySettings.daysToFormat == 1) {
            formatText = "Long format";
        } else {
            formatText = "Short format";
        }

        y = drawRow(g, 2, y, "Days to", formatText);


        // Only 0 shows the day first; any other value shows the month first.
        if (mySettings.dateFormat == 0) {
            formatText = "dd mm yyyy";
        } else {
            formatText = "mm dd yyyy";
        }
        y = drawRow(g, 3, y, "Date", formatText);

        // Any size other than small or medium is shown as Large.
        if (mySettings.getFontSize() == Font.SIZE_SMALL) {
            formatText = "Small";
        } else if (mySettings.getFontSize() == Font.SIZE_MEDIUM) {
            formatText = "Medium";
        } else {
            formatText = "Large";
        }
        y = drawRow(g, 4, y, "Font", formatText);

        if (mySettings.alarmEnabled) {
            formatText = "Auto-Start [on]";
        } else {
            formatText = "Auto-Start [off]";
        }
        y = drawRow(g, 5, y, "Alarm", formatText);
    }


    /**
     * Draws one settings row.
     * @param g
     * @param rowCounter
     * @param y
     * @param label
     * @param value
     * @return the y of the next row
     */
    private int drawRow(Graphics g,int rowCounter, int y, String label,
            String value) {
        final int rowWidth;
        rowWidth = midlet.AdwFunc.getContentWidth(this, g);

        final ColorScheme colors = midlet.Colors;

        final Font aFont = g.getFont();
        final int fontHeight = rowHeight;

        // The label column is as wide as the text "Days to" in the current font, and this holds
        // for every row.
        final int labelLength = aFont.stringWidth("Days to");
        boolean selected = rowCounter == selectedIndex;

        //Label background.
        g.setColor(ColorScheme.warningColor());
        g.fillRect(0, y, labelLength, fontHeight);

        //Draw the label.
        g.setColor(colors.borderColor(false));
        g.drawString(label, 1, y, Graphics.TOP | Graphics.LEFT);

        //Highlight the value.
        g.setColor(colors.highlightColor(selected));
        // The value area starts one pixel right of the label column. The selected row takes the
        // scheme's value-entry color, and other rows get pale yellow.
        g.fillRect(labelLength+1, y, rowWidth-labelLength, fontHeight);

        //Draw the value.
        g.setColor(colors.borderColor(selected));
        g.drawString(value, labelLength+3, y, Graphics.TOP | Graphics.LEFT);

        if (label.equals("Font")) {
            // The swatch starts three pixels after the value text, which itself starts three
            // pixels into the value area.
            final int x = 3 + labelLength + aFont.stringWidth(value) + 3;

            //Color swatch
            g.setColor(colors.fillColor(true));
            // The swatch is split diagonally: fillColor(true) fills the box and textColorFor(true)
            // fills the upper-right triangle, so both scheme colors are shown.
            g.fillRect(1 + x, y + 2, 18, fontHeight - 4);

            g.setColor(colors.textColorFor(true));

            g.fillTriangle(1 + x, y + 2,
                    19 + x,
                    2 + y,
                    19 + x,
                    fontHeight - 3 + y);

            //Frame
            g.setColor(ColorScheme.blackColor());
            g.drawLine(x, y + 1,
                    19 + x,
                    - 3 + fontHeight + y);

            g.setColor(ColorScheme.blackColor());
            g.drawRect(x, y + 1,
                    19,
                    fontHeight - 3);
        }

        // The next row's y is this row's y plus the row height and the gap measured on the first
        // paint.
        y += fontHeight + rowGap;
        return y;
    }


    public final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Game actions are tested first; the star and pound keys are checked only when the key
        // maps to none of them.
        switch (gameAction) {
            case UP:
                moveUp();
                return;
            case DOWN:
                moveDown();
                return;
            case LEFT:
                moveToTop();
                return;
            case RIGHT:
                moveToBottom();
                return;
            case FIRE:
                commandAction(editCommand, this);
                return;
            default:
        }
        if (keyCode == KEY_STAR) {
            moveToTop();
            return;
        }
        if (keyCode == KEY_POUND) {
            moveToBottom();
            return;
        }
    }

    public final void pointerPressed(int x, int y) {
        //Row under the pointer; the title takes the first row.
        final int highlightCell = y / (rowHeight + rowGap) - 1;
        if (highlightCell >= maxRows || y <= rowHeight + rowGap) {
            return;
        }
        // A tap on the row that is already selected opens its editor when isRepeatedCall reports a
        // repeat; otherwise the tap only selects the row.
        if (midlet.AdwFunc.isRepeatedCall() && selectedIndex == highlightCell) {
            commandAction(editCommand, this);
            return;
        }
        selectedIndex = highlightCell;
        repaint();
    }


    private void moveUp() {
        // Each move repaints only when the selection actually changes.
        if (selectedIndex > 0) {
            selectedIndex--;
            repaint();
        }
    }

    private void moveDown() {
        if (selectedIndex < maxRows - 1) {
            selectedIndex++;
            repaint();
        }
    }

    private void moveToTop() {
        if (selectedIndex > 0) {
            selectedIndex = 0;
            repaint();
        }
    }

    private void moveToBottom() {
        if (selectedIndex < maxRows -1) {
            selectedIndex = maxRows-1;
            repaint();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == editCommand) {
            // Each editor receives the current row index; an index with no case does nothing.
            switch (selectedIndex) {
                case 0:
                    midlet.editDaysPrior(selectedIndex);
                    break;
                case 1:
                    midlet.editDescriptionLength(selectedIndex);
                    break;
                case 2:
                    midlet.editDaysToFormat(selectedIndex);
                    break;                    
                case 3:
                    midlet.editDateFormat(selectedIndex);
                    break;
                case 4:
                    midlet.editFont(selectedIndex);
                    break;
                case 5:
                    midlet.editAutoStart(selectedIndex);
                    break;
                default:
            }
        }
        
        // Back calls startSyncWait on the midlet.
        if (command == backCommand) {
            midlet.startSyncWait();
        }
    }
}
