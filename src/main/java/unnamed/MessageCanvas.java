package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * canvas to display a short message while the thread is doing some processing in the background
 */
public final class MessageCanvas extends Canvas implements Runnable {
	private final Midlet_DaysTo midlet;
	private DateTools adwFunc;
    private int messageId;

    private String text;

	public MessageCanvas(final Midlet_DaysTo midlet, String s, int messageId) {
		this.midlet = midlet;
        this.adwFunc = this.midlet.AdwFunc;
        this.messageId = messageId;
        this.text = s;
    }

    /**
     * The message is shown first and paintMessageDone runs afterwards. callSerially queues run()
     * until after the pending repaint has been serviced.
     */
    public final void refresh() {
        repaint();
		// ensure run() gets called in the thread executing the UI elements
		Display display = midlet.getDisplay();
		display.callSerially(this);
	}

	/**
	 * Called on the UI event thread through callSerially, never directly.
	 */
	public final void run() {
        midlet.paintMessageDone(messageId);
    }

	public final void paint(final Graphics g) {
        adwFunc.drawCenteredMessage(this, g, midlet, text);
    }
}
