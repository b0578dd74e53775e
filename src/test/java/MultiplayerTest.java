/*
 * Plays multiplayer matches in the host and checks turn order, starting health and the result
 * text. match runs the menus past the intro, nextTurn runs frames until a worm may act or the
 * match is over, and fire reports where the shell went off so player 1 can correct its charge.
 * Worms are found by playerIndex among type 1 objects, and a finished match is read through level
 * states 3 and 4 and the result node.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MultiplayerTest {

	@Before
	public void start() throws Exception {
		Host.start();
	}

	static LevelScreen level() {
		return CampaignTest.level();
	}

	/** Start a match of this many players, past its intro */
	static void match(int players) throws Exception {
		Host.choose("Multiplayer");
		Host.choose(players + " players");
		Host.until(StageController.INTRO, 200);
		assertEquals("Take turns. The last one standing wins.", Host.labels()[0]);
		Host.command(1);
	}

	/** Run frames until a worm has its turn */
	static GameObject nextTurn() {
		// Stops at state 3 or 4 too, so a finished match does not spin through all 1500 frames; it
		// returns whatever is selected then.
		for (int i = 0; i < 1500 && level().state != 3 && level().state != 4
				&& !(level().state == 13 && level().selected.type == 1 && level().selected.state <= 1); i++) {
			Host.frames(1);
		}
		return level().selected;
	}

	static GameObject worm(int playerIndex) {
		for (int i = 0; i < level().objects.size(); i++) {
			GameObject o = (GameObject) level().objects.elementAt(i);
			if (o.type == 1 && o.playerIndex == playerIndex) {
				return o;
			}
		}
		return null;
	}

	/** Fire with a charge, and tell where the shell went off (-1 for nowhere) */
	static double fire(int charge) {
		CampaignTest.fire(charge);
		// Looks each frame for a type 101 object in state 5 and returns its x from 16.16 fixed
		// point, e.g. 2752512 / 65536 = 42.0; after 400 frames it gives -1.
		for (int i = 0; i < 400; i++) {
			Host.frames(1);
			for (int j = 0; j < level().objects.size(); j++) {
				GameObject o = (GameObject) level().objects.elementAt(j);
				if (o.type == 101 && o.state == 5) {
					return o.x / 65536.0;
				}
			}
		}
		return -1;
	}

	@Test
	public void twoPlayersTakeTurnsUntilOneWins() throws Exception {
		match(2);
		GameObject first = nextTurn();
		assertEquals(0, first.playerIndex);
		assertEquals("Player 1", level().playerLabels[level().playerIndex]);
		assertTrue(Host.shows(0xffff00));

		// Player 1 aims at player 2 by the blasts; player 2 fires short
		int charge = 40;
		for (int turn = 0; turn < 40 && level().state != 3; turn++) {
			GameObject worm = nextTurn();
			if (level().state == 3) {
				break;
			}
			// Turns alternate, player 1 (index 0) on even turns.
			assertEquals(turn % 2, worm.playerIndex);
			double blast = fire(worm.playerIndex == 0 ? charge : 1);
			if (worm.playerIndex == 0 && blast != -1) {
				// A blast short of player 2's worm adds a frame of charge and one past it takes
				// one away: from 40, a blast at 30.0 with the target at 42.0 makes 41.
				charge += blast < worm(1).x / 65536.0 ? 1 : -1;
			}
		}
		assertEquals(3, level().state);
		// worm(1) may have left the object list, hence the null check.
		assertTrue(worm(1) == null || worm(1).health <= 0);
		Host.until(StageController.RESULT, 200);
		assertArrayEquals(new String[] {"Player 1 wins!"}, Host.labels());
		Host.command(1);
		assertEquals(StageController.MENU, Host.node());
	}

	@Test
	public void fourPlayersStartWithFourWorms() throws Exception {
		match(4);
		nextTurn();
		for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
			assertEquals(2000, worm(playerIndex).health);
		}
	}

	@Test
	public void theMatchEndsWithOneWormOrNone() throws Exception {
		match(3);
		nextTurn();
		// Two of three worms at zero health end the match in state 3 after a single frame.
		worm(1).health = 0;
		worm(2).health = 0;
		Host.frames(1);
		assertEquals(3, level().state);

		Host.restart();
		match(2);
		nextTurn();
		// With both worms of a two-player match at zero, the result names no winner.
		worm(0).health = 0;
		worm(1).health = 0;
		Host.until(StageController.RESULT, 200);
		assertArrayEquals(new String[] {"Nobody wins."}, Host.labels());
	}
}
