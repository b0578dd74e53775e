import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas: runs the game's frame loop and hands it keys, commands, hide and
 * show. A soft key (or a touch on the soft key bar) is the command on it, or
 * else the transition select (left) or back (right).
 */
public class WetCanvas extends Canvas implements Runnable {

	/** Key codes of the left and the right soft key */
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Time per frame in milliseconds */
	private static final int FRAME_TIME = 40;

	/** Text ids - stage names 0-40, weapon names 0-8 */
	static final int STAGE_NAMES = 260;
	static final int WEAPON_NAMES = 301;

	/** The canvas */
	static WetCanvas instance;

	/** Debug - whether the debug display (and cheats) are on */
	static boolean debugOutput;

	/** State - whether the canvas is hidden */
	private static boolean suspended;

	/** Integrity - whether the running descriptor names the game and its MIDlet */
	private static boolean genuineName, genuineMidlet;

	/** State - whether the frame loop runs */
	private volatile boolean running;

	WetCanvas() {
		instance = this;
		String name = GameMidlet.instance.getAppProperty("MIDlet-Name");
		String midlet = GameMidlet.instance.getAppProperty("MIDlet-1");
		genuineName = "DCWet".equals(name);
		// MIDlet-1 reads name, icon, class, so the value ends with the class name.
		genuineMidlet = midlet != null && midlet.trim().endsWith(",GameMidlet");
		// In full screen the soft keys arrive as key codes, and Platform draws the bar itself.
		setFullScreenMode(true);
	}

	void start() {
		running = true;
		new Thread(this).start();
	}

	void stop() {
		running = false;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			Game game = Game.instance;

			if (!game.paused) {
				// This uses the same lock as paint and the key and pointer handlers, so a frame
				// never runs while one of them does.
				synchronized (this) {
					game.updateFrame(game.frameTime());
				}
				repaint();
				// serviceRepaints waits for the paint, so the frame's measured time includes
				// painting.
				serviceRepaints();
			}
			// Example: a frame that took 25 ms sleeps 15 ms. Even a frame over budget sleeps at
			// least 5 ms.
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(5, wait));
			} catch (InterruptedException e) {
			}
		}
	}

	protected synchronized void paint(Graphics g) {
		Game.instance.paint(g);
		Platform.drawTouchButtons(g);
	}

	protected synchronized void keyPressed(int keyCode) {
		// Soft keys never reach handleEvent, and neither do their releases.
		if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
			softKey(keyCode == SOFT_LEFT ? 0 : 1);
		} else {
			Game.instance.handleEvent(0, keyCode);
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		if (keyCode != SOFT_LEFT && keyCode != SOFT_RIGHT) {
			Game.instance.handleEvent(1, keyCode);
		}
	}

	protected synchronized void pointerPressed(int x, int y) {
		// Only a touch on the bar counts. The left half is the left soft key.
		if (y >= getHeight() - Platform.getSoftKeyBarHeight()) {
			softKey(x < getWidth() / 2 ? 0 : 1);
		}
	}

	private void softKey(int position) {
		int command = Platform.touchButton(position);

		if (command != -1) {
			Game.instance.handleEvent(3, command);
		} else {
			// With no command on the key, left is select (1) and right is back (5).
			Game.instance.setState(position == 0 ? 1 : 5);
		}
	}

	protected void hideNotify() {
		suspended = true;
		Game.instance.onHide();
	}

	protected void showNotify() {
		suspended = false;
		Game.instance.onShow();
	}

	/**
	 * @return true when the running descriptor does not name the game
	 */
	static boolean checkIntegrity0() {
		return !genuineName;
	}

	/**
	 * @return true when the running descriptor does not name the game's MIDlet
	 */
	static boolean checkIntegrity1() {
		return !genuineMidlet;
	}

	static boolean isSuspended() {
		return suspended;
	}

	/**
	 * @return true while a dialog is open
	 */
	static boolean isLocked() {
		return Platform.dialogOpen;
	}

	static String getStageName(int stage) {
		return Platform.getText(STAGE_NAMES + stage);
	}

	static String getWeaponName(int weapon) {
		return Platform.getText(WEAPON_NAMES + weapon);
	}
}
