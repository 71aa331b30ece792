package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * ColorPickerCanvas.java
 *
 * Highlight color picker.
 */
public final class ColorPickerCanvas extends Canvas implements CommandListener {
	private final Midlet_DaysTo midlet;
	private final FontSizeSettingsScreen returnTarget;
	private final DateTools adwFunc;
	private final Command saveCommand, cancelCommand, defaultsCommand;
	
	/**
	 * Rows 0-2 are the back color sliders and rows 3-5 the text color sliders; keyPressed wraps
	 * the index within 0-5.
	 */
	private int selectedRow = 0;
	/**
	 * Slider values run 0-51, one step per five levels of a color byte, since 255 / 5 = 51.
	 */
	private int backBlue = 0, backGreen = 0, backRed = 0;
	private int textBlue = 0, textGreen = 0, textRed = 0;
	
	/**
	 * Packed 0xRRGGBB values. paint rebuilds them from the sliders, so they match the sliders only
	 * after a paint.
	 */
	private int backColor = 0, textColor = 0;
	/**
	 * These stay -1 until the first paint. pointerPressed maps taps against them and against the
	 * slider geometry below, all taken from the last paint.
	 */
	private int backRowY = -1, textRowY = -1;
	private int sliderX, sliderStep, rowHeight;


	//+-------------------------------- ColorPickerCanvas constructor -----------------------------+
	//Creates a new object of the ColorPickerCanvas class, and defines its properties and data.
	public ColorPickerCanvas(Midlet_DaysTo midlet, FontSizeSettingsScreen returnTarget) {
		super();

		this.midlet = midlet;
		this.returnTarget = returnTarget;
		adwFunc = midlet.AdwFunc;
		backColor = this.midlet.Colors.fillColor(true);
		textColor = this.midlet.Colors.textColorFor(true);
		unpackColors();

		saveCommand = new Command("Save", Command.OK, 1);
		defaultsCommand = new Command("Defaults", Command.OK, 2);
		cancelCommand = new Command("Cancel", Command.CANCEL, 3);
		addCommand(saveCommand);
		addCommand(defaultsCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}//=ColorPickerCanvas


	//+------------------------------------ unpackColors() ----------------------------------------+
	//Splits the packed back and text colors into slider values, one fifth of each color byte.
	private void unpackColors() {
		// Integer division drops the remainder: 0xA7 (167) becomes 33 and paints back as 165,
		// while 0xFF gives 51 and returns 255 exactly.
		backRed = (backColor & 0x0000FF) / 5;
		backGreen = ((backColor >>> 8) & 0x0000FF) / 5;
		// Bits 16-23 go into the *Blue fields, and paint passes those as the first setColor
		// argument, so a color unpacks and repacks in the same channel order.
		backBlue = ((backColor >>> 16) & 0x0000FF) / 5;
		textRed = (textColor & 0x0000FF) / 5;
		textGreen = ((textColor >>> 8) & 0x0000FF) / 5;
		textBlue = ((textColor >>> 16) & 0x0000FF) / 5;
	}//=unpackColors


	//+------------------------------------------ paint -------------------------------------------+
	//Clears the screen, draws the sliders for the back and text colors and an example of the
	//chosen colors.
	public final void paint (Graphics canvas) {
		int topY = 0;
		final String gsTITLE = "Highlight back color";

		adwFunc.clearScreen(this, canvas);
		Font labelFont = canvas.getFont();

		//Render first header and sliders.
		canvas.setColor(0);
		DateTools.drawCenteredLine(canvas, labelFont, getWidth(), topY, gsTITLE);
		backRowY = labelFont.getHeight() + 1;
		// Each call returns the y of the next row, half a font height lower, so the rows must be
		// drawn in this order.
		topY = drawSlider(canvas, 0xFF0000, 0, backRowY,     backBlue );
		topY = drawSlider(canvas, 0x00FF00, 1, topY,         backGreen);
		topY = drawSlider(canvas, 0x0000FF, 2, topY,         backRed  );

		canvas.setColor(0);
		DateTools.drawCenteredLine(canvas, labelFont, getWidth(), topY, "Highlight text color");
		textRowY = topY + labelFont.getHeight() + 1;
		topY = drawSlider(canvas, 0xFF0000, 3, textRowY,     textBlue );
		topY = drawSlider(canvas, 0x00FF00, 4, topY,         textGreen);
		topY = drawSlider(canvas, 0x0000FF, 5, topY,         textRed  );

		//Render the example.
		topY += 2;
		canvas.setColor((backBlue * 5), (backGreen * 5), (backRed * 5));
		// save stores the packed color captured here, so the saved colors are those of the last
		// painted example.
		backColor = canvas.getColor();
		canvas.fillRect(2, topY, adwFunc.getContentWidth(this, canvas) - 4, labelFont.getHeight());
		canvas.setColor((textBlue * 5), (textGreen * 5), (textRed * 5));
		textColor = canvas.getColor();
		DateTools.drawCenteredLine(canvas, labelFont, getWidth(), topY, "Example");
	}//=paint


	//+------------------------------------------ drawSlider --------------------------------------+
	//Renders a single slider element, corresponding to the indicated value.
	private int drawSlider(Graphics canvas, int color, int id, int topY, int value) {
		int step, arrowX, barLength;
		boolean isSelected;
		Font labelFont = canvas.getFont();

		//Calculate the position of the arrow for the slider.
		int width = adwFunc.getContentWidth(this, canvas);
		barLength = width - 8;
		// Whole steps keep value * step inside the bar. With a content width of 176, step is 168 /
		// 51 = 3, the bar is 3 * 51 + 8 = 161 wide and starts at x = 7, and the 8-pixel arrow at
		// value 51 ends on the right stripe. Widths below 59 give a step of 0.
		step = barLength / 51;	//Trim the bar to a whole number of steps.
		barLength = step * 51 + 8;
		arrowX = (width - barLength) / 2;

		//End stripes and slider decorations.
		isSelected = (id == selectedRow);
		if (isSelected) canvas.setColor(0);
		else canvas.setColor(0xC0C0C0);
		canvas.fillRect(arrowX, topY, 2, 6);
		canvas.fillRect(arrowX, topY + 2, barLength, 2);
		canvas.fillRect((arrowX + barLength - 2), topY, 2, 6);
		canvas.fillRect((arrowX + (value * step)), topY, 8, 6);

		//Inside of arrow, then.
		canvas.setColor(color);
		canvas.fillRect((arrowX + 1 + (value * step)), topY + 1, 6, 4);

		//Record the value of the slider movement starting coordinates for the touch screen control.
		sliderX = arrowX;
		sliderStep = step;
		// Half a font height is both the row spacing and the tap band of each slider.
		rowHeight = labelFont.getHeight() / 2;

		//Return the new vertical center of the next row.
		return (topY + rowHeight);
	}//=drawSlider


	//+------------------------------------------ keyPressed --------------------------------------+
	//Handles navigation commands.
	public final void keyPressed(int keyCode) {
		int gameEvent = getGameAction(keyCode);

		if (gameEvent == Canvas.DOWN) {
			selectedRow++;
			// Row selection wraps from the last slider to the first and back.
			if (selectedRow > 5) selectedRow = 0;
			repaint();
		}
		else if (gameEvent == Canvas.UP) {
			selectedRow--;
			if (selectedRow < 0) selectedRow = 5;
			repaint();
		}
		else if (gameEvent == Canvas.RIGHT) {
			// Values wrap at the ends too: 51 steps to 0, and 0 steps back to 51.
			if (selectedRow == 0) backBlue = nextIndex(backBlue);
			else if (selectedRow == 1) backGreen = nextIndex(backGreen);
			else if (selectedRow == 2) backRed = nextIndex(backRed);
			else if (selectedRow == 3) textBlue = nextIndex(textBlue);
			else if (selectedRow == 4) textGreen = nextIndex(textGreen);
			else if (selectedRow == 5) textRed = nextIndex(textRed);
			repaint();
		}
		else if (gameEvent == Canvas.LEFT) {
			if (selectedRow == 0) backBlue = prevIndex(backBlue);
			else if (selectedRow == 1) backGreen = prevIndex(backGreen);
			else if (selectedRow == 2) backRed = prevIndex(backRed);
			else if (selectedRow == 3) textBlue = prevIndex(textBlue);
			else if (selectedRow == 4) textGreen = prevIndex(textGreen);
			else if (selectedRow == 5) textRed = prevIndex(textRed);
			repaint();
		}
	}//=keyPressed


	//+---------------------------------------- pointerPressed ------------------------------------+
	//Handles touch screen navigation events. This moves the arrow of the touched slider to the
	//touched position and selects that slider's row.
	public final void pointerPressed(int x, int y) {
		int value;
		// This uses sliderX and sliderStep from a previous paint. Taps left or right of the bar
		// clamp to 0 or 51.
		value = (x - sliderX) / sliderStep;
		if (value < 0) value = 0;
		if (value > 51) value = 51;

		// Taps above the back rows, below the text rows, or in the gap holding the text header
		// change nothing.
		if ((y < backRowY) || (y > textRowY + (rowHeight * 3))) return;
		if ((y >= backRowY + (rowHeight * 3)) && (y < textRowY)) return;

		//Move highlight and change the value for the touched slider.
		if (y < (backRowY + rowHeight)) {
			selectedRow = 0;
			backBlue = value;
		}
		else if (y < (backRowY + (rowHeight * 2))) {
			selectedRow = 1;
			backGreen = value;
		}
		else if (y < (backRowY + (rowHeight * 3))) {
			selectedRow = 2;
			backRed = value;
		}
		else if (y < (textRowY + rowHeight)) {
			selectedRow = 3;
			textBlue = value;
		}
		else if (y < (textRowY + (rowHeight * 2))) {
			selectedRow = 4;
			textGreen = value;
		}
		else {
			selectedRow = 5;
			textRed = value;
		}
		repaint();
	}//=pointerPressed


	//+--------------------- nextIndex -------------------+
	//Gets the next slider value and if it's larger than 51 resets it to 0.
	private static int nextIndex(int index) {	index++;  if (index > 51) index = 0;  return index;	}//=nextIndex

	//+--------------------- prevIndex -------------------+
	//Gets the previous slider value and if it's less than 0 resets it to 51.
	private static int prevIndex(int index) {	index--;  if (index < 0) index = 51;  return index;	}//=prevIndex


	//+------------------------------------------ commandAction -----------------------------------+
	//Handles the save, defaults and cancel commands.
	public final void commandAction (Command out, Displayable source) {
		//Check for a palette reset first. Take the display's highlight colors, then convert them
		//into range values for the sliders.
		if (out == defaultsCommand) {
			// Reset loads the device highlight colors and derives the slider values from them. The
			// device colors, not the rounded slider values, are what gets saved below.
			backColor = midlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
			textColor = midlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
			unpackColors();

		}

		//Either save or default commands cause the colors to be saved, though only the save
		//command exits the screen.
		if ((out == saveCommand) || (out == defaultsCommand)) {
			midlet.Colors.offColor = backColor;
			midlet.Colors.onColor = textColor;
			Midlet_DaysTo.logKeyValue("mnColor1", backColor);
			Midlet_DaysTo.logKeyValue("mnColor2", textColor);
			midlet.mySettings.backColor = backColor;
			midlet.mySettings.textColor = textColor;
			midlet.mySettings.save();

			// Defaults stays on this screen and repaints to show the new sliders. Save returns to
			// returnTarget, and so does Cancel, which writes nothing.
			if (out == saveCommand)	returnTarget.reopen();
			else		repaint();
		}
		else if (out == cancelCommand) returnTarget.reopen();
	}//=commandAction

}//=ColorPickerCanvas
