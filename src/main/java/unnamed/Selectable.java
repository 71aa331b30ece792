package unnamed;

/**
 * An item of a FormCanvas, as passed to onItemChanged.
 */
public interface Selectable {

    /**
     * @return the item index
     */
    public int getIndex();

    /**
     * @return the item's y position
     */
    public int getY();

    /**
     * Enables or disables the item.
     */
    public void setSelected(boolean focused);
}
