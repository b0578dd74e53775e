import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas: runs the game's frame loop and hands it keys, commands, hide and
 * show.
 */
public class WetCanvas extends Canvas implements Runnable, CommandListener {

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
		genuineMidlet = midlet != null && midlet.trim().endsWith(",GameMidlet");
		setCommandListener(this);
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
				synchronized (this) {
					game.updateFrame(game.frameTime());
				}
				repaint();
				serviceRepaints();
			}
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(5, wait));
			} catch (InterruptedException e) {
			}
		}
	}

	protected synchronized void paint(Graphics g) {
		Game.instance.paint(g);
	}

	protected synchronized void keyPressed(int keyCode) {
		Game.instance.handleEvent(0, keyCode);
	}

	protected synchronized void keyReleased(int keyCode) {
		Game.instance.handleEvent(1, keyCode);
	}

	public synchronized void commandAction(Command c, Displayable d) {
		int id = Platform.commandId(c);
		if (id != -1) {
			Game.instance.handleEvent(3, id);
			Game.instance.setState(id);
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

	static String getStageHint(int weapon) {
		return Platform.getText(WEAPON_NAMES + weapon);
	}
}
