/*
 * Shows saved high scores on up to two ListMenu screens: a title list, built only when there is
 * more than one title, and a score screen for the selected title. menuState holds shared layout
 * and navigation state, and scores holds the table kept in the "hs" record. navigate is called
 * repeatedly: it builds screens lazily, fills the score screen on entry and follows menu events
 * until the back chain reaches -7, then returns 1 and drops the screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class HighScoreMenu {

	private static String[][] menuLabels;

	static int[][][] scores;

	static int[] menuState;

	private boolean fromStart;

	//[0] - Title Count | [1] - Values Per Row |
	//[2] - Selected Title |
	//[3] - Current Screen |

	ListMenu screen;

	private ListMenu[] screens;

	private int[] nextStates;

	public HighScoreMenu() {
			menuState = new int[5];
			String[][] labels = Game.instance.getStrings();

			menuState[0] = labels.length;
			menuState[1] = 1;
			scores = new int[menuState[0]][6][menuState[1]];
			loadScores();

	}

	/**
	 * Mode 1 or a single title opens straight on the score screen; the result is true for every
	 * mode except 1 and 2.
	 */
	public final boolean setMode(int mode) {
		fromStart = mode == 1;

		if (menuState[0] == 1 || fromStart) {
			menuState[3] = 1;
		} else {
			menuState[3] = 0;
		}

		return mode != 2 && mode != 1;
	}

	public final int navigate(int time) {
		Game.skipFrameTime = true;
		int event = 0;

		if (screens == null) {
			buildScreens();
		}

		if (screen != screens[menuState[3]]) {
			screen = screens[menuState[3]];

			if (menuState[3] == 1) {

				String displayString = "";

					// Back returns to the title list only when the score screen was reached from
					// it with several titles; otherwise -7 ends navigation.
					if (!fromStart && menuState[0] > 1) {
						nextStates[1] = 0;
					} else {
						nextStates[1] = -7;
					}

					screen.setTitle(menuLabels[menuState[2]][0], (Image) null, 1);//selected game title on score screen
					for (int h = 1; h <= 5; h++) {
						displayString += formatRow(menuState[2], h);
										if (h < 5) {
											// Rows are joined by the two characters backslash and
											// n, not a newline character.
											displayString += "\\n";
										}
					}

					screen.setItem(0,1, displayString, null, -1);

			screen.layoutItems(Platform.getScreenWidth(), Platform.getScreenHeight());
			}
			screen.resetSelection();
			
		} else {
			int[] e = screen.update(time);

			// e[0] 0 with e[1] 5 is handled as back; e[0] 1 on the title list selects title e[1]
			// and opens the score screen.
			if ((e != null) && (e[0] == 0)) {
				if (e[1] == 5) {
					menuState[3] = nextStates[menuState[3]];

					if (menuState[3] == -7) {
						event = 1;

						screen = null;
						screens = null;

					}
				}
			} else if (( e!= null) && (e[0] == 1) && menuState[3] == 0) {

					menuState[2] = e[1];
					menuState[3] = 1;
			}


		}

		return event;
	}

	/**
	 * Reads the first value of the row for the title in menuState[2]; rank 2 with a score
	 * formatted as "1500" gives "2. 1500 " with a trailing space.
	 */
	private static String formatRow(int i, int rank) {
			String stringRow = rank + ". ";
			for (int h = 0; h < 1; h++) {
				stringRow += Game.instance.getString(scores[menuState[2]][rank - 1][0]);
						if (rank != 0) {
							stringRow += ' ';
						}
			}

		return stringRow;
	}

	static void saveScores() {
		try {
			ByteArrayOutputStream bytestream =
				new ByteArrayOutputStream();
			DataOutputStream dstream =
				new DataOutputStream(bytestream);

			// Five rows per title, each of menuState[1] ints, are written big-endian in the order
			// loadScores reads them.
			for (int j = 0; j < menuState[0]; j++) {
				for (int h = 0; h < 5; h++) {
					for (int i = 0; i < menuState[1]; i++) {
						dstream.writeInt(
							scores[j][h][i]);
					}
				}
			}
	
			Platform.saveRecord("hs", bytestream.toByteArray());

			dstream.close();
			bytestream.close();
		} catch (Exception e) {
		}
	}

	private static void loadScores() {
		try {
			byte[] bytes;

			// With no record the table stays at zeros; a read failure is caught and keeps the
			// values read so far.
			if ((bytes = Platform.loadRecord("hs")) != null) {
				ByteArrayInputStream bytestream =
					new ByteArrayInputStream(bytes);
				DataInputStream dstream =
					new DataInputStream(bytestream);

				for (int j = 0; j < menuState[0]; j++) {
					for (int h = 0; h < 5; h++) {
						for (int i = 0; i < menuState[1]; i++) {
							scores[j][h][i] =
									dstream.readInt();
						}
					}
				}

				dstream.close();
				bytestream.close();
			}
		} catch (Exception e) {
		}
	}

	public final void buildScreens() {
		menuLabels = Game.instance.getStrings();
		screens = new ListMenu[2];
		nextStates = new int[2];

		// Item i carries value i, which navigate reads back from a selection event as the title
		// index.
		if (menuState[0] != 1) {
			screens[0] = new ListMenu();
			nextStates[0] = -7;
			screens[0].initialize(0, menuState[0], 0);
			screens[0].setTitle(Platform.getText(0x27),
					(Image) null, 1);
			for (int i = 0; i < menuState[0]; i++) {
				screens[0].setItem(i, 0, menuLabels[i][0],
						null, i);
			}

			screens[0].setSoftKey(0, 0);
			screens[0].setSoftKey(5, 1);
			screens[0].layoutItems(Platform.getScreenWidth(), Platform.getScreenHeight());
		}

			screens[1] = new ListMenu();

			screens[1].initialize(1, 1, 0);
			screens[1].setSoftKey(5, 1);

	}
}
