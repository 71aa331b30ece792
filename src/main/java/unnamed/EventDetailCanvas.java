/*
 * Draws a five-row detail view of the event the midlet currently holds, one row each for
 * description, start date, time, repeat and prior-warning settings. paint lays the rows out from
 * the font height. Keys and taps move selectedRow between 0 and 4. The Edit command, Fire, or a
 * second tap on the same row opens the editor that matches that row. Events that hold imported
 * data are marked once, in the constructor, and cannot be edited here.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EventDetailCanvas extends Canvas implements CommandListener
{
	private final Midlet_DaysTo midlet;
	private final Command editCommand;
	private final Command deleteCommand;
	private final Command backCommand;
	private int selectedRow;
	/**
	 * -1 until the first paint, which measures the font; pointerPressed relies on paint having run
	 * first.
	 */
	private int rowHeight = -1;
	private int rowGap;
	private int visibleRows;
	private boolean imported = false;

	public EventDetailCanvas(Midlet_DaysTo manager, int item) 
	{
		midlet = manager;
		selectedRow = item;
		editCommand = new Command("Edit", Command.OK, 1);
		deleteCommand = new Command("Delete", Command.OK, 2);
		backCommand = new Command("Back", Command.BACK, 3);
		addCommand(editCommand);
		addCommand(deleteCommand);
		addCommand(backCommand);
		loadImported();
		setCommandListener(this);
	}

	private void loadImported()
	{
		EventRecord r = midlet.myEvents;
		// Checked only once, so a change to the held event after construction is not picked up.
		imported = r.isMultiple();
	}

	public final void paint(Graphics g)
	{
		EventRecord r = midlet.myEvents;

		Font original = g.getFont();
		Font f = Font.getFont(original.getFace(),
							  original.getStyle(),
							  midlet.mySettings.getFontSize());
        g.setFont(f);
		midlet.AdwFunc.clearScreen(this, g);

		// Layout is measured only on the first paint. A row gap of 1 is added when six or more
		// rows fit; for example, 120 pixels of content with 16-pixel rows fits 7 rows, giving a
		// gap of 1.
		if (rowHeight == -1) {
			rowHeight = f.getHeight();
			visibleRows = midlet.AdwFunc.getContentHeight(this, g) / rowHeight;
			if (visibleRows < 6)
				rowGap = 0;
			else
				rowGap = 1;
		}

		String occursText;
		String freqText;
		String startText;
		int offsetY = 0;

		offsetY = drawRow(g, 0, offsetY, "Desc", r.description);
		startText = midlet.AdwFunc.formatDisplayDate(r.startDate, false, true, true);
		offsetY = drawRow(g, 1, offsetY, "Starts", startText);
		startText = midlet.AdwFunc.formatHourMinute(r.currentDate, true);
		// Events without an end date show "All day" in place of the formatted time.
		if (! r.hasEndDate)
            startText = "All day";
		offsetY = drawRow(g, 2, offsetY, "Time", startText);
        occursText = r.getRepeatDescription();
		// A repeat count above one is appended, for example " x3" for a count of 3.
		if (r.repeatCount > 1) {
            occursText += " ";
			occursText += "x";
			occursText += (new Integer(r.repeatCount)).toString();
		}
		offsetY = drawRow(g, 3, offsetY, "Occurs", occursText);
		int frequency;
		// Daily events use the global days-ahead setting; other events use their own frequency
		// index.
		if (r.isDaily())
			frequency = midlet.mySettings.daysAhead;
		else
			frequency = r.getFrequencyIndex();
		if (frequency == 0)
			freqText = "Same day only.";
		else if (frequency == 1)
			freqText = "1 day prior.";
		else {
			freqText = (new Integer(frequency)).toString();
			freqText += " days prior.";
		}
		// The delete mode is appended after the warning text; for example, a frequency of 3 and a
		// delete mode of 2 read "3 days prior. X2.".
		if (r.isManualDelete())
			freqText += " Xm.";
		else {
			freqText += " X";
			freqText += r.deleteMode;
			freqText += ".";
		}
		offsetY = drawRow(g, 4, offsetY, "Show", freqText);
	}

	// イベント詳細の一覧表示
	private int drawRow(Graphics g, int index, int offset, String title, String value)
	{
		// Labels fill a fixed-width column as wide as the text "Snooze" in the current font. The
		// Desc row has no label and spans the full width. The return value is the y offset where
		// the next row starts.
		int width = midlet.AdwFunc.getContentWidth(this, g);
		ColorScheme palette = midlet.Colors;
		Font f = g.getFont();
		int titleWidth = f.stringWidth("Snooze");
		int height = rowHeight;
		boolean selected = (index == selectedRow);

		if (title.equals("Desc")) {
			g.setColor( palette.highlightColor(selected) );
			g.fillRect( 0, offset, width, height);
            g.setColor( palette.borderColor(selected) );
			g.drawString(value, 1, offset, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setColor( ColorScheme.warningColor() );
    		g.fillRect( 0, offset, titleWidth, height );
    		g.setColor( palette.borderColor(false) );
			g.drawString(title, 1, offset, Graphics.LEFT | Graphics.TOP);
            g.setColor( palette.highlightColor(selected) );
			g.fillRect( titleWidth + 1, offset, width - titleWidth, height);
            g.setColor( palette.borderColor(selected) );
			g.drawString(value, titleWidth + 3, offset, Graphics.LEFT | Graphics.TOP);
		}

		return offset + rowHeight + rowGap;
	}

	public final void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);

		// Game actions are tested before the star and pound keys, so a key mapped to a game action
		// never reaches those two branches.
		if (action == Canvas.FIRE) {
			commandAction(editCommand, this);
		}
		else if (action == Canvas.UP) {
			moveUp();
		}
		else if (action == Canvas.DOWN) {
			moveDown();
		}
		else if (action == Canvas.LEFT) {
			moveToTop();
		}
		else if (action == Canvas.RIGHT) {
			moveToBottom();
		}
		else if (keyCode == Canvas.KEY_STAR) {
			moveToTop();
		}
		else if (keyCode == Canvas.KEY_POUND) {
			moveToBottom();
		}
	}

	public final void pointerPressed(int x, int y)
	{
		// Maps the tap to a row by integer division; with rows of 16 pixels and a gap of 1, y = 40
		// gives 40/17 = 2, the Time row. Taps at row 5 or below are ignored.
		int rowSelected = y / (rowHeight + rowGap);

		if (rowSelected >= 5)
			return;
		// A repeated tap on the row that is already selected acts as Edit.
		if (midlet.AdwFunc.isRepeatedCall() &&
			(selectedRow == rowSelected) ) {
			commandAction(editCommand, this);
			return;
		}
		selectedRow = rowSelected;
		repaint();
	}

	private void moveUp()
	{
		if (selectedRow <= 0) return;
		selectedRow -= 1;
		repaint();
	}

	private void moveDown()
	{
		if (selectedRow >= 4) return;
		selectedRow += 1;
		repaint();
	}

	private void moveToTop()
	{
		if (selectedRow <= 0) return;
		selectedRow = 0;
		repaint();
	}

	private void moveToBottom()
	{
		if (selectedRow >= 4) return;
		selectedRow = 4;
		repaint();
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == editCommand) {
			// Edit is refused with an alert for imported events, whichever row is selected.
			if (imported) {
				midlet.showImageAlert(Midlet_DaysTo.TITLE, "This event contains imported data that cannot be edited using DaysTo(go).", null, null);
				return;
			}
			// The row index picks the editor, and the index is passed on to it.
			switch (selectedRow) {
			case 0:
				midlet.showTextEntry(selectedRow);
				break;
			case 1:
				midlet.editStartDate(selectedRow);
				break;
			case 2:
				midlet.editTime(selectedRow);
				break;
			case 3:
				midlet.editRepeat(selectedRow);
				break;
			case 4:
				midlet.editAutoDelete(selectedRow);
				break;
			}
		}
		else if (c == deleteCommand) {
			EventRecord r = midlet.myEvents;
			// Deletion works from the record id and the event's last date.
			midlet.openDeleteEvent(r.recordId, r.lastDate);
		}
		else if (c == backCommand) {
			midlet.startSyncWait();
		}
	}
}
