package unnamed;

/**
 * Base form item. index and position are filled in by the canvas, and visible decides whether
 * the item is drawn.
 */
public class FormItem implements Selectable {
  public int    index;
  public int    x;
  public int    y;
  public boolean visible;

  public FormItem(FormCanvas fcCanvas) {
    this.visible = true;
  }

  public int getItemType() {
    return 0;
  }
  public final int getIndex() {
    return this.index;
  }
  public final int getY() {
    return this.y;
  }
  public final void setPosition(int left, int top) {
    this.x = left;
    this.y = top;
  }
  /**
   * Subclasses that can take keyboard focus override this.
   */
  public boolean isFocusable() {
    return false;
  }
  public void focusLast() {
  }
  public void focusFirst() {
  }
  /**
   * Sets visible, which decides whether the item is drawn. It does not move focus.
   */
  public final void setVisible(boolean visible) {
    this.visible = visible;
  }
}
