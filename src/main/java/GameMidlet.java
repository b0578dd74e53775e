import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game and its canvas.
 */
public class GameMidlet extends MIDlet {

	/** The running MIDlet */
	static GameMidlet instance;

	/** The canvas, once started */
	private WetCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			instance = this;
			canvas = new WetCanvas();
			new DCWet();
			canvas.start();
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			Game.instance.onShow();
		}
	}

	/**
	 * The host pauses the game: as when the canvas is hidden.
	 */
	protected void pauseApp() {
		Game.instance.onHide();
	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
		notifyDestroyed();
	}

	/**
	 * Ask the host to open a link.
	 *
	 * @return false when it fails
	 */
	static boolean openUrl(String url) {
		try {
			instance.platformRequest(url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
