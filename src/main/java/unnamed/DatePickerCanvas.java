package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

////////////////////////////////////////////////////////////////////////////
// Date-cursor canvas class
//
// This is the main date picker, with a box at the top
// for "type-in", with a cursor to change day/month/year
//
// The parsing of the user input happens after any key press.
// If a field reaches 2 (or 4 in the case of year) digits in length,
// the next field is automatically made active.
//
////////////////////////////////////////////////////////////////////////////
// References outside of this class:
//   DateTools.java
//   ColorScheme.java
////////////////////////////////////////////////////////////////////////////
public final class DatePickerCanvas extends Canvas implements CommandListener
{
	private final Midlet_DaysTo midlet;				// Midlet
	private DateTools dateUtil;
	private final Command cancelCommand;
	private final Command saveCommand;
	private final Command yesCommand;
	private final Command noCommand;
	
	public Date currentDate;						// Picked date
	public Date seriesStart;						// Original start date (its time of day is kept)
	public Date lastDate;							// Previously picked date
	/**
	 * 0 is day, 1 month, 2 year, 3 the calendar grid.
	 */
	public int focusField = 0;						// Field selected (3 = calendar)
	public int fieldGap = 1;						// Field gap
	public String dayText = "";
	public String monthText = "";
	public String yearText = "";
	public boolean invalidInput = false;
	public boolean saving = false;					// Saving in progress ?
	public int startOffset = -1;					// Weekday for 1st day of the month
	public int daysInMonth = -1;
	public int gridTop = -1;
	public int gridLeft = -1;
	public int lineHeight = -1;
	public int cellWidth = -1;
	/**
	 * Indexed by field number 0-2 and filled by paint for pointer hit tests; -1 until the first
	 * paint.
	 */
	public int[] fieldStartX = new int[3];
	public int[] fieldEndX = new int[3];
	
	
	
	public DatePickerCanvas(Midlet_DaysTo midlet)
	{
		this.midlet = midlet;
		
		this.dateUtil = midlet.AdwFunc;
		
		initFields();
		
				
		saveCommand = new Command("Save", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		yesCommand = new Command("Yes", Command.OK, 1);
		noCommand = new Command("No", Command.CANCEL, 2);
		this.addCommand(saveCommand);
		this.addCommand(cancelCommand);
		
		applyDateFormat();
		
		// Start with the calendar in focus
		focusField = 3;
		
		setCommandListener(this);
	}
	
	
	
	// Apply date format selection from settings
	private void applyDateFormat() {
		
		if (midlet.mySettings.dateFormat == 0)
		{
			focusField = 0;
			return;
		}
		
		focusField = 1;
	}
	
	
	
	// Initialize class fields
	private void initFields()
	{
		
		fieldStartX[0] = -1;
		fieldStartX[1] = -1;
		fieldStartX[2] = -1;
		fieldEndX[0] = -1;
		fieldEndX[1] = -1;
		fieldEndX[2] = -1;
		focusField = 3;
		
		EventRecord ev = midlet.myEvents;
		// Both start from the event's start date. seriesStart is not changed here and later
		// supplies the time of day.
		this.currentDate = ev.startDate;
		
		seriesStart = ev.startDate;
	}
	
	
	
	// Draw the picker
	public final void paint(Graphics g)
	{
		DateTools d = this.dateUtil;
		
		// Draw "in progress" message and return
		if (this.saving)
		{
			d.drawCenteredMessage(this, g, midlet, "Saving Event...");
			return;
		}
		
		// Font size from settings
		g.setFont(Font.getFont(g.getFont().getFace(), g.getFont().getStyle(),
				midlet.mySettings.getFontSize()));
		
		d.clearScreen(this, g);

		// Get a calendar using the user's timezone
		Calendar cal;
		cal = Calendar.getInstance();
		cal.setTime(this.currentDate);
		
		// Header
		int x = 9;
		
		// drawHeaderLabel returns a width, not a position. x restarts from the width of "Aug" plus
		// fieldGap, and the starting 9 only places the month name.
		x = this.drawHeaderLabel(g, x, cal);
		
		int m, sco, som, sm;
		String mt, sc;
		
		// Draw date
		if (midlet.mySettings.dateFormat == 0)
		{
			// Day
			m = 0;
			sco = DateTools.getDayOfMonth(cal);
			som = 1;
			sc = this.dayText;
			sm = DateTools.getMonth(cal);
			mt = this.monthText;
		}
		else
		{
			// Month
			m = 1;
			sco = DateTools.getMonth(cal);
			som = 0;
			sc = this.monthText;
			sm = DateTools.getDayOfMonth(cal);
			mt = this.dayText;
		}
		
		// m is the field drawn first (day for dateFormat 0, month otherwise) and som the second.
		// The recorded start includes the 10-pixel gap, so the tap target covers it.
		this.fieldStartX[m] = x;
		x += 10;
		
		x = this.drawDateField(g, x, sco, (this.focusField == m), sc, m);
		this.fieldEndX[m] = x;

		// Dash
		x = this.drawLabel(g, x, "-");
		this.fieldStartX[som] = x;
		
		x = this.drawDateField(g, x, sm, (this.focusField == som), mt, som);
		this.fieldEndX[som] = x;

		// Dash
		x = this.drawLabel(g, x, "-");
		this.fieldStartX[2] = x;
		
		int year = DateTools.getYear(cal);
		x = this.drawDateField(g, x, year, (this.focusField == 2), this.yearText, 2);
		this.fieldEndX[2] = x;
		x += 3;
		
		this.drawSubtitle(g, x, cal);
		
		// Day and month dates, selection box
		this.drawCalendar(g, cal);
		
		// Help
		this.drawHelp(g);
	}
	
	
	
	// Draw the month grid, highlight the selected day
	// and mark today with a rectangle
	private void drawCalendar(Graphics g, Calendar cal)
	{
		Calendar cal2;
		int ysel = -1, xsel = -1;
		int inc;
		
		Font f = g.getFont();
		int height = f.getHeight();	// Line height
		
		// Rows available to address the calendar
		int rows;
		// With eight or more lines of content, the grid starts 2 pixels further below the header.
		rows = (this.dateUtil.getContentHeight(this, g) / height);
		// Shift down if more room
		if (rows < 8)
			inc = height;
		else
			inc = height + 2;
		
		// Allow 2space in addition to the 2digits
		int dayWidth = (f.charWidth('0') + 2);
		
		int x = 2, y = inc;
		
		// Store for the pointer hit test
		this.lineHeight = height;
		// Each cell holds two digit slots, each the width of '0' plus 2 pixels.
		this.cellWidth = dayWidth * 2;
		
		// Get day value from the current calendar object
		int dayValue;
		// -1 matches no day, so nothing is highlighted while typed input is invalid.
		if (this.invalidInput)
			dayValue = -1;
		else
			dayValue = DateTools.getDayOfMonth(cal);
		
		// Move to the 1st of the month to get
		// the first weekday and the number of days
		cal2 = DateTools.setFirstOfMonth(cal);
		
		// Get the first weekday of the month
		int wd = DateTools.getDayOfWeek(cal2);
		
		int days = this.dateUtil.getDaysInMonth(cal2);
		
		// Month and year of the displayed date
		int cr = DateTools.getMonth(cal);
		int csa = DateTools.getYear(cal);
		
		// Get month and year value and
		// see if they are the current
		// date (so we can highlight)
		int todayValue = -1;
		int cy = DateTools.getYear(cal2 = DateTools.getCalendar(false));
		int cu = DateTools.getMonth(cal2);
		if (cy == csa && cu == cr)
			todayValue = DateTools.getDayOfMonth(cal2);
		
		// Week starts on Monday
		switch (wd)
		{
			case Calendar.MONDAY:
				wd = 0;
				break;
			case Calendar.TUESDAY:
				wd = 1;
				break;
			case Calendar.WEDNESDAY:
				wd = 2;
				break;
			case Calendar.THURSDAY:
				wd = 3;
				break;
			case Calendar.FRIDAY:
				wd = 4;
				break;
			case Calendar.SATURDAY:
				wd = 5;
				break;
			case Calendar.SUNDAY:
				wd = 6;
				break;
		}
		
		int i = 1;
		int iMonth = 0;
		
		// If only 6 rows available,
		// see if we need to shift up
		boolean moveUp = false;
		// The selected day sits in a sixth week row once it passes 35 - wd. With wd = 6 (month
		// starts on Sunday), day 30 falls in cell 36. On short screens the first new row is then
		// not shifted down, so the second week overdraws the first and the selected week stays
		// within five rows.
		if (rows < 7 && dayValue > (35 - wd))
			moveUp = true;
		
		// Store offset and
		// days in this month
		this.startOffset = wd;
		this.daysInMonth = days;
		this.gridTop = y;
		this.gridLeft = x;
		
		// Draw first background
		drawRowBackground(g, x, y, 0);
		g.setColor(ColorScheme.contrastColor(false));
		
		do
		{
			// Work out positions
			x = 2 + (wd * 2) * dayWidth;
			
			// Get the day
			// pad the number
			String ds = DateTools.padNumber(i, 2);
			
			// If first char is 0, make into " "
			if (ds.charAt(0) == '0')
				ds = new String(" ").concat(ds.substring(1));
			
			// If currently selected day,
			// draw the highlight
			if (i == dayValue)
			{
				g.setColor(
				ColorScheme.activeColor((this.focusField == 3)));
				g.fillRect(x, y, f.stringWidth("00") + 4, f.getHeight());
				g.setColor(
				ColorScheme.contrastColor((this.focusField == 3)));
				g.drawString(ds, x + 3, y, Graphics.LEFT | Graphics.TOP);
				g.setColor(ColorScheme.contrastColor(false));
			}
			
			// Draw day
			else
				g.drawString(ds, x + 3, y, Graphics.LEFT | Graphics.TOP);
			
			// If "today" in current view
			if (i == todayValue)
			{
				xsel = x;
				ysel = y;
			}
			
			i++;
			
			// Next day, check weekday value
			wd++;
			if (wd > 6)
				wd = 0;
			
			// New row
			if (wd == 0 && i <= days)
			{
				if (moveUp == true)
					moveUp = false;
				else
				{
					y += height;		// Shift down
					iMonth++;
					
					// iMonth alternates between 0 and 1 to pick the row tone.
					if (iMonth > 1)	// Rotate colors
						iMonth = 0;
				}
				
				drawRowBackground(g, 2, y, iMonth);
			}
			
		} while (i <= days);
		
		// If current month/year,
		// draw today selector
		if (xsel > -1)
		{
			g.setColor(ColorScheme.redColor());
			g.drawRect(xsel + 1, ysel,
					f.stringWidth("00") + 4 - 2, f.getHeight() - 2);
		}
	}
	
	
	
	// Draw row background colour
	// (alternate between two tones, row-by-row)
	private void drawRowBackground(Graphics g, int x, int y, int x2)
	{
		Font f = g.getFont();
		int dayWidth = (f.charWidth('0') + 2);
		int height = f.getHeight();
		
		g.setColor(ColorScheme.altRowColor(x2));
		g.fillRect(x, y, 2 * dayWidth * 7, height);
		
		// Draw complete border
		g.setColor(ColorScheme.shadowColor());
		g.drawRect(x, y - 1, 2 * dayWidth * 7, height);
		
		// Week divider
		for (int d = 1; d < 7; d++)
			g.drawLine(x + (2 * dayWidth) * d, y,
					x + (2 * dayWidth) * d, y + height - 2);
		
		// Top border
		if (y == 0)
			g.drawLine(x, 0, 2 * dayWidth * 7, 0);
	}
	
	
	
	// Draw top-left label (month)
	private int drawHeaderLabel(Graphics g, int x, Calendar cal)
	{
		String s = this.dateUtil.monthAbbrev(cal);
		
		// Draw month
		g.setColor(ColorScheme.grayColor());
		
		// Don't overwrite the invalid message
		if (!this.invalidInput)
			g.drawString(s, x, 0, Graphics.LEFT | Graphics.TOP);
		
		Font f = g.getFont();
		
		// Measuring the fixed sample "Aug" keeps the fields from moving as the month name changes
		// width.
		return f.stringWidth("Aug") + this.fieldGap;
	}
	
	
	
	// Write the day, month or year field
	private int drawDateField(Graphics g, int x, int value, boolean selected, String text, int field)
	{
		// Typed text is shown as entered; otherwise the current value is padded to 2 digits, or 4
		// for the year.
		String s = "";
		ColorScheme c = midlet.Colors;
		
		Font f = g.getFont();
		
		// Create string
		if (text.length() > 0)
			s += text;
		else
		{
			if (field == 2)
				s += DateTools.padNumber(value, 4);		// Year
			else
				s += DateTools.padNumber(value, 2);		// Day, month
		}
		
		// Draw highlight
		g.setColor(c.fillColor(selected));
		g.fillRect(x, 0, f.stringWidth(s) + 1, f.getHeight());
		
		// Draw text
		g.setColor(c.textColorFor(selected));
		g.drawString(s, x + 1, 0, Graphics.LEFT | Graphics.TOP);
		
		// The next x is the text width, plus 1 pixel of highlight padding, plus fieldGap.
		return x + f.stringWidth(s) + 1 + this.fieldGap;
	}
	
	
	
	// Draw top-right label
	private void drawSubtitle(Graphics g, int x, Calendar cal)
	{
		// Always draw weekday
		String s = this.dateUtil.weekdayName(cal);
		
		// Draw weekday
		g.setColor(ColorScheme.grayTextColor());
		
		// Don't overwrite the invalid message
		if (!this.invalidInput)
			g.drawString(s, x, 0, Graphics.LEFT | Graphics.TOP);
	}
	
	
	
	private int drawLabel(Graphics g, int x, String s)
	{
		Font f = g.getFont();
		
		// Draw "-"
		g.setColor(ColorScheme.darkColor());
		g.drawString(s, x, 0, Graphics.LEFT | Graphics.TOP);
		x += f.stringWidth(s);
		
		return x;
	}
	
	
	
	// Write help, as far as the screen height allows
	private void drawHelp(Graphics g)
	{
		int hp = 7, k = 2;
		Font f = g.getFont();
		int h = f.getHeight();
		int rows;
		rows = (this.getHeight() / h);
		
		// For any screen width
		if (rows > 10)
			hp = 8;
		
		// The tip needs rows > hp + 2; afterwards hp and k bring the legend's test to the same
		// bound, so the legend appears exactly when the tip does. With 11 rows, hp is 8, the tip
		// goes on row 8 and the legend on rows 9 and 10.
		if (rows > hp + 2)
		{
			g.setColor(0);
			
			// Help string
			g.drawString("Tip: Use * and #",
					3, h * hp, Graphics.LEFT | Graphics.TOP);
			hp++;
			k = 1;
		}
		
		if (rows > hp + k)
		{
			g.setColor(0);
			
			// Key code legend
			g.drawString("*", 3, h * hp, Graphics.LEFT | Graphics.TOP);
			g.drawString("#", 3, h * (hp + 1), Graphics.LEFT | Graphics.TOP);
			
			// Accelerators of fields
			// not in focus are drawn grey
			g.setColor(0x808080);
			
			// The day accelerators also show as active in calendar focus, since * and # there
			// switch to the day field.
			if (this.focusField == 0 || this.focusField == 3)
				g.setColor(0);
			
			g.drawString("Day-", 3 + f.stringWidth("# "),
								h * hp, Graphics.LEFT | Graphics.TOP);
			g.drawString("Day+", 3 + f.stringWidth("# "),
								h * (hp + 1), Graphics.LEFT | Graphics.TOP);
			g.setColor(0x808080);
			
			if (this.focusField == 1)
				g.setColor(0);

			// Each column starts after the width of the labels before it, measured with the "+"
			// forms.
			g.drawString("Month-", 3 + f.stringWidth("# Day+ "),
									h * hp, Graphics.LEFT | Graphics.TOP);
			g.drawString("Month+", 3 + f.stringWidth("# Day+ "),
									h * (hp + 1), Graphics.LEFT | Graphics.TOP);
			g.setColor(0x808080);

			if (this.focusField == 2)
				g.setColor(0);

			g.drawString("Year-", 3 + f.stringWidth("# Day+ Month+ "),
									h * hp, Graphics.LEFT | Graphics.TOP);
			g.drawString("Year+", 3 + f.stringWidth("# Day+ Month+ "),
									h * (hp + 1), Graphics.LEFT | Graphics.TOP);

		}
		
		else if (rows == 9)
		{
			// Just the tip
			g.setColor(0);
			
			g.drawString("Tip: Use * and #",
					3, h * 7, Graphics.LEFT | Graphics.TOP);
			
			if (midlet.mySettings.dateFormat == 1)
				g.drawString("to change M/D/Y",
						3, h * 8, Graphics.LEFT | Graphics.TOP);
			else
				g.drawString("to change D/M/Y",
						3, h * 8, Graphics.LEFT | Graphics.TOP);
		}
		
		else if (rows == 8)
		{
			g.setColor(0);
			
			g.drawString("Tip: Use * and #",
					3, h * 7 + 1, Graphics.LEFT | Graphics.TOP);
		}

	}
	
	
	
	// Key press
	public final void keyPressed(int keyCode)
	{
		int gameAction = 0;
		
		// Numpad
		if (keyCode >= Canvas.KEY_NUM0
				&& keyCode <= Canvas.KEY_NUM9)
			this.typeDigit(keyCode - Canvas.KEY_NUM0);
		
		else
		{
			switch (keyCode)
			{
				// Field accelerators
				case Canvas.KEY_POUND:	// #
					
					this.shiftField(1);
					return;
				
				case Canvas.KEY_STAR:	// *
					
					this.shiftField(-1);
					return;
			}
			
			// Rocker
			gameAction = getGameAction(keyCode);
			
			switch (gameAction)
			{
				case UP:
					
					this.previousWeek();
					break;
					
				case DOWN:
					
					this.nextWeek();
					break;
					
				case LEFT:
					
					this.previousDay();
					break;
					
				case RIGHT:
					
					this.nextDay();
					break;
					
				// FIRE acts exactly like the Save command.
				case FIRE:
					
					// Trigger save action
					this.commandAction(saveCommand, this);
					break;
			}
		}
	}
	
	
	
	// Input validation
	
	private void validateInput(int check)
	{
	
		this.invalidInput = false;
		
		// Don't allow the day to exceed 31
		// or the month to exceed 12
		int dayValue = this.dateUtil.parseIntOrDefault(this.dayText, 0);
		int monthValue = this.dateUtil.parseIntOrDefault(this.monthText, 0);
		int yearValue = this.dateUtil.parseIntOrDefault(this.yearText, 0);
		
		// Values over 31 (or over 12 for the month) are clamped and flagged, so "45" becomes "31".
		if (dayValue > 31)
		{
			dayValue = 31;
			this.dayText = "31";
			this.invalidInput = true;
		}
		
		if (monthValue > 12)
		{
			monthValue = 12;
			this.monthText = "12";
			this.invalidInput = true;
		}
		
		// If there are at least 2 digits in day,
		// and the focus is in the day field,
		// move focus to the next field (when
		// a digit was typed, check is 0)
		if (this.focusField == 0)
		{
			// Setting the flag marks a one-digit entry as incomplete. The clearing of typed text
			// below is then skipped, so the digit stays on screen waiting for the second one.
			if (this.dayText.length() < 2 && check == 0)
			{
				// Do nothing
				this.invalidInput = true;
			}
			else if (check == 0)
				this.moveFocus(1);
			else if (check != 0 && this.dayText.length() == 1)
			{
				// If action key was hit, force to 2 chars long,
				// padded at the beginning with a 0
				this.dayText = new String("0").concat(this.dayText);
			}
		}
		else if (this.focusField == 1)
		{
			// Month
			if (this.monthText.length() < 2 && check == 0)
			{
				// Do nothing
				this.invalidInput = true;
			}
			else if (check == 0)
				this.moveFocus(1);
			else if (check != 0 && this.monthText.length() == 1)
				// If action key was hit, force to 2 chars long,
				this.monthText = new String("0").concat(this.monthText);
		}
		else if (this.focusField == 2)
		{
			// Year
			if ((this.yearText.length() >= 4 || check != 0))
			{
				// Move
				if (check == 0)
					this.moveFocus(1);
			}
		}
		
		// check is 0 when a digit was typed, 1 or -1 to move focus forward or back, and 9 to
		// revalidate without moving. Only 1 and -1 move focus here.
		if ((check != 0) && (check != 9))
			this.moveFocus(check);
			
		// Check for invalid date
		Calendar cal;
		cal = Calendar.getInstance();
		cal.setTime(this.currentDate);
		
		// Day, month, year
		int cu = cal.get(Calendar.DAY_OF_MONTH);
		// Moving to day 1 before changing year and month stops the lenient Calendar from rolling
		// over. Without it, 31 January set to month 2 would land in early March.
		cal.set(Calendar.DAY_OF_MONTH, 1);	// First day, for numdays calc
		
		if (yearValue > 0)
			cal.set(Calendar.YEAR, yearValue);
		
		if (monthValue > 0)
			cal.set(Calendar.MONTH, monthValue - 1);
		
		// Number of days
		int days = this.dateUtil.getDaysInMonth(cal);
		
		// Without a typed day,
		// keep the current day
		if (dayValue > 0)
			cu = dayValue;
		
		// Test
		if (cu > days)
			this.invalidInput = true;
		else
		{
			// Valid date, reset
			// the day of the month
			cal.set(Calendar.DAY_OF_MONTH, cu);
			
			// Update date
			if (check != 0)
			{
				this.currentDate = cal.getTime();
				
				this.dayText = "";
				this.monthText = "";
				this.yearText = "";
			}
		}
		
		// If we're in the calendar field,
		// and the date is invalid,
		// revert to the 1st of the month
		if (this.focusField == 3
				&& this.invalidInput)
		{
			this.currentDate = DateTools.firstOfMonth(currentDate);
			
			this.invalidInput = false;
			this.dayText = "";
			this.monthText = "";
			this.yearText = "";
		}
		
		// While the year is still being typed,
		// keep its text
		if (!this.invalidInput && this.yearText.length() < 4 && this.focusField == 2)
		{
			this.currentDate = cal.getTime();
			
			this.dayText = "";
			this.monthText = "";
		}
		// Valid date, store values
		else if (!this.invalidInput)
		{
			this.currentDate = cal.getTime();
			
			this.dayText = "";
			this.monthText = "";
			this.yearText = "";
		}
		
		this.repaint();
	}
	
	
	
	// Input validation (moveFocus)
	private void moveFocus(int check)
	{
		// dateFormat 0 cycles day, month, year; any other format cycles month, day, year, matching
		// the order drawn on screen. Any check other than 1 steps backwards, and calendar focus
		// (3) is left unchanged.
		if (midlet.mySettings.dateFormat == 0)
		{
			// Move
			switch (this.focusField)
			{
				// Day has focus
				case 0:
					
					if (check == 1)
					{
						// Forward, move to month
						this.focusField = 1;
					}
					else
					{
						// Back, move to year
						this.focusField = 2;
					}
					
					break;
				
				// Month has focus
				case 1:
					
					if (check == 1)
						this.focusField = 2;
					else
						this.focusField = 0;
					
					break;
				
				// Year has focus
				case 2:
					
					if (check == 1)
						this.focusField = 0;
					else
						this.focusField = 1;
					
					break;
			}
		}
		else
		{
			// Move
			switch (this.focusField)
			{
				// Day has focus
				case 0:
					
					if (check == 1)
						this.focusField = 2;
					else
						this.focusField = 1;
					
					break;
				
				// Month has focus
				case 1:
					
					if (check == 1)
						this.focusField = 0;
					else
						this.focusField = 2;
					
					break;
				
				// Year has focus
				case 2:
					
					if (check == 1)
						this.focusField = 1;
					else
						this.focusField = 0;
					
					break;
			}
		}
	}
	
	
	
	// Numpad input (called from keyPressed method)
	private void typeDigit(int digit)
	{

		// Digits are ignored while the calendar grid has focus.
		if (this.focusField == 3)
			return;
		else if (this.focusField == 0)
		{
			this.dayText = this.appendDigits(this.dayText, digit);
			
			this.validateInput(0);
		}
		else if (this.focusField == 1)
		{
			this.monthText = this.appendDigits(this.monthText, digit);
			
			this.validateInput(0);
		}
		else if (this.focusField == 2)
		{
			this.yearText = this.appendDigits(this.yearText, digit);
			this.validateInput(0);
		}
	}
	
	
	
	// Input string appender
	private String appendDigits(String text, int digit)
	{
		int max = 2;
		
		// Convert key value to string
		String s = new Integer(digit).toString();
		
		// Year
		if (this.focusField == 2)
			max = 4;
		
		// If 2 (or 4) chars long already, discard the old digits and just
		// use the current digit as the day or month number, or start the
		// year number again
		if (text.length() == max || text.length() == 0)
			text = s;
			
		// Else append the digit
		else
			text = text.concat(s);
		
		return text;
	}
	
	
	
	// Pointer press
	public final void pointerPressed(int x, int y)
	{
		boolean redraw = false;
		
		// Date bar, too much whitespace
		// above the date, make it clickable
		for (int f = 0; f < 3; f++)
		{
			if (y < this.lineHeight + 1)
			{
				// The bounds come from the last paint. The start of the first field includes the
				// 10-pixel gap before it.
				if (x > this.fieldStartX[f] - 1
						&& x < this.fieldEndX[f] + 1)
				{
					// Revalidating first applies or keeps the text typed into the old field before
					// focus moves to the tapped one.
					this.validateInput(9);
					this.focusField = f;
					redraw = true;
					break;
				}
			}
		}
		
		// If we didn't change the formatted fields,
		// evaluate calendar hit
		if (!redraw)
			redraw = this.handlePointerHit(x, y);
		
		// Fire repaint
		if (redraw)
			this.repaint();
	}
	
	
	
	// Interpret pointer hit,
	// returns true if action was taken
	private boolean handlePointerHit(int x, int y)
	{
		int top = this.gridTop;
		int left = this.gridLeft;
		int cellWidth = this.cellWidth;
		// Cells are numbered from 1 across rows of seven. Day 1 sits at startOffset + 1 and the
		// last day at startOffset + daysInMonth. For example, a month starting on Saturday (offset
		// 5) with 31 days ends at cell 36, which needs six rows.
		int startOffset = this.startOffset + 1;	// Cell of the 1st day (1-indexed)
		int lastCell = this.startOffset + this.daysInMonth;
		
		// Five or six rows
		int rows = 5;
		if (lastCell > 35)
			rows = 6;
			
		int height = rows * this.lineHeight;
		int width = 7 * cellWidth;
		int right = left + width;		// Grid right
		int bottom = top + height;		// Grid bottom
		int row = 0;
		int col = 0;
		
		// If we are within the calendar's box vertically
		if (y >= top && y <= bottom)
		{
			// If we are within the calendar's box horizontally
			if (x >= left && x <= right)
			{
				// We are in the grid (but may be in a part
				// that does not contain a number)
				// work out which row/column we're on,
				// row/cells start at 1
				row = (1 + ((y - top) / this.lineHeight));

				col = (1 + ((x - left) / cellWidth));
				
				// Now work out our cell number
				// Row is 1-indexed, so (row - 1)
				// (our row * cells) + col is our absolute address
				int cellNumber = ((7 * (row - 1)) + col);
				
				// Taps on empty cells before the 1st or after the last day move to the first day
				// of the neighbouring month.
				if (cellNumber < startOffset)
				{
					// Before the 1st: first day of the previous month
					this.currentDate = DateTools.addMonths(
							this.currentDate, -1, 31);
					
					this.currentDate = DateTools.firstOfMonth(currentDate);
				}
				else if (cellNumber > lastCell)
				{
					// After the last day: first day of the next month
					this.currentDate = DateTools.endOfMonth(this.currentDate);
					
					this.currentDate = DateTools.addDays(this.currentDate, 1);
				}
				else
				{
					// Offset the day by
					// number of month days
					int dayNumber = ((cellNumber - startOffset) + 1);

					this.currentDate = DateTools.firstOfMonth(this.currentDate);
					this.currentDate = DateTools.addDays(this.currentDate, dayNumber - 1);
				}
				
				this.focusField = 3;
				this.invalidInput = false;
				
				// A second tap on the same day counts as a double tap and saves. lastDate is set
				// afterwards, so the first tap only selects.
				if (this.dateUtil.isRepeatedCall() && this.currentDate.equals(this.lastDate))
				{
					// Double-tapped with the selection pen
					this.commandAction(saveCommand, this);
				}
				
				this.lastDate = this.currentDate;
				
				// Acted
				return true;
			}
			else
				return false;
		}
		else
			return false;
		
	}
	
	
	
	private void previousWeek()
	{
		if (focusField == 3)
		{
			Date d = DateTools.addDays(this.currentDate, -7);
			
			if (this.dateUtil.getMonth(d) !=
				this.dateUtil.getMonth(currentDate))
			{
				// Going up out of the month moves focus to the month field instead of changing the
				// date.
				this.focusField = 1;
			}
			else if(this.canChangeDate())
			{	
				this.currentDate = d;
			}
		}
		
		this.validateInput(9);
	}
	
	
	
	private void shiftField(int dir)
	{
		if (this.focusField == 0)
		{
			this.adjustField(this.dayText, 0, dir);

			this.validateInput(9);
			return;
		}
		else if (this.focusField == 1)
		{
			this.adjustField(this.monthText, 1, dir);

			this.validateInput(9);
			return;
		}
		else if (this.focusField == 2)
		{
			this.adjustField(this.yearText, 2, dir);
			
			this.validateInput(9);
			return;
		}
		
		// In calendar focus, * and # only move focus to the day field; the date is left unchanged.
		this.focusField = 0;
		this.validateInput(9);
	}
	
	
	
	
	// Dir: -1 (*)
	//       1 (#)
	private void adjustField(String text, int field, int dir)
	{
		
		// If the field has typed text,
		// offset that text, otherwise
		// work with whole date
		
		// If field isn't empty
		if (text.length() > 0)
		{
			text = this.offsetValue(text, dir);
			
			// Store the offset text back in its field
			if (field == 0)
			{
				this.dayText = text;
			}
			else if (field == 1)
			{
				this.monthText = text;
			}
			else
			{
				this.yearText = text;
			}
		}
		
		// Whole date
		else
		{
			Date h = null;
			
			if (field == 0)
			{
				// Days
				h = DateTools.addDays(this.currentDate, dir);
			}
			else if (field == 1)
			{
				// Month
				h = DateTools.addMonths(this.currentDate, dir, -1);
			}
			else
			{
				// Year
				h = DateTools.addYears(this.currentDate, dir);
			}
			
			if(this.canChangeDate())
			{
				this.currentDate = h;
			}
		}
	}
	
	
	
	// Offset string (val) by offset (dir)
	private String offsetValue(String val, int dir)
	{
		int d = 0;
		d = this.dateUtil.parseIntOrDefault(val, d);	// 0 default
		d += dir;
		// Empty text counts as 0, so # on an empty field gives "1", and "09" gives "10".
		return val = new Integer(d).toString();
	}
	
	

	private void nextWeek()
	{
		if (this.focusField == 3)
		{
			Date d = DateTools.addDays(this.currentDate, 7);
			
			if(this.canChangeDate())
			{
				this.currentDate = d;
			}
		}
		else
		{	
			// From a text field, Down returns focus to the calendar without moving the date.
			this.focusField = 3;
		}
		
		this.validateInput(9);
	}
	



	private void previousDay()
	{
		if (this.focusField == 3)
		{
			Date d = DateTools.addDays(this.currentDate, -1);
			
			if(this.canChangeDate())
			{
				this.currentDate = d;
				this.validateInput(9);
			}
		}
		else
		{
			// Modifying the field contents
			this.validateInput(-1);
		}
	}
	
	

	
	private void nextDay()
	{
		if (this.focusField == 3)
		{
			Date d = DateTools.addDays(this.currentDate, 1);
			
			if(this.canChangeDate())
			{
				this.currentDate = d;
				this.validateInput(9);
			}
		}
		else
		{
			// Modifying the field contents
			this.validateInput(1);
		}
	}

	
	
	// Date changes are currently unrestricted
	private static boolean canChangeDate()
	{
		return true;
	}
	
	
	
	public final void commandAction(Command c, Displayable d)
	{
		if (c == saveCommand ||
			c == yesCommand)
		{
			// Applies any typed text and moves focus forward before the date is checked.
			this.validateInput(1);
			
			// Stop if input is invalid
			if (this.invalidInput)
			{
				// validateInput(1) above moved focus forward; stepping back leaves the user on the
				// field that holds the bad value.
				this.validateInput(-1);
				midlet.showAlertOn(Midlet_DaysTo.TITLE, "Invalid date", AlertType.WARNING, this, true);
				return;
			}
			
			// If user said "yes", use
			// the end of the month
			Date date = currentDate;
			
			// Yes comes from the month-end alert below and moves the date to the end of its month.
			if (c == yesCommand)
				date = DateTools.endOfMonth(currentDate);
				
			
			// If the event is End-of-Month based
			final EventRecord Ev = midlet.myEvents;
			
			// Display warning if true
			if (Ev.periodType == 2)
			{
				Date e = DateTools.endOfMonth(date);
				
				// If this is an EOM cycle ensure the date is actually an end of month date.
				if (this.dateUtil.daysBetween(date, e) != 0)
				{
					String DateYes = "CONFIRM ?";
					DateYes += "\n\nThe interval for this event series is set to 'Month-End',";
					DateYes += " but the date you have selected (";
					DateYes += this.dateUtil.formatDayMonth(date);
					DateYes += ") is not an end of month date.";
					DateYes += "\n\nDo you wish to change the series start date to: ";
					DateYes += this.dateUtil.formatDayMonth(e);
					
					final Alert a = new Alert(Midlet_DaysTo.TITLE, DateYes, null, AlertType.WARNING);
					
					// FOREVER keeps the alert up until Yes or No is chosen; both return to this
					// listener.
					a.setTimeout(Alert.FOREVER);
					a.addCommand(yesCommand);
					a.addCommand(noCommand);
					a.setCommandListener(this);
					Display.getDisplay(midlet).setCurrent(a);
					return;
				}
			}
			
			
			// Get amount of time
			// since midnight from the series start date
			long tod = this.dateUtil.millisSinceMidnight(seriesStart);
			
			// Picked date without time
			long od = DateTools.startOfDay(date).getTime();
			
			// Add on amount of time in rid day to get time set to same as series start date
			date = new Date(od + tod);
			
			EventRecord e = midlet.myEvents;
			
			// Unchanged date, nothing to update
			if (this.dateUtil.compareDates(e.startDate, date, false) == 0)
			{
				midlet.commitEvent(true);
				return;
			}
			
			// Show on canvas
			this.saving = true;
			this.repaint();
			// serviceRepaints makes the "Saving Event..." screen paint before commitAction runs,
			// rather than after it returns.
			this.serviceRepaints();
			
			e.setCurrentDate(DateTools.getNow(false));
			
			// Assign new startDate
			e.setStartDate(date);
			
			midlet.commitAction(e, Midlet_DaysTo.ACTION_COMMIT);
		}
		else if (c == cancelCommand)
			// Commit unchanged event
			midlet.commitEvent(false);
		else if (c == noCommand)
		{
			// Return to picker
			Display.getDisplay(midlet).setCurrent(this);
			return;
		}
	}
}
