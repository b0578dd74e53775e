import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, behind the game's own
 * descriptor (src/main/jad/dcwet.jad) and the settings a test adds to it. The
 * frame loop is stopped: the test runs frames of 40 ms itself.
 */
final class Host {

	/**
	 * Milliseconds passed to updateFrame per frame. TrialTest counts frames from this value.
	 */
	static final int FRAME = 40;

	/** The host's home, where it keeps the record stores */
	private static final File HOME = new File("target/home-" + System.nanoTime());

	/** The screen the frames are painted on */
	static Image screen;

	private static Graphics graphics;

	/** Start the game anew (no records) with these descriptor lines added */
	static void start(String... settings) throws Exception {
		// Only a fresh start deletes the record stores; restart keeps them.
		delete(new File(HOME, ".microemulator"));
		run(settings);
	}

	/** Run the game to its first screen */
	private static void run(String... settings) throws Exception {
		// Must be set before Headless.main, which keeps its record stores under the home folder.
		System.setProperty("user.home", HOME.getAbsolutePath());
		HOME.mkdirs();
		File jad = new File(HOME, "test.jad");
		try (FileWriter out = new FileWriter(jad)) {
			out.write(new String(java.nio.file.Files.readAllBytes(new File("src/main/jad/dcwet.jad").toPath())));
			for (String line : settings) {
				out.write(line + "\n");
			}
		}
		GameMidlet old = GameMidlet.instance;
		Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "--propertiesjad",
			jad.getAbsolutePath(), "GameMidlet"});
		// Waits up to 200 × 20 ms = 4 s for a new midlet instance, its canvas and its game.
		for (int i = 0; i < 200 && (GameMidlet.instance == old || WetCanvas.instance == null
				|| Game.instance == null); i++) {
			Thread.sleep(20);
		}
		// Stops the canvas's own loop so that only frames() moves the game. The sleep lets a frame
		// already running finish.
		WetCanvas.instance.stop();
		Thread.sleep(100);
		screen = Image.createImage(Platform.getScreenWidth(), Platform.getScreenHeight());
		graphics = screen.getGraphics();
		// Runs until the first stage exists and has stopped stepping (at most 100 frames), then
		// one more frame so it is painted.
		for (int i = 0; i < 100 && (stage() == null || stage().stepping); i++) {
			frames(1);
		}
		frames(1);
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/** Run frames, each with its paint */
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			// Holds the canvas's lock for the whole update and paint.
			synchronized (WetCanvas.instance) {
				Game.instance.updateFrame(FRAME);
				Game.instance.paint(graphics);
			}
		}
	}

	/** Press and release a key, a frame each */
	static void key(int code) {
		hold(code);
		frames(1);
		release(code);
		frames(1);
	}

	static void hold(int code) {
		WetCanvas.instance.keyPressed(code);
	}

	static void release(int code) {
		WetCanvas.instance.keyReleased(code);
	}

	/** Press the soft key that holds a command */
	static void command(int id) {
		// touchButton(0) is pressed as key -6 and touchButton(1) as key -7. A command on neither
		// fails the test.
		int key = Platform.touchButton(0) == id ? -6 : Platform.touchButton(1) == id ? -7 : 0;
		if (key == 0) {
			throw new AssertionError("no soft key holds command " + id);
		}
		key(key);
	}

	static Stage stage() {
		try {
			// activeStage is private in DCWet, so it is read by reflection.
			Field f = DCWet.class.getDeclaredField("activeStage");
			f.setAccessible(true);
			return (Stage) f.get(Game.instance);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static StageController controller() {
		return stage().screen;
	}

	static int node() {
		return stage().currentNode;
	}

	/** Whether the screen shows a colour */
	static boolean shows(int color) {
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		for (int pixel : pixels) {
			// Alpha is masked off; color is 0xRRGGBB.
			if ((pixel & 0xffffff) == color) {
				return true;
			}
		}
		return false;
	}

	/** Run frames until the node shows, at most the given number */
	static void until(int node, int most) {
		// Also waits while the stage is stepping. It gives up without failing after most frames,
		// so callers assert the node themselves.
		for (int i = 0; i < most && (stage().stepping || node() != node); i++) {
			frames(1);
		}
	}

	/** Choose the item of the current list with this label */
	static void choose(String label) throws Exception {
		ListMenu view = stage().currentView;
		Field f = ListMenu.class.getDeclaredField("wrappedLabel");
		f.setAccessible(true);
		String[][] labels = (String[][]) f.get(view);
		int target = -1;
		// Only the first wrapped line is compared. If labels repeat, the last match wins.
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] != null && labels[i][0].equals(label)) {
				target = i;
			}
		}
		if (target == -1) {
			throw new AssertionError("no item " + label);
		}
		// Key 56 moves the selection down one, as StartTest shows, and 53 chooses. There are at
		// most as many presses as items.
		for (int i = 0; i < labels.length && view.getSelectedIndex() != target; i++) {
			key(56);
		}
		key(53);
	}

	static String[] labels() throws Exception {
		Field f = ListMenu.class.getDeclaredField("wrappedLabel");
		f.setAccessible(true);
		String[][] labels = (String[][]) f.get(stage().currentView);
		String[] result = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// Wrapped lines are joined with one space. Rows with no label stay null.
			result[i] = labels[i] == null ? null : String.join(" ", labels[i]);
		}
		return result;
	}

	/** Quit the running game, and start it again with the same records */
	static void restart(String... settings) throws Exception {
		// The record stores stay in place, so scores and launch counts carry over.
		GameMidlet.instance.destroyApp(true);
		run(settings);
	}
}
