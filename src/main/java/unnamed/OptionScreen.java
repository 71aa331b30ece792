package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Implemented by screens that set themselves as the renderer of a FormCanvas.
 */
public interface OptionScreen {

    /**
     * Called when the form is shown.
     */
    public void onShow();

    /**
     * Format and update the control states.
     */
    public void onItemChanged(FormCanvas canvas, Selectable item);

    /**
     * Handles a form command.
     * @param command
     */
    public void onCommand(Command command);
}
