/*
 * Runs start-up and the top-level loop: updateFrame performs one of six loading steps per call
 * (images and assets, fonts, menu arrow animations, the initial Stage, the sprite table, queued
 * assets) while paint shows the first half of a progress bar. Once loaded, the initial stage
 * becomes active; updateFrame updates it and tracks its stepping progress for the second half of
 * the bar, and paint, handleEvent and setState forward drawing and input to its screen and view.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWet extends Game {

	/** State - the initial stage */
	private Stage stage;

	/** State - the stage being updated and drawn */
	private Stage activeStage;

	/** State - the stage that we want to activate */
	private Stage pendingStage;

	/** State - whether loading has finished */
	private boolean loaded;

	/** State - whether loading is in progress */
	private boolean loading;

	/** State - number of loading steps */
	private int loadSteps;

	/** State - current loading step */
	private int loadStep;

	/** State - stage progress in percent, -1 if none */
	private int progress;

	/** State - whether the sprite table has been loaded */
	private boolean dataReady;

	/** Fonts - black font */
	private BitmapFont shadowFont;

	/** Fonts - white font */
	private BitmapFont whiteFont;

	/** Fonts - yellow font */
	private BitmapFont yellowFont;

	/**
	 * The first call only arms the loader and each later call runs one step, so paint can show
	 * progress between steps.
	 */
	public final void updateFrame(int timeForSingleFrame) {
		if (!loaded) {
			if (!loading) {
				loadSteps = 6;

				// Start loading
				loadStep = 0;
				loading = true;
			} else {
				if (loadStep < loadSteps) {
					switch (loadStep) {
						case 0:
							Platform.getImage(65536);
							Assets.initialize();
							break;
						case 1 :
							loadFonts();
							break;
						case 2:
							short[][] frames = Assets.loadFrames(
								new int[] {131126, 131130, 131128},
								false);

							short[][] bigFrames = Assets.loadFrames(
								new int[] {131131, 131135, 131133},
								false);

							ListMenu.setArrowSprites(new Animation(frames, true),
									new Animation(bigFrames, true));
							break;
						case 3 :
							stage = new Stage(65554, new StageController(this, yellowFont,
									shadowFont));

							break;
						case 4:
							loadSprites();
							break;
						case 5:
							for (int i = 0; i < Assets.pendingCount(); i++) {
								Assets.loadNext();
							}
							break;
					}

					// Next stage
					loadStep++;
				} else {
					// Done
					loaded = true;
					loading = false;

					// Initialise stage
					pendingStage = stage;
					resetTiming();
				}
			}
		} else {
			if (pendingStage != activeStage) {
				activeStage = pendingStage;
			}

			// Update
			if (activeStage != null) {
				activeStage.update(timeForSingleFrame);

				// Progress starts at 0 and is only recomputed while it is not -1, so it is tracked
				// until the first update where the stage is not stepping; stepIndex 3 of 12 gives
				// 25, which paint shows as 50 + 12 = 62%.
				if (progress != -1) {
					progress =
						activeStage.stepping
							? ((activeStage.stepIndex * 100)
								/ activeStage.stepTotal)
							: -1;
				}
			}
		}
	}

	/**
	 * Load the sprite table from resources, once.
	 */
	private void loadSprites() {
		// Each record is 10 bytes: an id byte, a big-endian int value, a big-endian int sheet
		// index (-1 for none) and an anchor byte; the count is the signed first byte, so up to 127
		// records are read.
		if (!dataReady) {
			byte[] data = Platform.readBytes(655370);

			// Sprites
			for (int pos = 1, i = data[0]; i > 0; i--) {
				byte id = data[pos++];
				int value = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16
					| (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
				int sheetIndex = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16
					| (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
				byte anchor = data[pos++];

				// Load or copy
				Image sheet = null;

				if (sheetIndex != -1) {
					// An image already held by Assets is reused before loading the sheet from
					// Platform.
					sheet = Assets.findImage(sheetIndex, 0, 0x10000);

					if (sheet == null) {
						sheet = Platform.getImage(sheetIndex);
					}
				}

				Platform.addSprite(id, value, sheet, anchor);
			}

			Platform.addSprite(9000, 19, null, 0);
			// The flag stops later calls re-adding sprites until reload clears it.
			dataReady = true;
		}
	}

	public final void paint(Graphics g) {
		// Loading fills 0 to 50% of the bar: step 3 of 6 draws 25%.
		if (loading) {
			// Preloading
			drawProgressBar(g, loadStep * 50 / loadSteps);
		} else if (activeStage != null) {
			if (progress != -1) {
				drawProgressBar(g, 50 + progress / 2);
			} else {
				Stage stageRef = activeStage;

				// During a transition the width runs from 0 up to 100 minus extraCount, or, while
				// data loads, from there to 100; extraCount 20 at step 5 of 10 gives 80 + 10 = 90.
				if (stageRef.stepping) {
					int startWidth = 100 - stageRef.extraCount;

					if (stageRef.dataLoading) {
						stageRef.screen.drawTransition(g, startWidth
							+ stageRef.stepIndex * stageRef.extraCount
								/ stageRef.stepTotal);
					} else {
						stageRef.screen.drawTransition(g, stageRef.stepIndex * startWidth
							/ stageRef.stepTotal);
					}
				} else {
					stageRef.screen.draw(
						stageRef.currentNode,
						g);

					if (stageRef.currentView != null) {
						stageRef.screen.drawOverlay(
							stageRef.currentNode,
							g,
							stageRef.currentView);
					}
				}
			}
		}
	}

	public final void handleEvent(int event, int param) {
		// Input is dropped while loading or while the stage is stepping; otherwise the key goes
		// first to the current view, then to the screen.
		if (loading) {
			return;
		}

		if (activeStage != null) {
			Stage stageRef = activeStage;

			if (!stageRef.stepping) {
				if (stageRef.currentView != null) {
					stageRef.currentView.handleKey(param, event);
				}

				if (stageRef.screen != null) {
					stageRef.screen.handleEvent(
						stageRef.currentNode,
						event,
						param);
				}
			}
		}
	}

	/**
	 * Only transitions 1 and 5 act, as select and back on the active screen.
	 */
	public final void setState(int transition) {
		if (loading || (activeStage == null)) {
			return;
		}

		// Handle events
		if (transition == 1) {
			activeStage.screen.select();
		} else if (transition == 5) {
			activeStage.screen.back();
		}
	}

	/**
	 * A single row, so HighScoreMenu builds a one-title table.
	 */
	public final String[][] getStrings() {
		return new String[][] {
			new String[] {Platform.getText(65)}};
	}

	public final String getString(int value) {
		return "" + value;
	}

	/**
	 * Clearing dataReady makes loadSprites re-read the sprite table after the text size changes.
	 */
	public final void reload(int textSize) {
		if (loaded) {
			stage.reset();
		}

		// Reload
		Platform.setTextSize(textSize);
		dataReady = false;
		loadSprites();
	}

	/**
	 * Load the three fonts and hand them to the menus.
	 */
	private void loadFonts() {
		// Each BitmapFont gets an atlas, its metrics stream and a fallback system Font; the shadow
		// font passes -1, so its fallback has no outline.
		try {
			Font plainFont = Font.getFont(Font.FACE_MONOSPACE,
					Font.STYLE_PLAIN, Font.SIZE_SMALL);
			Font boldFont = Font.getFont(Font.FACE_MONOSPACE,
					Font.STYLE_BOLD, Font.SIZE_SMALL);
			Font bigBoldFont = Font.getFont(Font.FACE_MONOSPACE,
					Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			Image shadowImage = Platform.getImage(65544);
			Image whiteImage = Platform.getImage(65542);
			Image yellowImage = Platform.getImage(65540);

			// Fonts
			shadowFont =
				new BitmapFont(
					shadowImage,
					Platform.openStream(65545),
					plainFont,
					0x000000,
					-1);

			whiteFont =
				new BitmapFont(
					whiteImage,
					Platform.openStream(65543),
					boldFont,
					0xffffff,
					0x000000);

			yellowFont =
				new BitmapFont(
					yellowImage,
					Platform.openStream(65541),
					bigBoldFont,
					0xffff00,
					0x000000);

			ListMenu.setMenuFonts(
				yellowFont,
				shadowFont,
				whiteFont);
		} catch (IOException e) {
		}
	}

	/**
	 * A centred bar half the screen wide and 8/208 of its height (at least 5) with a 2-pixel inset
	 * fill; on 176x208 that is 88x8 at (44, 100), and 50% fills 42 pixels.
	 */
	static void drawProgressBar(Graphics g, int percentage) {
		// Clear
		g.setColor(0xffffff);
		g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());

		// Draw an hollow rectangle
		int width = (Platform.getScreenWidth() * 88) / 176;
		int height =
			(Platform.getScreenHeight() << 3)
				/ 208;
		if (height < 5) {
			height = 5;
		}

		int left = (Platform.getScreenWidth() - width) >> 1;
		int top = (Platform.getScreenHeight() - height) >> 1;

		int fill = (width - 4) * percentage / 100;

		g.setColor(0x000000);
		g.drawRect(left, top, width - 1, height - 1);
		g.fillRect(left + 2 , top + 2 , fill, height - 2 - 2);
	}

	public void onHide() {
		handleHide();
	}

	public void onShow() {
		handleShow();
	}
}
