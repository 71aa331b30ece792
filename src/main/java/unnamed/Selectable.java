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
     * Shows or hides the item.
     */
    public void setVisible(boolean visible);
}
