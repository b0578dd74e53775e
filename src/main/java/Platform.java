import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The device layer: texts, resources, settings, records, commands and keys.
 * Resource ids are bank << 16 | index; the resource of an id is the file
 * "/" + id in the jar, an image "/" + id + ".png".
 * <p>
 * Commands are the game's own soft key bar, drawn at the bottom of the full
 * screen canvas in the system font of the text size: getSoftKeyBarHeight()
 * is the room menus leave for it, and a text size change resets the stage so
 * that menus are laid out again.
 */
public final class Platform {

	/** Resource - the text table, lines of text id, tab, text */
	private static final int TEXTS = 131073;

	/** Text ids - labels of the commands start here (text = base + command id) */
	static final int COMMAND_TEXTS = 310;

	/** Setting names - the JAD properties of settings 10 and up */
	private static final String[] SETTINGS = {"Trial-Link", "Trial-Seconds",
			"Trial-Launches", "Cheats", "Link-1", "Link-2"};

	/** Key characters - the letters under the digit keys 0-9 */
	private static final String[] KEY_CHARS = {" 0", ".,?!1", "abc2", "def3",
			"ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

	/** State - the text table, text id to text */
	private static Hashtable texts;

	/** State - the sprite table, sprite id to its value */
	private static final Hashtable sprites = new Hashtable();

	/** State - the labels registered for commands */
	private static final Hashtable labels = new Hashtable();

	/** State - the commands on the left and the right soft key, -1 for none */
	private static final int[] buttons = {-1, -1};

	/** State - whether a dialog is open */
	static boolean dialogOpen;

	/** State - the text size chosen in the options: 0 small, 1 medium, 2 large */
	static int textSize;

	/** The system font sizes of the text sizes */
	private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM,
			Font.SIZE_LARGE};

	/**
	 * Get a text from the text table.
	 *
	 * @param id
	 *            text id
	 * @return the text, "" if the table has none with this id
	 */
	public static String getText(int id) {
		// The table is read once, on the first call. An absent or unreadable resource is caught,
		// leaves the table empty, and then every id gives "".
		if (texts == null) {
			texts = new Hashtable();
			String table = "";
			try {
				table = new String(readBytes(TEXTS), "UTF-8");
			} catch (Exception e) {
			}
			// One entry per line. The id is trimmed and the text runs from the first tab to the
			// newline, so "12\tStart" maps 12 to "Start". Lines with no tab are skipped.
			for (int start = 0, end; start < table.length(); start = end + 1) {
				end = table.indexOf('\n', start);
				if (end == -1) {
					end = table.length();
				}
				int tab = table.indexOf('\t', start);
				if (tab != -1 && tab < end) {
					texts.put(new Integer(Integer.parseInt(table.substring(start, tab).trim())),
							table.substring(tab + 1, end));
				}
			}
		}
		String text = (String) texts.get(new Integer(id));
		return text == null ? "" : text;
	}

	/**
	 * Put the arguments into a text, in place of {0}, {1}...
	 */
	public static String formatString(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			int at;
			// Every occurrence of a key is replaced, one argument after the other. For example,
			// "{0} of {1}" with {"2", "4"} gives "2 of 4".
			while ((at = text.indexOf(key)) != -1) {
				text = text.substring(0, at) + args[i]
						+ text.substring(at + key.length());
			}
		}
		return text;
	}

	/**
	 * Load an image resource.
	 *
	 * @return the image, null where the resource is absent
	 */
	public static Image getImage(int id) {
		try {
			return Image.createImage("/" + id + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Open a data resource, null where it is absent.
	 */
	public static DataInputStream openStream(int id) {
		InputStream in = Platform.class.getResourceAsStream("/" + id);
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * Read a whole data resource, null where it is absent.
	 */
	public static byte[] readBytes(int id) {
		DataInputStream in = openStream(id);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// The loop stops when read gives -1 at the end, and also when it gives 0.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Get a setting of the game's descriptor (10 trial link, 11 trial seconds,
	 * 12 trial launches, 13 cheats, 14 and 15 links), null where it is unset.
	 */
	public static String getSetting(int id) {
		// Only ids 10 to 15 are valid. Id 10 is index 0 of SETTINGS, and any other id is out of
		// the array's range.
		String value = GameMidlet.instance.getAppProperty(SETTINGS[id - 10]);
		return value == null ? null : value.trim();
	}

	public static byte[] loadRecord(String name) {
		RecordStore store = null;
		try {
			// The store is not created here. Opening an absent store throws, so the method gives
			// null.
			store = RecordStore.openRecordStore(name, false);
			return store.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			// Runs after a failed read too, so the store is never left open.
			close(store);
		}
	}

	public static void saveRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			// The store holds a single record. The first save adds it, and it gets record id 1,
			// the id loadRecord reads. Later saves overwrite it. Failures are dropped.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			close(store);
		}
	}

	/**
	 * Close a record store that was opened, also after a failure.
	 */
	private static void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Define the label of a command.
	 */
	public static void registerCommand(int command, int textId, Image image,
			int flags) {
		labels.put(new Integer(command), getText(textId));
	}

	/**
	 * Put a command on the soft key bar: Back and Exit on the right soft key,
	 * the others on the left.
	 */
	public static void addTouchButton(int command, int flags) {
		// Commands 5 and 6 go on the right soft key and any other on the left. A second command
		// for the same side replaces the first.
		buttons[command == 5 || command == 6 ? 1 : 0] = command;
	}

	/**
	 * Take all commands off the soft key bar.
	 */
	public static void clearTouchButtons() {
		buttons[0] = -1;
		buttons[1] = -1;
	}

	/**
	 * Get the command on a soft key (0 left, 1 right), -1 for none.
	 */
	static int touchButton(int position) {
		return buttons[position];
	}

	/**
	 * Draw the soft key bar, where it has commands.
	 */
	static void drawTouchButtons(Graphics g) {
		// With no commands, no bar is drawn and the screen keeps its full height.
		if (buttons[0] == -1 && buttons[1] == -1) {
			return;
		}
		int width = getScreenWidth();
		int height = getScreenHeight();
		// The clip is reset because the game's paint can leave a smaller one, which would cut off
		// the bar.
		g.setClip(0, 0, width, height);
		g.setColor(0x000000);
		g.fillRect(0, height - getSoftKeyBarHeight(), width, getSoftKeyBarHeight());
		g.setColor(0xffffff);
		g.setFont(font());

		for (int i = 0; i < 2; i++) {
			if (buttons[i] != -1) {
				String label = (String) labels.get(new Integer(buttons[i]));
				// With no registered label, the text falls back to COMMAND_TEXTS + command. For
				// example, command 5 uses text 315.
				g.drawString(label != null ? label : getText(COMMAND_TEXTS + buttons[i]),
						i == 0 ? 2 : width - 2, height - 2,
						Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
			}
		}
	}

	/**
	 * The system font of the text size, which the soft key bar is drawn in.
	 */
	static Font font() {
		// textSize must be 0 to 2 to index FONT_SIZES.
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[textSize]);
	}

	public static void openDialog() {
		dialogOpen = true;
	}

	public static void closeDialog() {
		dialogOpen = false;
	}

	/**
	 * Get the characters a key types, null for a key that types none.
	 *
	 * @param inputType
	 *            0 text, else digits only
	 */
	public static char[] getKeyChars(int key, int inputType) {
		if (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) {
			return null;
		}
		String chars = KEY_CHARS[key - Canvas.KEY_NUM0];
		// In digits-only mode, a key gives the last character of its string. Canvas.KEY_NUM0 is
		// 48, so key 50 gives "abc2" in text mode and just '2' in digits mode.
		return (inputType == 0 ? chars : chars.substring(chars.length() - 1))
				.toCharArray();
	}

	/**
	 * The height of the soft key bar, by the text size.
	 */
	public static int getSoftKeyBarHeight() {
		// The 4 pixels leave 2 above and 2 below the text. Labels are drawn 2 pixels above the
		// bottom edge.
		return font().getHeight() + 4;
	}

	/**
	 * Get the character of a symbol of the sprite table, "" for none.
	 */
	public static String getSymbol(int id) {
		Integer value = (Integer) sprites.get(new Integer(id));
		// The sprite value is turned into a single character.
		return value == null ? "" : String.valueOf((char) value.intValue());
	}

	public static void addSprite(int id, int value, Image sheet, int anchor) {
		sprites.put(new Integer(id), new Integer(value));
	}

	public static void fillBox(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public static void setTextSize(int size) {
		textSize = size;
	}

	/**
	 * A level has been read: let go of what the last one held.
	 */
	public static void finishLoading() {
		System.gc();
	}

	public static int getScreenWidth() {
		return WetCanvas.instance.getWidth();
	}

	public static int getScreenHeight() {
		return WetCanvas.instance.getHeight();
	}

	/**
	 * Map a device key to the digit keys: the digits stay, the arrows and fire
	 * are 50 (up), 56 (down), 52 (left), 54 (right) and 53 (fire).
	 */
	public static int getGameAction(int key) {
		// Digits are returned before the canvas is asked, so a device that also gives digits a
		// game action cannot change them.
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			return key;
		}
		try {
			// getGameAction can throw on a key code the device does not know. Such a key, like any
			// key with no game action, is passed through unchanged.
			switch (WetCanvas.instance.getGameAction(key)) {
				case WetCanvas.UP:
					return Canvas.KEY_NUM2;
				case WetCanvas.DOWN:
					return Canvas.KEY_NUM8;
				case WetCanvas.LEFT:
					return Canvas.KEY_NUM4;
				case WetCanvas.RIGHT:
					return Canvas.KEY_NUM6;
				case WetCanvas.FIRE:
					return Canvas.KEY_NUM5;
			}
		} catch (Exception e) {
		}
		return key;
	}
}
