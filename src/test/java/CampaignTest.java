/*
 * Drives the campaign through the headless host, one 40 ms frame at a time, and checks what play
 * leaves behind: carved tiles, lost health, crate messages, opened stages and level states. The
 * static helpers give the order a test follows: pick runs the menus to the intro, wormsTurn waits
 * for the player's worm, takeTheCrate walks it into the crate, then aim and fire shoot;
 * HighScoreTest and MultiplayerTest reuse them. Each test starts from Host.start, which deletes
 * the record stores, so opened stages never carry over from one test to the next. Two tests build
 * a LevelScreen directly and run only its first two load steps, and one scans the game's sources
 * for animation ids.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class CampaignTest {

	@Before
	public void start() throws Exception {
		Host.start();
	}

	/**
	 * Goes through the host's controller on each call, so it follows whatever stage is current
	 * rather than a screen held from earlier.
	 */
	static LevelScreen level() {
		return Host.controller().level;
	}

	/** Choose a stage and a side, and run its loading to the intro */
	static void pick(String stage, String side) throws Exception {
		Host.choose("Campaign");
		Host.choose(stage);
		Host.choose(side);
		// Stops at the intro node or after 200 frames, which is 8 seconds of game time.
		Host.until(StageController.INTRO, 200);
	}

	/** Run frames until it is the worm's turn */
	static GameObject wormsTurn() {
		// Waits for state 13 with a type 1 object selected whose state is 0 or 1; 1500 frames is
		// 60 seconds of play. On a timeout it still returns the first live worm, so the caller's
		// later assertions are what fail.
		for (int i = 0; i < 1500 && !(level().state == 13 && level().selected != null
				&& level().selected.type == 1 && level().selected.state <= 1); i++) {
			Host.frames(1);
		}
		return level().findFirstLiveOfKind(1);
	}

	static GameObject first(int type) {
		return first(level(), type);
	}

	static GameObject first(LevelScreen level, int type) {
		// Scans in list order and returns the first match, or null when no object has the type;
		// the enemy-shot loop below relies on null to keep waiting.
		for (int i = 0; i < level.objects.size(); i++) {
			GameObject o = (GameObject) level.objects.elementAt(i);
			if (o.type == type) {
				return o;
			}
		}
		return null;
	}

	/** Walk right into the crate */
	static void takeTheCrate() {
		// Key 54 stays held until the message timer starts, at most 100 frames, and the ten frames
		// after the release let the worm stop before its velocity is checked.
		Host.hold(54);
		for (int i = 0; i < 100 && level().messageTimer <= 0; i++) {
			Host.frames(1);
		}
		Host.release(54);
		Host.frames(10);
	}

	/** Aim (the tutorial lets the worm fire three seconds after it aimed) */
	static void aim(int key, int frames) {
		// 80 frames are 3.2 s, just past the three seconds, both before the aim and after it.
		Host.frames(80);
		Host.hold(key);
		Host.frames(frames);
		Host.release(key);
		Host.frames(80);
	}

	/** Charge for some frames, let go, and run until the shot is off */
	static void fire(int charge) {
		// The shot counts as gone once turnCount changes; the wait is capped at 50 frames (2 s).
		int turns = level().turnCount;
		Host.hold(53);
		Host.frames(charge);
		Host.release(53);
		for (int i = 0; i < 50 && level().turnCount == turns; i++) {
			Host.frames(1);
		}
	}

	@Test
	public void stageOneIsPlayedShotsCarveAndHurtAndEnemiesAnswer() throws Exception {
		pick("Stage 1: Hill", "Easy side");
		assertEquals("Clear the hill of the red ones.", Host.labels()[0]);
		Host.command(1);
		boolean enemyDrawn = false;
		for (int i = 0; i < 100 && !enemyDrawn; i++) {
			Host.frames(1);
			enemyDrawn = Host.shows(0xd03030);
		}
		assertTrue(enemyDrawn);
		GameObject worm = wormsTurn();
		assertTrue(Host.shows(0xff80c0) && Host.shows(0x8b5a2b));

		GameObject enemy = first(2);
		takeTheCrate();
		// Positions are 16.16 fixed point (MultiplayerTest divides x by 65536), so 7 << 16 =
		// 458752 is 7 whole units.
		assertTrue(worm.x > 7 << 16);
		assertTrue(worm.state != 9 && worm.velocityX == 0);
		// Key 48 is the 0 key the crate message names; the next test shows it moves weaponMode[0]
		// from 101 to 104.
		Host.key(48);
		aim(50, 5);
		fire(38);
		assertNotNull(first(104));

		// Waiting, up to 300 frames, until the enemy is selected lets the shot finish before the
		// map and the enemy's health are read.
		for (int i = 0; i < 300 && level().selected != enemy; i++) {
			Host.frames(1);
		}
		int carved = 0;
		// Counts tiles equal to 36 over every row of the tile map; the shot must have left at
		// least one.
		for (byte[] row : level().tileMap) {
			for (byte tile : row) {
				carved += tile == 36 ? 1 : 0;
			}
		}
		assertTrue(carved > 0);
		assertTrue(enemy.health < enemy.maxHealth);

		// The enemy's turn: it fires at the worm
		for (int i = 0; i < 200 && first(101) == null; i++) {
			Host.frames(1);
		}
		// The type 101 object that appears must belong to the enemy, which shows the enemy took
		// its turn and fired.
		assertEquals(enemy, first(101).owner);
	}

	@Test
	public void aCrateShowsItsMessageAndKeyZeroChoosesItsWeapon() throws Exception {
		pick("Stage 1: Hill", "Easy side");
		Host.command(1);
		wormsTurn();
		takeTheCrate();
		// The crate's text fills three message lines, and weaponMode[0] is still 101 until key 48
		// is pressed.
		assertArrayEquals(new String[] {"3 x Digger", "Press 0 to choose a", "weapon."},
				level().messageLines);
		assertEquals(101, level().weaponMode[0]);
		Host.key(48);
		assertEquals(104, level().weaponMode[0]);
	}

	@Test
	public void aWonStageOpensTheNextAlsoAfterARestart() throws Exception {
		pick("Stage 1: Hill", "Easy side");
		Host.command(1);
		wormsTurn();
		takeTheCrate();
		Host.key(48);
		aim(50, 5);
		fire(42);

		boolean summary = false;
		// Runs until state 3, at most 1000 frames (40 s), and notes whether state 7 showed on the
		// way.
		for (int i = 0; i < 1000 && level().state != 3; i++) {
			Host.frames(1);
			summary |= level().state == 7;
		}
		assertTrue(summary);
		assertTrue(level().score > 0);
		Host.until(StageController.STAGES, 200);
		assertArrayEquals(new String[] {"Stage 1: Hill", "Stage 2: Crates"}, Host.labels());

		// restart keeps the record stores, so the same two stages after a fresh launch show the
		// opened stage was stored.
		Host.restart();
		Host.choose("Campaign");
		assertArrayEquals(new String[] {"Stage 1: Hill", "Stage 2: Crates"}, Host.labels());
	}

	@Test
	public void aLostStageLeadsBackToTheListWithNothingOpened() throws Exception {
		pick("Stage 1: Hill", "Easy side");
		Host.command(1);
		GameObject worm = wormsTurn();
		takeTheCrate();
		Host.key(48);
		// Key 56 held for 48 frames, nearly 2 s, sets the aim that every charge-1 shot in the loop
		// below uses.
		aim(56, 48);

		// The worm fires down at its own feet, turn after turn
		for (int turn = 0; turn < 40 && level().state != 4; turn++) {
			fire(1);
			wormsTurn();
		}
		// State 4 with the worm at or below zero health ends the stage, and the list then still
		// holds stage 1 alone.
		assertEquals(4, level().state);
		assertTrue(worm.health <= 0);
		Host.until(StageController.STAGES, 200);
		assertArrayEquals(new String[] {"Stage 1: Hill"}, Host.labels());
	}

	@Test
	public void everyStageHasAMapWithAWormAndATargetForEverySide() {
		// Null arguments and only load steps 0 and 1 are enough here to fill the object list for
		// each stage and side.
		LevelScreen screen = new LevelScreen(null, null);

		for (int stage = 0; stage < StageController.STAGE_COUNT; stage++) {
			for (int side = 0; side < 3; side++) {
				screen.levelId = stage;
				screen.playerSide = side;
				screen.loadStep(0, null);
				screen.loadStep(1, null);
				int targets = 0;
				for (int i = 0; i < screen.objects.size(); i++) {
					// A target is any object with positive ammo; each of the three sides of each
					// stage needs a worm and at least one target.
					targets += ((GameObject) screen.objects.elementAt(i)).ammo > 0 ? 1 : 0;
				}
				assertNotNull(screen.findFirstLiveOfKind(1));
				assertTrue("stage " + stage + " side " + side, targets > 0);
			}
		}
	}

	/**
	 * The 10 s timeout fails a waypoint search that never ends instead of hanging the suite; the
	 * default stage must hold a type 43 object.
	 */
	@Test(timeout = 10000)
	public void aShooterOnTheOnlyWaypointFindsNoOther() {
		LevelScreen screen = new LevelScreen(null, null);
		screen.loadStep(0, null);
		screen.loadStep(1, null);
		GameObject waypoint = first(screen, 43);
		assertNotNull(waypoint);
		assertNull(screen.pickNextWaypoint(waypoint));
	}

	@Test
	public void everyAnimationTheCodeLoadsHasFrameData() throws Exception {
		TreeSet<Integer> ids = new TreeSet<>();
		// Each pair names a source under src/main/java and a regex whose first group holds one or
		// more ids, decimal or 0x hex.
		String[][] patterns = {
			{"GameObject", "(?:primaryImg|alternateImg|\\[3\\]) = (0x[0-9A-Fa-f]+|\\d+);"},
			{"GameObject", "getAnimation\\( (\\d+) \\)"},
			{"LevelScreen", "\\{(\\d{6}), \\d+\\}"},
			{"LevelScreen", "getAnimation\\((\\d+)\\)"},
			{"LevelScreen", "new int\\[\\] \\{\\s*([\\d,\\s]+)\\}"},
			{"DCWet", "new int\\[\\] \\{([\\d, ]+)\\}"}};
		for (String[] pattern : patterns) {
			String source = new String(Files.readAllBytes(Paths.get("src/main/java", pattern[0] + ".java")));
			Matcher m = Pattern.compile(pattern[1]).matcher(source);
			while (m.find()) {
				// A group that begins with white space splits into an empty first piece, hence the
				// length check; Integer.decode reads both 0x and decimal.
				for (String id : m.group(1).split("[,\\s]+")) {
					if (id.length() > 0) {
						ids.add(Integer.decode(id));
					}
				}
			}
		}
		// More than 250 ids must be found, so a regex that stops matching fails the test instead
		// of checking nothing.
		ids.remove(-1);
		assertTrue(ids.size() > 250);
		for (int id : ids) {
			assertNotNull("frame data " + id, Assets.loadFrames(new int[] {id}, false)[0]);
		}
	}

	@Test
	public void theCheatsSettingTurnsOnKeysThreeSevenAndNine() throws Exception {
		// The extra descriptor line sets cheats on, and the worm's health is lowered to 5 first so
		// that its refill to maxHealth shows.
		Host.start("Cheats: true");
		pick("Stage 1: Hill", "Middle side");
		Host.command(1);
		GameObject worm = wormsTurn();
		worm.health = 5;
		Host.key(51);
		Host.key(57);
		assertEquals(99, level().ammo[0][5]);
		assertEquals(worm.maxHealth, worm.health);
		assertTrue(WetCanvas.debugOutput);
		Host.key(55);
		assertEquals(7, level().state);
	}
}
