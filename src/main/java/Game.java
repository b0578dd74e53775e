import javax.microedition.lcdui.Graphics;

/**
 * The game as the canvas runs it: a frame at a time, its paint, its events,
 * and the timing between frames.
 */
public abstract class Game {

	/** The running game */
	static Game instance;

	/** When set, the time of the current frame is not counted */
	static boolean skipFrameTime;

	/** State - time of the last frame */
	private long lastFrame;

	/** State - whether the game is paused (hidden); set by the host's thread, read by the frame loop */
	volatile boolean paused;

	protected Game() {
		// Events and frames reach the game only through Game.instance, so a second Game built
		// later takes over from the first.
		instance = this;
		resetTiming();
	}

	public abstract void updateFrame(int timeForSingleFrame);

	public abstract void paint(Graphics g);

	/**
	 * @param event
	 *            0 key pressed, 1 key released, 3 command
	 * @param param
	 *            the key code or the command id
	 */
	public abstract void handleEvent(int event, int param);

	/**
	 * @param transition
	 *            1 select, 5 back
	 */
	public abstract void setState(int transition);

	public abstract String[][] getStrings();

	public abstract String getString(int value);

	public abstract void reload(int textSize);

	public abstract void onHide();

	public abstract void onShow();

	/**
	 * Start counting frame time from now.
	 */
	public void resetTiming() {
		lastFrame = System.currentTimeMillis();
	}

	/**
	 * Get the time since the last frame, and start the next one.
	 */
	final int frameTime() {
		long now = System.currentTimeMillis();
		// The time since the last call. After a show, resetTiming has restarted it, so the hidden
		// span is not counted.
		int time = (int) (now - lastFrame);
		lastFrame = now;
		if (skipFrameTime) {
			// The flag holds for one frame only, and that frame gets 0 ms.
			skipFrameTime = false;
			time = 0;
		}
		return time;
	}

	public void handleHide() {
		paused = true;
	}

	public void handleShow() {
		paused = false;
		// Without this reset, the first frame after a show would get the whole hidden time at
		// once.
		resetTiming();
	}
}
