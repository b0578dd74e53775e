/*
 * Runs the game flow that Stage drives: Stage calls start, step and stepsDone while it is
 * stepping, and update, handleEvent and the draw methods with the node on show. The start job
 * takes five steps (background, trial, high scores with the level screen, campaign record, main
 * menu); stepsDone then shows the trial once and afterwards the main menu. A level load switches
 * the job to JOB_LEVEL and runs two stepping runs, 3 setup steps and then 22 data steps, before
 * the intro or play. Menus report results as {kind, id}: kind 1 with the id of a chosen item, kind
 * 0 with a command, where command 5 is back. Campaign ranks persist in the record "st", and the
 * link screens share MenuBuilder's static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game flow on the stage: the main menu and its screens (campaign stage
 * list, sides, multiplayer, high scores, options, trial, links) and the play of
 * a level, from its loading steps to its end.
 */
public final class StageController {

	/** Nodes */
	static final int TRIAL = 0, MENU = 1, STAGES = 2, SIDES = 3, INTRO = 4,
			PLAY = 5, SCORES = 6, OPTIONS = 7, LINKS = 8, LINK_WAIT = 9,
			LINK_RESULT = 10, PLAYERS = 11, RESULT = 12;

	/** Main menu items */
	private static final int ITEM_CAMPAIGN = 0, ITEM_MULTIPLAYER = 1,
			ITEM_SCORES = 2, ITEM_OPTIONS = 3, ITEM_TRIAL = 4, ITEM_LINKS = 5,
			ITEM_EXIT = 6;

	/** Text ids of the main menu items, by item (the trial item is the trial's title) */
	private static final int[] ITEM_TEXTS = {350, 351, 39, 353, -1, 46, 354};

	/** Text ids */
	private static final int TEXT_TITLE = 349, TEXT_STAGES = 355,
			TEXT_SIDES = 356, TEXT_PLAYERS = 360, TEXT_PLAYER_COUNT = 361,
			TEXT_PLAYER = 362, TEXT_WINNER = 363, TEXT_NO_WINNER = 364,
			TEXT_TEXT_SIZE = 365, TEXT_LINK_BUTTONS = 369, TEXT_LINK_TIPS = 371;

	/** Settings - cheats, the links */
	private static final int SETTING_CHEATS = 13, SETTING_LINKS = 14;

	/** Levels - the campaign stages, the multiplayer map's entry */
	static final int STAGE_COUNT = 40, MULTIPLAYER_MAP = 40;

	/** Jobs of the steps */
	private static final int JOB_START = 0, JOB_LEVEL = 1;

	/** The stage this runs on */
	Stage stage;

	private final DCWet game;
	private final BitmapFont bigFont, smallFont;

	/** State - the job the steps do */
	private int job;

	/** State - the background image, null for a plain one */
	private Image background;

	/** Screens */
	private ListMenu mainMenu, optionsMenu;
	TrialController trial;
	HighScoreMenu highScores;
	LevelScreen level;

	/** State - whether the trial screen was opened on the way out */
	private boolean trialForExit;

	/** State - whether the trial screen has been shown at the start */
	private boolean started;

	/** Campaign - the rank of each stage (0 locked, 1 open, 2 and up won) */
	byte[] ranks;

	/** Links - the thread that opens one */
	private Thread linkThread;

	public StageController(DCWet game, BitmapFont bigFont, BitmapFont smallFont) {
		this.game = game;
		this.bigFont = bigFont;
		this.smallFont = smallFont;
	}

	/**
	 * Take the start steps: the background, the trial, the high scores and the
	 * level screen, the campaign record and the menus.
	 */
	final void start() {
		// A level left from before is released first, so a reset does not keep its animations.
		if (level != null) {
			level.releaseResources();
		}
		job = JOB_START;
		// Five steps with no data share, matching cases 0 to 4 of step.
		stage.begin(5, 0, false);
	}

	/**
	 * Setup steps 0 to 2 map to level steps 0 to 2, with init before the first; data steps are
	 * shifted by 3, so data step 5 runs level step 8.
	 */
	final void step(int index) {
		if (job == JOB_LEVEL) {
			if (stage.dataLoading) {
				level.loadStep(3 + index, null);
			} else {
				if (index == 0) {
					level.init();
				}
				level.loadStep(index, null);
			}
			return;
		}
		switch (index) {
			case 0:
				// The image may be null, and draw then fills a plain background.
				background = Platform.getImage(stage.imageId);
				break;
			case 1:
				if (trial == null) {
					trial = new TrialController();
				}
				break;
			case 2:
				// The level screen is created together with the high scores, so level is non-null
				// once highScores is, and both are reused across resets.
				if (highScores == null) {
					highScores = new HighScoreMenu();
					level = new LevelScreen(bigFont, smallFont);
				}
				break;
			case 3:
				ranks = Platform.loadRecord("st");
				// Without a saved record, only stage 0 is open (rank 1) and the others are locked.
				if (ranks == null) {
					ranks = new byte[STAGE_COUNT];
					ranks[0] = 1;
				}
				break;
			case 4:
				buildMainMenu();
				break;
		}
	}

	final void stepsDone() {
		if (job == JOB_LEVEL) {
			if (!stage.dataLoading) {
				// Setup is done: the 22 data steps follow, drawn in the last 80 percent of the
				// bar.
				stage.begin(22, 80, true);
			} else {
				int intro = level.getIntroTextId();

				if (intro != -1) {
					// A multiplayer game (mode 2) shows its intro without a stage name.
					showText(level.gameMode == 2 ? null
							: WetCanvas.getStageName(level.levelId), Platform.getText(intro), 1, INTRO);
				} else {
					play();
				}
			}
		} else if (!started) {
			// The trial is shown only after the first start run; later resets go straight to the
			// main menu.
			started = true;
			trialForExit = false;
			stage.show(TRIAL, null);
		} else {
			showMenu();
		}
	}

	private void buildMainMenu() {
		int[] items = new int[ITEM_TEXTS.length];
		int count = 0;

		for (int i = 0; i < items.length; i++) {
			// The trial item needs a trial title and the links item needs at least one link
			// setting. items keeps the item numbers, so each menu id is an ITEM_ constant whatever
			// its position; with neither, the items are 0, 1, 2, 3, 6 and count is 5.
			if ((i != ITEM_TRIAL || trial.getTitle() != null)
					&& (i != ITEM_LINKS || Platform.getSetting(SETTING_LINKS) != null
							|| Platform.getSetting(SETTING_LINKS + 1) != null)) {
				items[count++] = i;
			}
		}
		mainMenu = new ListMenu();
		mainMenu.initialize(0, count, 1);
		mainMenu.setTitle(Platform.getText(TEXT_TITLE), (Image) null, 1);

		for (int i = 0; i < count; i++) {
			mainMenu.setItem(i, 0, items[i] == ITEM_TRIAL ? trial.getTitle()
					: Platform.getText(ITEM_TEXTS[items[i]]), null, items[i]);
		}
		mainMenu.setSoftKey(1, 0);
		mainMenu.layoutItems(Platform.getScreenWidth(), Platform.getScreenHeight());
	}

	private void showMenu() {
		stage.show(MENU, mainMenu);
	}

	/**
	 * Show a list of items, each reporting its own id.
	 */
	private void showList(int node, int titleId, String[] labels, int[] ids) {
		ListMenu list = new ListMenu();
		list.initialize(0, labels.length, 1);
		list.setTitle(Platform.getText(titleId), (Image) null, 1);

		for (int i = 0; i < labels.length; i++) {
			list.setItem(i, 0, labels[i], null, ids[i]);
		}
		list.setSoftKey(1, 0);
		// Command 5 on the right soft key, which update reads as back.
		list.setSoftKey(5, 1);
		list.layoutItems(Platform.getScreenWidth(), Platform.getScreenHeight());
		stage.show(node, list);
	}

	/**
	 * Show a text with one command.
	 */
	private void showText(String title, String text, int command, int node) {
		ListMenu screen = new ListMenu();
		screen.initialize(1, 1, 0);
		screen.setTitle(title, (Image) null, 1);
		screen.setItem(0, 1, text, null, 0);
		screen.setSoftKey(command, 0);
		screen.layoutItems(Platform.getScreenWidth(), Platform.getScreenHeight());
		stage.show(node, screen);
	}

	final void update(int node, int time) {
		// The trial and score screens run their own views, so the stage's view is updated here
		// only for other nodes; result stays null when no view is on show.
		int[] result = stage.currentView != null && node != TRIAL && node != SCORES
				? stage.currentView.update(time) : null;
		boolean back = result != null && result[0] == 0 && result[1] == 5;

		switch (node) {
			case TRIAL:
				int closed = trial.update(time);
				// The stage's view follows the trial's current screen, so the overlay draws it.
				stage.currentView = trial.currentScreen;

				if (closed != 0) {
					// The app exits only when the trial was opened on the way out and asks to
					// exit; otherwise the menu returns.
					if (trialForExit && trial.exitRequested) {
						GameMidlet.instance.destroyApp(true);
					} else {
						showMenu();
					}
				}
				break;
			case MENU:
				if (result != null && result[0] == 1) {
					choose(result[1]);
				}
				break;
			case STAGES:
				if (back) {
					showMenu();
				} else if (result != null && result[0] == 1) {
					// The stage id is kept in the level, since the sides list reports only 0, 1 or
					// 2, which become playerSide.
					level.levelId = result[1];
					showList(SIDES, TEXT_SIDES, texts(TEXT_SIDES + 1, 3), new int[] {0, 1, 2});
				}
				break;
			case SIDES:
				if (back) {
					showStages();
				} else if (result != null && result[0] == 1) {
					load(level.levelId, 0, result[1]);
				}
				break;
			case PLAYERS:
				if (back) {
					showMenu();
				} else if (result != null && result[0] == 1) {
					// The chosen player count (2 to 4) is stored, and four labels are made
					// whatever the count.
					level.maxSpawn = result[1];

					for (int i = 0; i < 4; i++) {
						level.playerLabels[i] = Platform.formatString(
								Platform.getText(TEXT_PLAYER), new String[] {"" + (i + 1)});
					}
					load(MULTIPLAYER_MAP, 2, 0);
				}
				break;
			case INTRO:
				if (result != null && result[0] == 0) {
					play();
				}
				break;
			case PLAY:
				updatePlay(time);
				break;
			case SCORES:
				int done = highScores.navigate(time);
				stage.currentView = highScores.screen;

				if (done == 1) {
					showMenu();
				}
				break;
			case OPTIONS:
				if (back) {
					showMenu();
				} else if (result != null && result[0] == 1) {
					game.reload(optionsMenu.getValue(0));
				}
				break;
			case LINKS:
				if (back) {
					showMenu();
				} else if (result != null && result[0] == 0 && result[1] == 34) {
					// The selected link label is handed to MenuBuilder, which runs on its own
					// thread. resultCode is reset first, so an earlier -1 cannot pick the cancel
					// screen; LINK_WAIT has no view and polls the thread.
					MenuBuilder.pendingUrl = MenuBuilder.labels[MenuBuilder.selectedIndex];
					MenuBuilder.resultCode = 0;
					linkThread = new Thread(new MenuBuilder());
					linkThread.start();
					Platform.clearTouchButtons();
					stage.show(LINK_WAIT, null);
				}
				break;
			case LINK_WAIT:
				if (!linkThread.isAlive()) {
					stage.show(LINK_RESULT, MenuBuilder.resultCode == -1
							? MenuBuilder.cancelScreen : MenuBuilder.okScreen);
				}
				break;
			case LINK_RESULT:
			case RESULT:
				if (result != null && result[0] == 0) {
					if (node == RESULT) {
						showMenu();
					} else {
						// Back to the link button screen of the same selection.
						stage.show(LINKS, MenuBuilder.buttons[MenuBuilder.selectedIndex]);
					}
				}
				break;
		}
	}

	/**
	 * Act on a main menu item.
	 */
	private void choose(int item) {
		switch (item) {
			case ITEM_CAMPAIGN:
				showStages();
				break;
			case ITEM_MULTIPLAYER:
				showList(PLAYERS, TEXT_PLAYERS, new String[] {
						Platform.formatString(Platform.getText(TEXT_PLAYER_COUNT), new String[] {"2"}),
						Platform.formatString(Platform.getText(TEXT_PLAYER_COUNT), new String[] {"3"}),
						Platform.formatString(Platform.getText(TEXT_PLAYER_COUNT), new String[] {"4"})},
						new int[] {2, 3, 4});
				break;
			case ITEM_SCORES:
				highScores.setMode(1);
				stage.show(SCORES, null);
				break;
			case ITEM_OPTIONS:
				optionsMenu = new ListMenu();
				optionsMenu.initialize(0, 1, 1);
				optionsMenu.setTitle(Platform.getText(353), (Image) null, 1);
				optionsMenu.setChoiceItem(0, Platform.getText(TEXT_TEXT_SIZE), null,
						texts(TEXT_TEXT_SIZE + 1, 3), null, 0);
				optionsMenu.setValue(0, Platform.textSize);
				optionsMenu.setSoftKey(5, 1);
				optionsMenu.layoutItems(Platform.getScreenWidth(), Platform.getScreenHeight());
				stage.show(OPTIONS, optionsMenu);
				break;
			case ITEM_TRIAL:
				trial.onKey(2);
				// Closing this trial screen returns to the menu, not to exit.
				trialForExit = false;
				stage.show(TRIAL, null);
				break;
			case ITEM_LINKS:
				String[] links = {Platform.getSetting(SETTING_LINKS),
						Platform.getSetting(SETTING_LINKS + 1)};
				MenuBuilder.buildMenu(new int[] {TEXT_LINK_BUTTONS, TEXT_LINK_BUTTONS + 1},
						new int[] {65546, 65547}, new int[] {TEXT_LINK_TIPS, TEXT_LINK_TIPS + 1},
						new int[] {65548, 65549}, links, Platform.getScreenWidth(),
						Platform.getScreenHeight());
				MenuBuilder.selectedIndex = 0;
				stage.show(LINKS, MenuBuilder.buttons[0]);
				break;
			case ITEM_EXIT:
				// If the trial takes the exit key, its screen is shown with the exit flag set;
				// otherwise the app exits at once.
				if (trial.onKey(4)) {
					trialForExit = true;
					stage.show(TRIAL, null);
				} else {
					GameMidlet.instance.destroyApp(true);
				}
				break;
		}
	}

	/**
	 * Get texts that follow each other in the text table.
	 */
	private static String[] texts(int first, int count) {
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = Platform.getText(first + i);
		}
		return result;
	}

	/**
	 * Show the stages that are open.
	 */
	private void showStages() {
		int count = 0;
		// Two passes, so the arrays are sized exactly; ids keep stage numbers, so ranks {2, 1, 0,
		// ...} list stages 0 and 1 reporting ids 0 and 1.
		for (int i = 0; i < STAGE_COUNT; i++) {
			count += ranks[i] > 0 ? 1 : 0;
		}
		String[] names = new String[count];
		int[] ids = new int[count];

		for (int i = 0, n = 0; i < STAGE_COUNT; i++) {
			if (ranks[i] > 0) {
				names[n] = WetCanvas.getStageName(i);
				ids[n++] = i;
			}
		}
		showList(STAGES, TEXT_STAGES, names, ids);
	}

	/**
	 * Start loading a level.
	 */
	private void load(int levelId, int gameMode, int side) {
		level.levelId = levelId;
		level.gameMode = gameMode;
		level.playerSide = side;
		// Multiplayer plays at rank 0; the campaign starts from the saved rank.
		level.rank = gameMode == 2 ? 0 : ranks[levelId];

		// Cheats are on only for the trimmed setting "true" exactly.
		boolean cheats = "true".equals(Platform.getSetting(SETTING_CHEATS));
		level.setCheats(cheats);
		WetCanvas.debugOutput = cheats;

		job = JOB_LEVEL;
		// PLAY is shown before the steps start, so drawTransition and draw see the level node
		// while it loads.
		stage.show(PLAY, null);
		Platform.clearTouchButtons();
		stage.begin(3, 80, false);
	}

	/**
	 * Play: the soft keys have no commands, the right one leaves (back).
	 */
	private void play() {
		stage.show(PLAY, null);
		Platform.clearTouchButtons();
		level.reset();
	}

	/**
	 * Run a frame of play, and end the level when it is over.
	 */
	private void updatePlay(int time) {
		// Trial time counts unscaled play time; when it runs out, the level ends and the trial is
		// shown with the exit flag.
		if (trial.timeoutMs > 0 && (trial.elapsedMs += time) >= trial.timeoutMs) {
			endLevel();
			trial.onKey(4);
			trialForExit = true;
			stage.show(TRIAL, null);
			return;
		}
		// Time is scaled by pace in percent: pace 50 turns a 40 ms frame into 20.
		int state = level.update(time * level.pace / 100);

		// States 3 and 4 end the level once 3000 ms have passed in the view; only state 3 counts
		// as a campaign win.
		if ((state == 3 || state == 4) && level.getViewElapsed() >= 3000) {
			endLevel();

			if (level.gameMode == 2) {
				// The winner is the first live object of kind 1; none gives the no-winner text.
				GameObject winner = level.findFirstLiveOfKind(1);
				showText(Platform.getText(351), winner == null
						? Platform.getText(TEXT_NO_WINNER)
						: Platform.formatString(Platform.getText(TEXT_WINNER),
								new String[] {level.playerLabels[winner.playerIndex]}), 1, RESULT);
			} else {
				if (state == 3) {
					won();
				}
				showStages();
			}
		}
	}

	private void endLevel() {
		level.releaseResources();
		Platform.clearTouchButtons();
	}

	/**
	 * A campaign stage is won: keep its rank, open the next stage, and put the
	 * score in the high score table where it beats the lowest.
	 */
	private void won() {
		int id = level.levelId;
		ranks[id] = (byte) level.rank;

		// The next stage opens only at rank 2 or more, if it exists and is still locked.
		if (level.rank >= 2 && id + 1 < STAGE_COUNT && ranks[id + 1] == 0) {
			ranks[id + 1] = 1;
		}
		Platform.saveRecord("st", ranks);

		int[][] table = HighScoreMenu.scores[0];
		int h = 5;

		// Insertion into the five descending scores in column 0: each lower entry moves down one
		// place. With 900, 700, 500, 300, 100 and a score of 600, 100 drops off and 300 and 500
		// move down, giving 900, 700, 600, 500, 300. A score not above the lowest leaves h at 5,
		// so nothing is saved.
		while (h > 0 && table[h - 1][0] < level.score) {
			if (h < 5) {
				table[h][0] = table[h - 1][0];
			}
			h--;
		}
		if (h < 5) {
			table[h][0] = level.score;
			HighScoreMenu.saveScores();
		}
	}

	/**
	 * Leave the level being played (back).
	 */
	final void back() {
		// Back is ignored while the loading steps run.
		if (stage.currentNode == PLAY && !stage.stepping) {
			endLevel();
			showMenu();
		}
	}

	/**
	 * Skip on in the level (select): as key 5.
	 */
	final void select() {
		if (stage.currentNode == PLAY && !stage.stepping) {
			// A press and then a release, as the key events send them.
			level.handleKey(Canvas.KEY_NUM5, 0);
			level.handleKey(Canvas.KEY_NUM5, 1);
		}
	}

	final void handleEvent(int node, int event, int param) {
		// Commands (event 3) do not reach the level.
		if (node == PLAY && !stage.stepping && event != 3) {
			level.handleKey(param, event);
		} else if (node == LINKS && event == 0 && MenuBuilder.labelCount > 1) {
			int action = Platform.getGameAction(param);

			if (action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6) {
				// Adding labelCount - 1 modulo labelCount steps left: with 2 links, index 0 goes
				// to 1 either way.
				MenuBuilder.selectedIndex = (MenuBuilder.selectedIndex
						+ (action == Canvas.KEY_NUM6 ? 1 : MenuBuilder.labelCount - 1)) % MenuBuilder.labelCount;
				stage.show(LINKS, MenuBuilder.buttons[MenuBuilder.selectedIndex]);
			}
		}
	}

	final void draw(int node, Graphics g) {
		// The level is painted only once its tile map exists; until then the menu background is
		// drawn.
		if (node == PLAY && level != null && level.tileMap != null) {
			level.paint(g);
			return;
		}
		g.setColor(0x9ffff1);
		g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());

		if (background != null) {
			g.drawImage(background, Platform.getScreenWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	final void drawOverlay(int node, Graphics g, ListMenu view) {
		view.paint(g);

		// The arrows are drawn only when there is more than one link to move between.
		if (node == LINKS && MenuBuilder.labelCount > 1) {
			int y = Platform.getScreenHeight() / 2;
			g.drawImage(MenuBuilder.leftIcon, 2, y, Graphics.LEFT | Graphics.VCENTER);
			g.drawImage(MenuBuilder.rightIcon, Platform.getScreenWidth() - 2, y,
					Graphics.RIGHT | Graphics.VCENTER);
		}
	}

	/**
	 * Draw the loading bar, under the stage's name when a level loads.
	 */
	final void drawTransition(Graphics g, int percent) {
		DCWet.drawProgressBar(g, percent);

		// The stage name is shown only for campaign levels.
		if (job == JOB_LEVEL && level.gameMode != 2) {
			bigFont.drawText(g, WetCanvas.getStageName(level.levelId),
					Platform.getScreenWidth() / 2, level.getTitleHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
}
