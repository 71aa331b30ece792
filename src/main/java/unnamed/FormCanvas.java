/*
 * Draws a vertical form of text, choice-row, hour:minute, spacer and separator items on a Canvas,
 * and turns keys, taps and commands into edits and focus moves. paint walks the items in append
 * order. Each item gets a default position at cursorY, renderer.onItemChanged may move or hide it,
 * and the item's paint helper returns the y where the next item starts. Focus is the shared pair
 * focusIndex (which item) and subIndex (which row or field), read and written directly by the
 * inner item classes. Key input becomes an action code that broadcast hands to items until the
 * focused choice or time item applies it, clamping or wrapping typed values and moving focus.
 * renderer and palette must be assigned before the first paint, which calls renderer.onShow once.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FormCanvas extends Canvas implements CommandListener {
  /**
   * Added only while a choice row holds focus in a display mode other than 2, and removed when a
   * time field takes focus or display mode 2 is set; pressing it toggles the focused row.
   */
  private Command    selectCommand;
  /**
   * FormItem objects in paint order; each append stores the item's position here as its index, and
   * the items' focus checks compare that index with focusIndex.
   */
  private Vector     items;
  /**
   * Running y during paint: each paint helper starts from it and returns the next item's top, and
   * paintChoiceRow also assigns it per row.
   */
  private int        cursorY;

  /**
   * Position in items of the focused choice or time item, -1 until the first such item is appended
   * or focused; digit and step keys do nothing while it is -1.
   */
  private int        focusIndex = -1;
  /**
   * Focused row of a choice item, or 0 for the hour and 1 for the minute of a time item; not
   * meaningful while focusIndex is -1.
   */
  private int        subIndex;

  /**
   * Holds -1 until the first paint caches the canvas size, and paint uses that -1 to detect its
   * first call.
   */
  public int         canvasWidth;
  private int        canvasHeight;

  /**
   * Taken from the Graphics on each paint and null before the first one, so visibleRows needs a
   * paint first.
   */
  private Font       font;
  /**
   * Receives onShow on the first paint, onItemChanged before each item is drawn (after its default
   * position is set), and onCommand for every command other than Select.
   */
  public OptionScreen renderer;
  /**
   * The Graphics of the paint in progress, kept in a field so the paint helpers can draw without
   * it being passed.
   */
  public Graphics    graphics;
  public ColorScheme palette;

  public FormCanvas() {
    this.subIndex = 0;
    this.canvasWidth = -1;
    this.canvasHeight = -1;
    this.items = new Vector();
    // Created here but not yet shown; setSelectCommandEnabled adds it once a choice row gains
    // focus.
    this.selectCommand = new Command("Select", Command.OK, 1);
  }

  public final void setTitleText(String title) {
    setTitle(title);
  }
  private void setSelectCommandEnabled(boolean enabled) {
    if (enabled) {
      addCommand(selectCommand);
    } else {
      removeCommand(selectCommand);
    }
  }
  /**
   * Integer division of the cached height by the line height, e.g. 320 / 16 gives 20 rows.
   */
  public final int visibleRows() {
    return canvasHeight / font.getHeight();
  }
  private int getFontHeight() {
    return font.getHeight();
  }
  private int getBaseline() {
    return font.getBaselinePosition();
  }
  /**
   * Called only from paint's first-call branch, so a later size change does not reach canvasWidth
   * or canvasHeight.
   */
  private void updateSize() {
    canvasWidth = getWidth();
    canvasHeight = getHeight();
  }

  public final void paint(Graphics g) {
    // Both are kept in fields because every paint helper draws and measures through them.
    this.graphics = g;
    this.font = g.getFont();
    // First paint only: caching the size replaces the -1, so onShow runs a single time.
    if (canvasWidth == -1) {
      updateSize();
      renderer.onShow();
    }

    // Layout restarts at the top on every paint, so every item's position is recomputed from
    // scratch.
    cursorY = 0;
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, canvasWidth, canvasHeight);

    // Items whose type matches none of the checks, such as a plain FormItem of type 0, are skipped
    // and take no height.
    for (int i = 0; i < items.size(); i++) {
      FormItem item = (FormItem)items.elementAt(i);
      if (isSpacer(item)) {
        cursorY = paintSpacer((SpacerItem)item);
      } else if (isText(item)) {
        cursorY = paintText((TextItem)item);
      } else if (isChoice(item)) {
        cursorY = paintChoice((ChoiceItem)item);
      } else if (isTime(item)) {
        cursorY = paintTime((TimeItem)item);
      } else if (isSeparator(item)) {
        cursorY = paintSeparator((SeparatorItem)item);
      }
    }
  }

  private int paintText(TextItem item) {
    int textWidth = font.stringWidth(item.label);

    int left;
    // Alignment 2 centers the text and clamps it to x = 1, e.g. width 240 and text width 100 give
    // left 70; alignment 1 puts the text's right edge on the canvas edge with no clamp; any other
    // value starts at 1.
    if (item.alignment == 2) {
      left = (canvasWidth - textWidth) / 2;
      if (left < 1) {
        left = 1;
      }
    } else if (item.alignment == 1) {
      left = canvasWidth - textWidth;
    } else {
      left = 1;
    }

    int top = cursorY;
    // The position is set before onItemChanged so the renderer can move the item or clear
    // visible. Drawing then reads item.y back. A hidden item adds no height.
    item.setPosition(left, top);
    graphics.setColor(palette.textColor());
    renderer.onItemChanged(this, item);

    if (item.visible) {
      // The text is drawn at the item's y as it stands after the callback, but at the left
      // computed here, so a change the renderer makes to item.x does not move it.
      int y = item.y;
      top = drawWrapped(item.label, left, y, item.wrap);
    }

    // Returns the y below the last drawn line, or the unchanged cursorY when the item is hidden.
    return top;
  }

  /**
   * Draws text as lines that fit canvasWidth from left, and returns the y below the last one.
   * current is the candidate line and remainder holds the words pushed to later lines: when
   * current is too wide, its last space-separated word moves to the front of remainder and the
   * test repeats. Trace for 'aa bb cc' where only 'aa bb' fits: the split gives current 'aa bb'
   * and remainder 'cc'; 'aa bb' is drawn, then 'cc', ending at top plus two line heights.
   */
  private int drawWrapped(String text, int left, int top, boolean wrap) {
    int y = top;
    String remainder = "";
    String current = text.trim();
    int lineHeight = font.getHeight();

    do {
      // Both the fit test and the drawing use the trimmed line, so spaces left at a split, or
      // doubled in the text, add no width.
      if (left + font.stringWidth(current.trim()) <= canvasWidth) {
        graphics.drawString(current.trim(), left, y, Graphics.TOP | Graphics.LEFT);
        current = remainder;
        remainder = "";
        y += lineHeight;
      } else {
        int splitAt;
        // With no space to split at, or with wrap false, the else branch draws current whole even
        // when it is wider than the line.
        if ((splitAt = current.lastIndexOf(32)) > -1 && wrap) {
          if (remainder.length() == 0) {
            remainder = current.substring(splitAt + 1);
          } else {
            // Each peeled word goes in front of the earlier ones, so remainder keeps the text's
            // order.
            remainder = current.substring(splitAt + 1).concat(" ").concat(remainder);
          }

          current = current.substring(0, splitAt);
          // Both being empty means current was a lone space; the loop then exits without drawing,
          // so the line height is added here instead.
          if (current.length() == 0 && remainder.length() == 0) {
            y += lineHeight;
          }
        } else {
          // A word wider than the line goes on a line of its own; the words after it follow.
          graphics.drawString(current, left, y, Graphics.TOP | Graphics.LEFT);
          current = remainder;
          remainder = "";
          y += lineHeight;
        }
      }
    } while (current.length() > 0 || remainder.length() > 0);

    // Empty text still takes one line while left is within the width, because a zero-width string
    // passes the fit test.
    return y;
  }

  private int paintSeparator(SeparatorItem item) {
    int top = 0;
    int bottom = cursorY;
    // x starts at 0 and y at the running cursor; the renderer may change either one.
    item.setPosition(top, bottom);
    renderer.onItemChanged(this, item);

    if (item.visible) {
      int left = item.x;
      int y = item.y;
      graphics.setColor(palette.fillColor(true));
      // x acts as an inset on both sides, e.g. x = 10 on width 240 draws from 10 to 230.
      graphics.drawLine(left, y, canvasWidth - left, y);
      // A visible separator takes 1 pixel of height; a hidden one adds none.
      bottom = y + 1;
    }

    return bottom;
  }

  /**
   * A visible spacer leaves one blank line of font height below its y; a hidden one adds nothing.
   */
  private int paintSpacer(SpacerItem item) {
    int top = 0;
    int bottom = cursorY;
    item.setPosition(top, bottom);
    renderer.onItemChanged(this, item);

    if (item.visible) {
      top = item.y;
      bottom = top + getFontHeight();
    }

    return bottom;
  }

  /**
   * Rows are stacked from the item's position: each row's returned y is the next row's top, and
   * the last one goes back to paint.
   */
  private int paintChoice(ChoiceItem item) {
    item.setPosition(0, cursorY);
    renderer.onItemChanged(this, item);

    if (!item.visible) {
      return cursorY;
    }

    // Despite its name, this holds the item's x and becomes each row's left edge.
    int top = ((FormItem)item).x;
    int y = ((FormItem)item).y;

    for (int i = 0; i < item.getChoiceCount(); i++) {
      y = paintChoiceRow(item, i, top, y);
    }

    return y;
  }

  /**
   * Draws one choice row and returns the y of the next row. rowIndex 0 takes the full width, 1 the
   * left half with the next row kept on the same line, and 2 the right half. The text is the label
   * with the value placed in its brackets; when the row is both chosen and focused, only the
   * bracketed value is highlighted.
   */
  private int paintChoiceRow(ChoiceItem item, int index, int left, int top) {
    int highlight = 0;
    int openAt = 0;
    int closeAt = 0;
    // Example on width 240: rowIndex 1 gives a 120-wide block at left, and rowIndex 2 a 120-wide
    // block starting 120 further right.
    int blockWidth = canvasWidth;
    int lineHeight = getFontHeight();

    String menuText = item.getLabel(index);
    String menuHint = item.getHint(index);
    boolean optionSelected = item.isOptionSelected(index);
    boolean focused = item.isItemFocused(index);
    int rowIndex = ChoiceItem.getRowIndex(item, index);
    String value = item.getValue(index);

    if (rowIndex == 1) {
      blockWidth /= 2;
    } else if (rowIndex == 2) {
      blockWidth /= 2;
      left += blockWidth;
    }

    // The four slots receive top y, left x, bottom y and right x in that order, whatever the
    // parameter names say; containsPoint reads them the same way for taps.
    item.setHitBounds(index, top, left, top + lineHeight, left + blockWidth);
    // A left-half row leaves cursorY at its own top so the next row is drawn beside it; otherwise
    // slot 2, top plus one line, becomes the next top.
    if (rowIndex == 1) {
      cursorY = top;
    } else {
      cursorY = item.getHitRight(index);
    }

    // Rows without '[]' keep their label unchanged.
    String rowText = fillBrackets(menuText, value);
    // When the label, measured with an extra 'X   ' prefix, is wider than the block, the row's
    // hint replaces it with the same value filled in; hints default to empty, so no swap happens
    // until one is set.
    if (!menuHint.equals("")) {
      String measureText = "X   ".concat(rowText);
      if (font.stringWidth(measureText) > blockWidth) {
        String hint = menuHint;
        rowText = fillBrackets(hint, value);
      }
    }

    // With the row both chosen and focused and the text holding '[' and ']', only the bracketed
    // value is drawn highlighted and the rest of the row is drawn unfocused.
    if (optionSelected && focused) {
      openAt = rowText.indexOf(91);
      closeAt = rowText.indexOf(93);
      if (openAt > -1 && closeAt > -1) {
        highlight = 1;
        focused = false;
      }
    }

    graphics.setColor(palette.frameColor(focused));
    // The background stops one 'X' width short of the block's right edge.
    graphics.fillRect(left, top, blockWidth - font.stringWidth("X"), lineHeight);

    // Display mode 0 draws a box, 1 a box crossed when chosen, and 2 no mark; the mark helpers
    // return the x where the text starts.
    if (item.displayMode != 2) {
      if (item.displayMode == 0) {
        left = paintCheckbox(item, index, left, top);
      } else {
        left = paintRadio(item, index, left, top);
      }
    }

    if (highlight == 0) {
      graphics.setColor(palette.valueColor(focused));
      graphics.drawString(rowText, left + 2, top, Graphics.TOP | Graphics.LEFT);
    } else {
      // Example 'Vol [12] dB': openAt 4 and closeAt 7 give before 'Vol [', edited '12' and after
      // '] dB'.
      String before = rowText.substring(0, openAt + 1);
      graphics.setColor(palette.valueColor(false));
      graphics.drawString(before, left + 2, top, Graphics.TOP | Graphics.LEFT);

      int editLeft = left + 2 + font.stringWidth(before);
      String edited = rowText.substring(openAt + 1, closeAt);
      graphics.setColor(palette.frameColor(true));
      // The value gets its own filled block, 2 pixels wider than its text.
      graphics.fillRect(editLeft, top, font.stringWidth(edited) + 2, lineHeight);
      graphics.setColor(palette.valueColor(true));
      graphics.drawString(edited, editLeft + 1, top, Graphics.TOP | Graphics.LEFT);

      left = editLeft + 2 + font.stringWidth(edited);
      String after = rowText.substring(closeAt);
      graphics.setColor(palette.valueColor(false));
      graphics.drawString(after, left, top, Graphics.TOP | Graphics.LEFT);
    }

    return cursorY;
  }

  /**
   * The box side is 60% of the line height and centered vertically: with a 20-pixel font the box
   * is 12 and sits 4 lower. Its corners are painted in the row's frame color and dotted so they
   * look rounded, and a chosen row gets an inner filled square 4 smaller with lightened corners.
   * Returns left plus 2, the box and 3, e.g. 17 from left 0.
   */
  private int paintCheckbox(ChoiceItem item, int index, int left, int top) {
    boolean checked = item.isOptionSelected(index);
    int boxSize = getFontHeight() * 60 / 100;
    top += (getFontHeight() - boxSize) / 2;
    left += 2;

    graphics.setColor(ColorScheme.lightGrayColor());
    graphics.fillRect(left, top, boxSize, boxSize);
    graphics.setColor(palette.textColor());
    graphics.drawRect(left, top, boxSize - 1, boxSize - 1);
    // Tap area for toggling, in the same top y, left x, bottom y, right x slot order as the row
    // bounds.
    item.setSelectBounds(index, top, left, top + boxSize - 1, left + boxSize - 1);

    graphics.setColor(palette.frameColor(item.isItemFocused(index)));
    graphics.fillRect(left, top, 2, 2);
    graphics.fillRect(left + boxSize - 2, top, 2, 2);
    graphics.fillRect(left, top + boxSize - 2, 2, 2);
    graphics.fillRect(left + boxSize - 2, top + boxSize - 2, 2, 2);

    graphics.setColor(palette.textColor());
    drawDot(left + 1, top + 1);
    drawDot(left + boxSize - 2, top + 1);
    drawDot(left + 1, top + boxSize - 2);
    drawDot(left + boxSize - 2, top + boxSize - 2);

    int innerLeft = left + 2;
    int innerTop = top + 2;
    left += boxSize + 3;

    graphics.setColor(palette.textColor());
    if (checked) {
      boxSize -= 4;
      graphics.setColor(palette.textColor());
      graphics.fillRect(innerLeft, innerTop, boxSize, boxSize);
      boxSize--;
      graphics.setColor(ColorScheme.lightGrayColor());
      drawDot(innerLeft, innerTop);
      drawDot(innerLeft + boxSize, innerTop);
      drawDot(innerLeft, innerTop + boxSize);
      drawDot(innerLeft + boxSize, innerTop + boxSize);
    }

    return left;
  }

  /**
   * Uses the same 60% box as paintCheckbox, placed one pixel higher with an outline one pixel
   * larger; a chosen row is crossed with two diagonals. Returns left plus 2, the box and 5.
   */
  private int paintRadio(ChoiceItem item, int index, int left, int top) {
    boolean checked = item.isOptionSelected(index);
    int boxSize = getFontHeight() * 60 / 100;
    top += (getFontHeight() - boxSize) / 2 - 1;
    left += 2;

    graphics.setColor(ColorScheme.lightGrayColor());
    graphics.fillRect(left, top, boxSize, boxSize);
    graphics.setColor(palette.textColor());
    graphics.drawRect(left, top, boxSize, boxSize);
    // These select bounds include the outline's extra pixel.
    item.setSelectBounds(index, top, left, top + boxSize, left + boxSize);

    graphics.setColor(palette.textColor());
    if (checked) {
      graphics.setColor(palette.textColor());
      graphics.drawLine(left, top, left + boxSize, top + boxSize);
      graphics.drawLine(left, top + boxSize, left + boxSize, top);
    }

    left += boxSize + 5;
    return left;
  }

  /**
   * Draws the hour and minute fields centered in an outline box and returns the y below it plus
   * bottomGap; each field's tap area is recorded for hitTime.
   */
  private int paintTime(TimeItem item) {
    // topGap is added before the renderer callback, so it is part of the default y the renderer
    // sees.
    item.setPosition(0, cursorY + item.topGap);
    renderer.onItemChanged(this, item);

    if (!item.visible) {
      return cursorY;
    }

    int left = ((FormItem)item).x;
    int top = item.y;

    boolean hourFocused = item.isFieldFocused(0);
    boolean minuteFocused = item.isFieldFocused(1);
    String hourText = item.getField(0);
    String minuteText = item.getField(1);

    // An enabled field is shown parsed and padded to two digits, e.g. '7' as '07'; a field still
    // being typed into (disabled) shows its raw text, such as a lone '1'.
    if (item.isFieldEnabled(0)) {
      hourText = padNumber(item.getHour(), 2);
    }
    if (item.isFieldEnabled(1)) {
      minuteText = padNumber(item.getMinute(), 2);
    }

    int contentWidth = 2 + font.stringWidth(hourText.concat(":").concat(minuteText));
    int fieldHeight = font.getHeight();
    int padding;
    // Compact mode drops the 2-pixel padding and makes the highlight the baseline plus 2 instead
    // of the full font height.
    if (item.compact) {
      padding = 0;
      fieldHeight = getBaseline() + 2;
    } else {
      padding = 2;
    }

    // The box width comes from a fixed sample string, not the real value, so the box keeps its
    // size as the digits change.
    int boxWidth = font.stringWidth("XXXHH:MMXXX");
    // Bounds slots are top y, left x, bottom y, right x. These two calls store the box's top-left
    // in the hour slot and its bottom-right, 3 pixels below the field, in the minute slot; the
    // calls after drawing fill in the rest.
    item.setBounds(0, top, left, -1, -1);
    item.setBounds(1, -1, -1, top + fieldHeight + 3, left + boxWidth);

    int textX = left + (boxWidth - contentWidth) / 2;
    int textY = top + padding;
    int hourWidth = font.stringWidth(hourText);

    graphics.setColor(palette.fillColor(hourFocused));
    graphics.fillRect(textX - 1, textY, hourWidth + 2, fieldHeight);
    graphics.setColor(palette.textColorFor(hourFocused));
    graphics.drawString(hourText, textX, textY, Graphics.TOP | Graphics.LEFT);
    // Hour tap area: from the box's top-left to the bottom-right of the hour highlight.
    item.setBounds(0, item.getBoundLeft(0), item.getBoundTop(0), textY + fieldHeight, textX - 1 + hourWidth + 2);

    int colonX = textX + hourWidth;
    graphics.setColor(palette.textColor());
    graphics.drawString(":", colonX + 1, textY, Graphics.TOP | Graphics.LEFT);

    int minuteX = colonX + font.stringWidth(":");
    int minuteWidth = font.stringWidth(minuteText);
    graphics.setColor(palette.fillColor(minuteFocused));
    graphics.fillRect(minuteX, textY, minuteWidth + 2, fieldHeight);
    graphics.setColor(palette.textColorFor(minuteFocused));
    graphics.drawString(minuteText, minuteX + 1, textY, Graphics.TOP | Graphics.LEFT);
    // Minute tap area: from the minute highlight's top-left to the box's bottom-right stored
    // earlier.
    item.setBounds(1, textY, minuteX, item.getBoundRight(1), item.getBoundBottom(1));

    textX = ((FormItem)item).x;
    textY = item.y;
    graphics.setColor(palette.textColor());
    graphics.drawRect(textX, textY, boxWidth, fieldHeight + 2 * padding - 1);

    // Advances by the full font height even in compact mode, plus twice the padding and bottomGap.
    return textY + font.getHeight() + 2 * padding + item.bottomGap;
  }

  /**
   * Draws one pixel as a zero-length line.
   */
  private void drawDot(int x, int y) {
    graphics.drawLine(x, y, x, y);
  }

  /**
   * Also registers this canvas as listener, so the command reaches commandAction and, unless it is
   * Select, the renderer.
   */
  public final void setCommand(Command c) {
    addCommand(c);
    setCommandListener(this);
  }
  /**
   * Each append records the new item's position as its index; this class only ever adds to items,
   * so the index stays valid.
   */
  public final TextItem appendText(String text, boolean wrap) {
    TextItem item = new TextItem(text);
    items.addElement(item);
    item.index = items.size() - 1;
    item.wrap = wrap;
    return item;
  }
  public final SpacerItem appendSpacer() {
    SpacerItem item = new SpacerItem(null);
    items.addElement(item);
    item.index = items.size() - 1;
    return item;
  }
  public final SeparatorItem appendSeparator() {
    SeparatorItem item = new SeparatorItem(null);
    items.addElement(item);
    item.index = items.size() - 1;
    return item;
  }
  /**
   * The first choice appended while nothing has focus takes focus on row 0, which also adds Select
   * because a new item's display mode is 0.
   */
  public final ChoiceItem appendChoice(String[] rows) {
    ChoiceItem item = new ChoiceItem(rows);
    items.addElement(item);
    item.index = items.size() - 1;
    if (focusIndex == -1) {
      item.setSelected(0);
    }
    return item;
  }
  /**
   * The first time item appended while nothing has focus takes focus on the hour field, which
   * removes Select.
   */
  public final TimeItem appendTime() {
    TimeItem item = new TimeItem();
    items.addElement(item);
    item.index = items.size() - 1;
    if (focusIndex == -1) {
      item.focusField(0);
    }
    return item;
  }

  // action dispatch
  public final void commandAction(Command command, Displayable displayable) {
    // Select toggles the focused row; every other command goes to renderer.onCommand.
    if (command == selectCommand) {
      activateCurrent();
    } else {
      renderer.onCommand(command);
    }
  }
  private void activateCurrent() {
    // focusIndex is set here because Select is only added by ChoiceItem.setSelected, which assigns
    // focusIndex first.
    FormItem item = (FormItem)items.elementAt(focusIndex);
    if (isChoice(item)) {
      ChoiceItem choice = (ChoiceItem)item;
      choice.toggleOption(subIndex);
    }
    repaint();
  }

  // input dispatch
  public final void keyPressed(int keyCode) {
    // The game action is looked up before the switch, but it is only used when the key is not '#',
    // '*' or a digit.
    int action = getGameAction(keyCode);

    // Key codes are checked first: '#' steps up, '*' steps down, and '0'–'9' type a digit. These
    // keys never reach the game-action mapping.
    switch (keyCode) {
      case KEY_POUND:
        stepCurrent(1);
        return;
      case KEY_STAR:
        stepCurrent(-1);
        return;
      case KEY_NUM0:
        adjustCurrent(0);
        return;
      case KEY_NUM1:
        adjustCurrent(1);
        return;
      case KEY_NUM2:
        adjustCurrent(2);
        return;
      case KEY_NUM3:
        adjustCurrent(3);
        return;
      case KEY_NUM4:
        adjustCurrent(4);
        return;
      case KEY_NUM5:
        adjustCurrent(5);
        return;
      case KEY_NUM6:
        adjustCurrent(6);
        return;
      case KEY_NUM7:
        adjustCurrent(7);
        return;
      case KEY_NUM8:
        adjustCurrent(8);
        return;
      case KEY_NUM9:
        adjustCurrent(9);
        return;
    }

    // Game action FIRE toggles the focused option. UP, DOWN, LEFT and RIGHT become broadcast
    // codes 0–3.
    if (action == FIRE) {
      // FIRE toggles and repaints but is not broadcast, so it never moves focus.
      selectCurrent();
    }
    if (action == UP) {
      broadcast(0);
    } else if (action == DOWN) {
      broadcast(1);
    } else if (action == LEFT) {
      broadcast(2);
    } else if (action == RIGHT) {
      broadcast(3);
    }
  }

  /**
   * Checks focusable items in order and stops at the first one whose stored bounds contain the
   * point. Bounds come from the last paint; before it they are all -1, which only the point (-1,
   * -1) matches.
   */
  public final void pointerPressed(int x, int y) {
    for (int index = 0; index < items.size(); index++) {
      FormItem item = (FormItem)items.elementAt(index);
      // Choice and time items are focusable only while visible; the other item types are never
      // focusable.
      if (!item.isFocusable()) {
        continue;
      }

      if (isChoice(item)) {
        boolean hit = hitChoice(x, y, (ChoiceItem)item);
        if (hit) {
          repaint();
          return;
        }
      } else if (isTime(item)) {
        boolean hit = hitTime(x, y, (TimeItem)item);
        if (hit) {
          repaint();
          return;
        }
      }
    }
  }

  /**
   * Every row is tested, not just the first hit. A tap on a row's box toggles it and focuses the
   * row; a tap elsewhere on the row only focuses it. broadcast(7) runs before focus moves, so the
   * previously focused item's values are clamped first.
   */
  private boolean hitChoice(int x, int y, ChoiceItem item) {
    boolean hit = false;
    for (int i = 0; i < item.getChoiceCount(); i++) {
      if (containsPoint(x, y,
                        item.getSelectLeft(i),
                        item.getSelectTop(i),
                        item.getSelectRight(i),
                        item.getSelectBottom(i))) {
        item.toggleOption(i);
        broadcast(7);
        item.setSelected(i);
        hit = true;
      } else if (containsPoint(x, y,
                               item.getHitLeft(i),
                               item.getHitTop(i),
                               item.getHitRight(i),
                               item.getHitBottom(i))) {
        broadcast(7);
        item.setSelected(i);
        hit = true;
      }
    }
    return hit;
  }

  /**
   * Field 0 is the hour and 1 the minute; a tap in either one clamps pending values through
   * broadcast(7), then focuses that field.
   */
  private boolean hitTime(int x, int y, TimeItem item) {
    boolean hit = false;
    for (int i = 0; i < 2; i++) {
      if (containsPoint(x, y,
                        item.getBoundLeft(i),
                        item.getBoundTop(i),
                        item.getBoundRight(i),
                        item.getBoundBottom(i))) {
        broadcast(7);
        item.focusField(i);
        hit = true;
      }
    }
    return hit;
  }

  /**
   * Inclusive rectangle test whose parameters are, in order, top y, left x, bottom y and right x
   * despite their names, matching the stored slot order. Example: bounds 40, 0, 56, 120 contain
   * the tap at x 50, y 45.
   */
  private static boolean containsPoint(int x, int y,
                                       int left, int top,
                                       int bottom, int right) {
    boolean hit = false;
    if (x > top - 1 && x < right + 1 && y > left - 1 && y < bottom + 1) {
      hit = true;
    }
    return hit;
  }

  private void selectCurrent() {
    // Guarded because FIRE can arrive before any item has focus.
    if (focusIndex > -1 && focusIndex < items.size()) {
      FormItem item = currentItem();
      if (isChoice(item)) {
        ChoiceItem choice = (ChoiceItem)item;
        choice.toggleOption(subIndex);
        repaint();
      }
    }
  }

  private void adjustCurrent(int digit) {
    // A form with no choice or time item has nothing focused to type into.
    if (focusIndex == -1) {
      return;
    }
    FormItem item = currentItem();
    if (isChoice(item)) {
      adjustChoice(digit, (ChoiceItem)item);
    } else if (isTime(item)) {
      adjustTime(digit, (TimeItem)item);
    }
  }

  /**
   * Digits go only to a '[]' row that is both focused and the chosen option. After the new text is
   * stored, append mode is cleared so the next digit extends it, and broadcast(5) clamps the value
   * and may move on.
   */
  private void adjustChoice(int digit, ChoiceItem item) {
    if (item.isCheckbox(subIndex) && item.isOptionSelected(subIndex)) {
      String current = item.getValue(subIndex);
      // Append mode is true after a step or a move, and then the next digit replaces the value
      // instead of extending it.
      boolean fallback = item.isAppendMode(subIndex);
      String updated = formatValue(current, digit, item.getMaxValue(subIndex), fallback);
      item.setValue(subIndex, updated);
      item.setAppendMode(subIndex, false);
      broadcast(5);
    }
  }

  /**
   * fieldEnabled plays the role of append mode here: true means the next digit starts a new value.
   * Trace for typing 1 then 5 into a displayed hour: '1' replaces the text and disables the field,
   * so '1' shows raw; '5' extends it to '15', which fills two digits, so broadcast turns the
   * action into a move right and the minute field gains focus.
   */
  private void adjustTime(int digit, TimeItem item) {
    String current = item.getField(subIndex);
    boolean fallback = item.isFieldEnabled(subIndex);
    String updated = formatValue(current, digit, TimeItem.getMaxValue(subIndex), fallback);
    item.setField(subIndex, updated);
    item.setFieldEnabled(subIndex, false);
    broadcast(5);
  }

  /**
   * Starts over with the digit when the current text already has as many characters as max has
   * digits, is blank, or fallback is set; otherwise the digit is appended. Example with max 100:
   * '12' becomes '122', then '122' becomes '5'.
   */
  private static String formatValue(String current, int digit, int max, boolean fallback) {
    String digitText = new Integer(digit).toString();
    String maxText = new Integer(max).toString();
    String trimmed = current.trim();

    String compact;
    if (trimmed.length() == maxText.length() || trimmed.length() == 0 || fallback) {
      compact = digitText;
    } else {
      compact = trimmed.concat(digitText);
    }
    return compact;
  }

  /**
   * '#' and '*' add or subtract 1 on a focused '[]' row that is the chosen option, or on the
   * focused time field, then broadcast(6) wraps the result into range. Example: hour '23' plus 1
   * gives '24', which broadcast turns into '0', shown as '00'.
   */
  private void stepCurrent(int delta) {
    if (focusIndex == -1) {
      return;
    }
    FormItem item = currentItem();
    String updated;

    if (isChoice(item)) {
      ChoiceItem choice = (ChoiceItem)item;
      if (choice.isCheckbox(subIndex) && choice.isOptionSelected(subIndex)) {
        updated = computeNumber(choice.getValue(subIndex), delta, choice.getMinValue(subIndex));
        choice.setValue(subIndex, updated);
        // Append mode makes the next digit replace the stepped value.
        choice.setAppendMode(subIndex, true);
      }
    } else if (isTime(item)) {
      TimeItem time = (TimeItem)item;
      // Both fields use 0 as the fallback for blank or unparseable text.
      updated = computeNumber(time.getField(subIndex), delta, TimeItem.getMinHour());
      time.setField(subIndex, updated);
      // Enabled shows the stepped value padded and lets the next digit replace it.
      time.setFieldEnabled(subIndex, true);
    }

    broadcast(6);
  }

  private FormItem currentItem() {
    // Only reached after the caller has checked that focusIndex is set.
    return (FormItem)items.elementAt(focusIndex);
  }

  // action codes: 0 up, 1 down, 2 left, 3 right, 5 digit entry, 6 step, 7 pointer tap
  private void broadcast(int action) {
    // Visits items in order, letting each choice or time item clamp its values, and stops after
    // the item holding focus has applied the action; items after it are left as they are. With no
    // focus, every item is clamped and nothing moves. Always repaints.
    for (int index = 0; index < items.size(); index++) {
      FormItem item = (FormItem)items.elementAt(index);
      boolean handled = false;

      if (isChoice(item)) {
        handled = applyToChoice((ChoiceItem)item, action);
      } else if (isTime(item)) {
        handled = applyToTime((TimeItem)item, action);
      }
      if (handled) {
        break;
      }
    }
    repaint();
  }

  /**
   * Clamps every '[]' row's value to its range, leaving blank values blank. For the focused row, a
   * digit that fills the value becomes a move right, and any action other than 4 or 5 sets append
   * mode so the next digit replaces. Only the focused item reports handled and moves its cursor.
   */
  private boolean applyToChoice(ChoiceItem item, int action) {
    boolean handled = false;

    for (int index = 0; index < item.getChoiceCount(); index++) {
      if (item.isCheckbox(index)) {
        String value = item.getValue(index);
        int min = item.getMinValue(index);
        int max = item.getMaxValue(index);
        // The digit count of max limits typing; with the default Integer.MAX_VALUE it is 10.
        int maxLength = new Integer(max).toString().length();
        value = formatField(value, min, max, action, false, true);
        item.setValue(index, value);

        if (item.isItemFocused(index)) {
          action = adjustMode(value, maxLength, action);
          if (action != 4 && action != 5) {
            item.setAppendMode(index, true);
          }
        }
      }
    }

    if (item.getSelected() != -1) {
      moveChoiceCursor(item, action);
      handled = true;
    }

    return handled;
  }

  /**
   * Left and right move between the halves of a split pair, from a rowIndex 1 row to the next or
   * from rowIndex 2 to the previous; full-width rows ignore them. Up at the first row and down at
   * the last leave the item through moveCursor.
   */
  private void moveChoiceCursor(ChoiceItem item, int action) {
    int index;
    if ((index = item.getSelected()) == -1) {
      return;
    }

    if (action == 2 || action == 3) {
      int displayZone;
      if ((displayZone = ChoiceItem.getRowIndex(item, index)) == 1 && index < item.getChoiceCount() - 1) {
        item.setSelected(index + 1);
      }
      if (displayZone == 2 && index != 0) {
        item.setSelected(index - 1);
      }
    } else if (action == 0) {
      if (index > 0) {
        item.setSelected(index - 1);
      } else {
        moveCursor(action);
        return;
      }
    } else if (action == 1) {
      if (index < item.getChoiceCount() - 1) {
        item.setSelected(index + 1);
      } else {
        moveCursor(action);
      }
    }
  }

  /**
   * Applies the same clamping as applyToChoice to both fields, with ranges 0..23 and 0..59, and
   * moves within or out of the item for the focused one.
   */
  private boolean applyToTime(TimeItem item, int action) {
    boolean handled = false;

    for (int index = 0; index < 2; index++) {
      String field = item.getField(index);
      int min = TimeItem.getMinHour();
      int max = TimeItem.getMaxValue(index);
      int maxLength = new Integer(max).toString().length();
      field = formatField(field, min, max, action, false, true);
      item.setField(index, field);

      if (item.isFieldFocused(index)) {
        action = adjustMode(field, maxLength, action);
        // While the hour is still being typed, down becomes a move right; while the minute is, up
        // becomes a move left; so those keys switch fields instead of leaving the item.
        if (!item.isFieldEnabled(0) && action == 1) {
          action = 3;
        } else if (!item.isFieldEnabled(1) && action == 0) {
          action = 2;
        }

        if (action != 4 && action != 5) {
          item.setFieldEnabled(index, true);
        }
      }
    }

    if (item.getFocusedField() != -1) {
      moveTimeCursor(item, action);
      handled = true;
    }

    return handled;
  }

  /**
   * Left and right toggle between hour and minute; up and down leave the item through moveCursor.
   */
  private void moveTimeCursor(TimeItem item, int action) {
    int index;
    if ((index = item.getFocusedField()) == -1) {
      return;
    }

    if (action == 2 || action == 3) {
      if (index == 0) {
        item.focusField(1);
      } else {
        item.focusField(0);
      }
    } else if (action == 0 || action == 1) {
      moveCursor(action);
    }
  }

  /**
   * Steps one item down, or up for action 0, wrapping at both ends, to the next focusable item,
   * and focuses its first row or field going down and its last going up. Coming back to the start
   * item focuses it again when it is focusable; when it is not, the search stops after passing it
   * once and focus stays unchanged.
   */
  private void moveCursor(int action) {
    int step = 1;
    int swapped = 0;
    int start = focusIndex;
    int index = focusIndex;
    if (action == 0) {
      step = -1;
    }

    do {
      if ((index += step) < 0) {
        index = items.size() - 1;
      }
      if (index > items.size() - 1) {
        index = 0;
      }

      FormItem item = (FormItem)items.elementAt(index);
      if (!item.isFocusable()) {
        if (swapped != 0) {
          break;
        }
        if (index == start) {
          swapped = 1;
        }
      } else {
        focusIndex = index;
        if (step == -1) {
          item.focusLast();
        } else {
          item.focusFirst();
        }
        break;
      }
    } while (true);

    // Going up keeps the subIndex that focusLast chose; going down sets 0, which matches
    // focusFirst.
    if (action == 0) {
      return;
    }
    subIndex = 0;
  }

  /**
   * A digit action (5) that leaves the value at maxLength or more characters becomes a move right
   * (3), e.g. '15' with maxLength 2; all other actions pass through unchanged.
   */
  private static int adjustMode(String value, int maxLength, int defaultAction) {
    int action = defaultAction;
    if (defaultAction == 5 && value.trim().length() > maxLength - 1) {
      action = 3;
    }
    return action;
  }

  /**
   * Returns blank text unchanged when keepBlank is set, and text that does not parse counts as min
   * and is returned as it is. Above max, a step (6) wraps to min and anything else clamps to max;
   * below min, a step wraps to max and anything else clamps to min. Example for 0..23: '24' on a
   * step gives '0', '24' on a digit gives '23', '-1' on a step gives '23'.
   */
  private String formatField(String current, int min, int max, int action, boolean padded, boolean keepBlank) {
    int result = 0;

    if (current.trim().length() == 0 && keepBlank) {
      return current;
    }

    String maxText = new Integer(max).toString();
    int width = maxText.length();
    String minText;
    // Every call here passes padded as false, so min is written without leading zeros.
    if (padded) {
      minText = padNumber(min, width);
    } else {
      minText = new Integer(min).toString();
    }

    String value = current;
    if ((result = parseIntOr(current, min)) > max) {
      if (action != 6) {
        return maxText;
      }
    } else if (result < min) {
      if (action == 6) {
        return maxText;
      }
    } else {
      return value;
    }

    value = minText;
    return value;
  }

  /**
   * Blank text gives the fallback with no delta applied; unparseable text, or text equal to the
   * fallback, gives fallback plus delta; anything else gives the parsed value plus delta. Example
   * with fallback 0: '' gives '0', 'ab' with +1 gives '1', '7' with -1 gives '6'.
   */
  private String computeNumber(String current, int delta, int fallback) {
    int value;
    if (current.trim().length() > 0) {
      int parsed;
      if ((parsed = parseIntOr(current, fallback)) == fallback) {
        value = fallback + delta;
      } else {
        value = parsed + delta;
      }
    } else {
      value = fallback;
    }

    return new Integer(value).toString();
  }

  /**
   * -1 and -2 return the fixed strings shown. Otherwise zeros are prefixed and the last width
   * characters kept: 7 at width 2 becomes '00007' and then '07', and a value with more digits than
   * width loses its leading ones, e.g. 123 gives '23'.
   */
  private static String padNumber(int value, int width) {
    if (value == -1) {
      return "-01";
    } else if (value == -2) {
      return "-02";
    }

    String buffer = new String("0000");
    String text = buffer.concat(Integer.toString(value));
    return text.substring(text.length() - width);
  }

  /**
   * Text that isNumeric rejects, or that Integer.parseInt still rejects such as a lone '-', gives
   * the fallback.
   */
  public final int parseIntOr(String text, int fallback) {
    int parsed;
    if (isNumeric(text)) {
      try {
        parsed = Integer.parseInt(text);
      } catch (NumberFormatException tooLarge) {
        parsed = fallback;  // ten digits can exceed int's range
      }
    } else {
      parsed = fallback;
    }
    return parsed;
  }

  /**
   * Accepts trimmed text made of digits with at most one leading '-'; blank text is rejected.
   */
  private static boolean isNumeric(String text) {
    if (text.trim().length() < 1) {
      return false;
    }

    boolean numeric = true;
    String trimmed = text.trim();
    for (int i = 0; i < trimmed.length(); i++) {
      char ch = trimmed.charAt(i);
      if (ch == '-' && i == 0) {
        continue;
      }
      if (!Character.isDigit(ch)) {
        numeric = false;
        break;
      }
    }
    return numeric;
  }

  /**
   * Replaces the first '[]' with the value in brackets, and an empty value becomes one space,
   * giving '[ ]'. 'Vol []' with '12' gives 'Vol [12]'; a label without '[]' is returned as it is.
   */
  private static String fillBrackets(String label, String value) {
    int markerAt = label.indexOf("[]");
    if (markerAt > -1) {
      if (value.equals("")) {
        value = " ";
      }

      String start = label.substring(0, markerAt);
      String result = start.concat("[");
      result = result.concat(value);
      result = result.concat("]");
      result = result.concat(label.substring(markerAt + 2));
      return result;
    }
    return label;
  }

  // item type checks
  private static boolean hasItemType(FormItem item, int type) {
    // Type codes, as each class's getItemType returns them: 1 choice, 2 text, 3 time, 4 separator,
    // 5 spacer.
    if (item.getItemType() == type) {
      return true;
    }
    return false;
  }
  private boolean isChoice(FormItem item) {
    return hasItemType(item, 1);
  }
  private boolean isTime(FormItem item) {
    return hasItemType(item, 3);
  }
  private boolean isText(FormItem item) {
    return hasItemType(item, 2);
  }
  private boolean isSpacer(FormItem item) {
    return hasItemType(item, 5);
  }
  private boolean isSeparator(FormItem item) {
    return hasItemType(item, 4);
  }

  /**
   * A text block: alignment 1 is right, 2 is centered and any other value is left, as paintText
   * reads it, and wrap lets drawWrapped break lines at spaces.
   */
  final class TextItem extends FormItem implements ScreenObserver {
    public String label;
    public int alignment;
    public boolean wrap;

    public TextItem(String text) {
      super(FormCanvas.this);
      this.label = text;
    }

    public final void setLabel(String text) {
      this.label = text;
    }
    public final int getItemType() {
      return 2;
    }
  }

  /**
   * Rows that share one chosen option (selectedIndex), which is separate from form focus
   * (subIndex). Rows whose label contains '[]' carry an editable numeric value with a range and an
   * append mode. The per-row bound arrays are filled during paint and read by pointer hits.
   */
  final class ChoiceItem extends FormItem implements ScreenObserver {
    private String[]    choices;
    private String[]    hints;
    private String[]    values;
    /**
     * True for rows whose label contains '[]'; it is set once in the constructor, and setLabel
     * does not update it.
     */
    private boolean[]   checkbox;
    private int[]       minValues;
    private int[]       maxValues;
    /**
     * 0 is full width, 1 the left half and 2 the right half, as paintChoiceRow lays them out.
     */
    private int[]       rowIndexes;
    /**
     * True means the next digit replaces the value; every row starts true.
     */
    private boolean[]   appendMode;
    /**
     * Slots per row are top y, left x, bottom y, right x, and stay -1 until the row is painted.
     */
    private int[][]     labelBounds;
    private int[][]     selectBounds;
    /**
     * The chosen option, -1 for none; it starts at row 0 because the constructor leaves the field
     * default.
     */
    private int         selectedIndex;
    /**
     * Mode 0 draws boxes and toggling always sets the option; 1 draws crossed boxes, starts with
     * nothing chosen, and lets a second toggle clear the choice; 2 draws no mark, chooses row 0
     * and removes Select.
     */
    public int displayMode;

    public ChoiceItem(String[] rows) {
      super(FormCanvas.this);
      this.displayMode = 0;
      this.choices = rows;
      int size = this.choices.length;
      this.hints = new String[size];
      this.values = new String[size];
      this.checkbox = new boolean[size];
      this.minValues = new int[size];
      this.maxValues = new int[size];
      this.rowIndexes = new int[size];
      this.appendMode = new boolean[size];
      this.labelBounds = new int[size][4];
      this.selectBounds = new int[size][4];

      for (int i = 0; i < size; i++) {
        this.hints[i] = "";
        this.values[i] = "";
        this.minValues[i] = 0;
        this.maxValues[i] = Integer.MAX_VALUE;
        this.rowIndexes[i] = 0;
        this.appendMode[i] = true;
        this.labelBounds[i][0] = -1;
        this.labelBounds[i][1] = -1;
        this.labelBounds[i][2] = -1;
        this.labelBounds[i][3] = -1;
        this.selectBounds[i][0] = -1;
        this.selectBounds[i][1] = -1;
        this.selectBounds[i][2] = -1;
        this.selectBounds[i][3] = -1;
        if (rows[i].indexOf("[]") > -1) {
          this.checkbox[i] = true;
        } else {
          this.checkbox[i] = false;
        }
      }
    }

    public final void setDisplayMode(int mode) {
      if (mode == 1) {
        this.selectedIndex = -1;
      } else if (mode == 2) {
        this.selectedIndex = 0;
        setSelectCommandEnabled(false);
      }
      this.displayMode = mode;
    }

    public final int getHitLeft(int i) {
      return this.labelBounds[i][0];
    }
    public final int getHitTop(int i) {
      return this.labelBounds[i][1];
    }
    public final int getHitRight(int i) {
      return this.labelBounds[i][2];
    }
    public final int getHitBottom(int i) {
      return this.labelBounds[i][3];
    }
    /**
     * Slots take the arguments in order; the callers pass top y, left x, bottom y, right x.
     */
    public final void setHitBounds(int i, int left, int top, int bottom, int right) {
      this.labelBounds[i][0] = left;
      this.labelBounds[i][1] = top;
      this.labelBounds[i][2] = bottom;
      this.labelBounds[i][3] = right;
    }
    public final int getSelectLeft(int i) {
      return this.selectBounds[i][0];
    }
    public final int getSelectTop(int i) {
      return this.selectBounds[i][1];
    }
    public final int getSelectRight(int i) {
      return this.selectBounds[i][2];
    }
    public final int getSelectBottom(int i) {
      return this.selectBounds[i][3];
    }
    public final void setSelectBounds(int i, int left, int top, int bottom, int right) {
      this.selectBounds[i][0] = left;
      this.selectBounds[i][1] = top;
      this.selectBounds[i][2] = bottom;
      this.selectBounds[i][3] = right;
    }
    public final boolean isFocusable() {
      return this.visible;
    }
    public final int getChoiceCount() {
      return this.choices.length;
    }
    public final String getLabel(int i) {
      return this.choices[i];
    }
    public final void setLabel(int i, String label) {
      this.choices[i] = label;
    }
    public final String getHint(int i) {
      return this.hints[i];
    }
    public final void setHint(int i, String hint) {
      this.hints[i] = hint;
    }
    public final String getValue(int i) {
      return this.values[i];
    }
    public final void setValue(int i, String value) {
      this.values[i] = value;
    }
    public final void setNumericValue(int i, int num) {
      // The range is inclusive: with 0..10, 10 is stored and 11 is ignored.
      if (num > this.minValues[i] - 1 && num < this.maxValues[i] + 1) {
        this.values[i] = new Integer(num).toString();
      }
    }
    public final int parseValueOr(int i, int fallback) {
      return parseIntOr(this.values[i], fallback);
    }
    public final void setRowIndex(int i, int row) {
      this.rowIndexes[i] = row;
    }
    private int rowIndexAt(int i) {
      return this.rowIndexes[i];
    }
    public final void setRange(int i, int min, int max) {
      this.minValues[i] = min;
      this.maxValues[i] = max;
    }
    public final boolean isValueBlank(int i) {
      boolean blank = false;
      blank = this.values[i].trim().length() == 0;
      return blank;
    }
    public final boolean isCheckbox(int i) {
      return this.checkbox[i];
    }
    public final int getMinValue(int i) {
      return this.minValues[i];
    }
    public final int getMaxValue(int i) {
      return this.maxValues[i];
    }
    public final void setAppendMode(int i, boolean mode) {
      this.appendMode[i] = mode;
    }
    public final boolean isAppendMode(int i) {
      return this.appendMode[i];
    }
    public final void toggleOption(int i) {
      // In mode 0 toggling always chooses row i; in other modes, toggling the chosen row clears
      // the choice to -1.
      if (this.displayMode == 0 || this.selectedIndex != i) {
        this.selectedIndex = i;
        return;
      }
      this.selectedIndex = -1;
    }
    public final int getSelected() {
      int result = -1;
      // Gives -1 unless this item holds form focus, in which case it is the focused row.
      if (focusIndex == this.index) {
        result = subIndex;
      }
      return result;
    }
    public final int getOptionIndex() {
      return this.selectedIndex;
    }
    public final boolean isItemFocused(int i) {
      boolean focused = false;
      if (focusIndex == this.index && subIndex == i) {
        focused = true;
      }
      return focused;
    }
    public final boolean isOptionSelected(int i) {
      boolean selected = false;
      if (this.selectedIndex == i) {
        selected = true;
      }
      return selected;
    }
    /**
     * Moves form focus to row i. It does not select the option, and it differs from
     * FormItem.setVisible(boolean).
     */
    public final void setSelected(int i) {
      focusIndex = this.index;
      subIndex = i;
      if (this.displayMode != 2) {
        setSelectCommandEnabled(true);
      }
    }
    public final void focusLast() {
      setSelected(getChoiceCount() - 1);
    }
    public final void focusFirst() {
      setSelected(0);
    }
    public static int getRowIndex(ChoiceItem item, int i) {
      return item.rowIndexAt(i);
    }

    public final int getItemType() {
      return 1;
    }
  }

  final class SpacerItem extends FormItem implements ScreenObserver {
    private SpacerItem() {
      super(FormCanvas.this);
    }

    /**
     * The marker is not used; this constructor only forwards to the private one.
     */
    public SpacerItem(ConstructorMarker marker) {
      this();
    }

    public final int getItemType() {
      return 5;
    }
  }

  /**
   * An hour:minute pair kept as text so partial typing can be shown. fieldEnabled is true for a
   * field that shows padded and whose next digit starts over, and false while digits are being
   * typed; bounds hold each field's tap area in top y, left x, bottom y, right x order.
   */
  final class TimeItem extends FormItem implements ScreenObserver {
    private String      hour;
    private String      minute;
    private boolean[]   fieldEnabled;
    private int[][]     bounds;
    /**
     * Date(0) supplies the day on which getTimeValue sets the hour and minute.
     */
    private Date        baseDate;
    public int topGap;
    public int bottomGap;
    public boolean compact;

    public TimeItem() {
      super(FormCanvas.this);
      this.topGap = 1;
      this.bottomGap = 1;
      this.compact = false;
      this.fieldEnabled = new boolean[2];
      this.bounds = new int[2][4];
      this.baseDate = new Date(0L);
      this.hour = "00";
      this.minute = "00";
      this.fieldEnabled[0] = true;
      this.fieldEnabled[1] = true;
      this.bounds[0][0] = -1;
      this.bounds[0][1] = -1;
      this.bounds[0][2] = -1;
      this.bounds[0][3] = -1;
      this.bounds[1][0] = -1;
      this.bounds[1][1] = -1;
      this.bounds[1][2] = -1;
      this.bounds[1][3] = -1;
    }

    /**
     * Accepts 'HHMM', or 'HH:MM' with its third character skipped without a check; any other
     * length leaves the time unchanged.
     */
    public final void setTime(String time) {
      if (time.length() == 4) {
        this.hour = time.substring(0, 2);
        this.minute = time.substring(2);
      } else if (time.length() == 5) {
        this.hour = time.substring(0, 2);
        this.minute = time.substring(3);
      }
    }
    public final int getBoundLeft(int i) {
      return this.bounds[i][0];
    }
    public final int getBoundTop(int i) {
      return this.bounds[i][1];
    }
    public final int getBoundRight(int i) {
      return this.bounds[i][2];
    }
    public final int getBoundBottom(int i) {
      return this.bounds[i][3];
    }
    public final void setBounds(int i, int left, int top, int bottom, int right) {
      this.bounds[i][0] = left;
      this.bounds[i][1] = top;
      this.bounds[i][2] = bottom;
      this.bounds[i][3] = right;
    }
    public final boolean isFocusable() {
      return this.visible;
    }
    public final Date getTimeValue() {
      // Fields 11, 12, 13 and 14 are Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND; text
      // that does not parse counts as 0.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(this.baseDate);
      calendar.set(11, getHour());
      calendar.set(12, getMinute());
      calendar.set(13, 0);
      calendar.set(14, 0);
      return calendar.getTime();
    }
    public final String getField(int i) {
      if (i == 0) {
        return this.hour;
      }
      return this.minute;
    }
    public final void setField(int i, String value) {
      if (i == 0) {
        this.hour = value;
      } else {
        this.minute = value;
      }
    }
    public final int getHour() {
      return parseIntOr(this.hour, 0);
    }
    public final int getMinute() {
      return parseIntOr(this.minute, 0);
    }
    public final void focusField(int field) {
      focusIndex = this.index;
      subIndex = field;
      // Focusing a time field removes Select, which only acts on choice rows.
      setSelectCommandEnabled(false);
    }
    /**
     * Both directions enter the item at the hour field.
     */
    public final void focusLast() {
      focusField(0);
    }
    public final void focusFirst() {
      focusField(0);
    }
    public final int getFocusedField() {
      int field = -1;
      if (focusIndex == this.index) {
        field = subIndex;
      }
      return field;
    }
    public final boolean isFieldFocused(int field) {
      boolean active = false;
      if (focusIndex == this.index
          && subIndex == field) {
        active = true;
      }
      return active;
    }
    public static int getMinHour() {
      // Serves as the minimum for both fields, the hour and the minute.
      return 0;
    }
    public static int getMaxValue(int field) {
      if (field == 0) {
        return 23;
      }
      return 59;
    }
    public final void setFieldEnabled(int field, boolean enabled) {
      this.fieldEnabled[field] = enabled;
    }
    public final boolean isFieldEnabled(int field) {
      return this.fieldEnabled[field];
    }

    public final int getItemType() {
      return 3;
    }
  }

  final class SeparatorItem extends FormItem implements ScreenObserver {
    private SeparatorItem() {
      super(FormCanvas.this);
    }

    /**
     * The marker is not used; this constructor only forwards to the private one.
     */
    public SeparatorItem(ConstructorMarker marker) {
      this();
    }

    public final int getItemType() {
      return 4;
    }
  }
}
