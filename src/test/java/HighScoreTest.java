/*
 * Wins campaign stages with CampaignTest's helpers and reads the high score table from the menu.
 * win returns the stage's score after going on to the stage list and pressing command 5; table
 * splits the table's one label into five rows and returns to the main menu. A record written
 * straight into the "hs" store sets up a full table before a win.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class HighScoreTest {

	@Before
	public void start() throws Exception {
		Host.start();
	}

	/** Win a stage of map 0: take the crate's digger and fire it at the enemy, after a miss or not */
	static int win(String stage, boolean missFirst) throws Exception {
		CampaignTest.pick(stage, "Easy side");
		Host.command(1);
		CampaignTest.wormsTurn();
		CampaignTest.takeTheCrate();
		Host.key(48);
		CampaignTest.aim(50, 5);
		// A miss first makes the two wins score differently, which the order check in the table
		// test needs.
		if (missFirst) {
			CampaignTest.fire(1);
			CampaignTest.wormsTurn();
		}
		CampaignTest.fire(42);
		for (int i = 0; i < 1000 && CampaignTest.level().state != 3; i++) {
			Host.frames(1);
		}
		assertEquals(3, CampaignTest.level().state);
		Host.until(StageController.STAGES, 200);
		Host.command(5);
		return CampaignTest.level().score;
	}

	static String[] table() throws Exception {
		Host.choose("High scores");
		Host.frames(1);
		// The lookahead splits before each "2. " to "5. " and keeps it, so "1. 900 2. 0 3. 0"
		// becomes "1. 900", "2. 0", "3. 0".
		String[] rows = Host.labels()[0].trim().split(" +(?=[2-5]\\. )");
		Host.command(5);
		assertEquals(StageController.MENU, Host.node());
		return rows;
	}

	@Test
	public void wonStagesEnterTheTableInOrderAndStayAfterARestart() throws Exception {
		int first = win("Stage 1: Hill", false);
		int second = win("Stage 2: Crates", true);
		assertTrue(first != second);
		String[] rows = {"1. " + Math.max(first, second), "2. " + Math.min(first, second), "3. 0", "4. 0", "5. 0"};
		assertArrayEquals(rows, table());

		Host.restart();
		assertArrayEquals(rows, table());
	}

	@Test
	public void withNoRecordTheTableHasFiveEmptyRows() throws Exception {
		assertArrayEquals(new String[] {"1. 0", "2. 0", "3. 0", "4. 0", "5. 0"}, table());
	}

	@Test
	public void aScoreUnderTheLowestDoesNotEnter() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		// Five big-endian ints, 9000 down to 5000, make 20 bytes; the restart makes the game read
		// them back from the store.
		for (int score = 9000; score >= 5000; score -= 1000) {
			out.writeInt(score);
		}
		Platform.saveRecord("hs", bytes.toByteArray());
		Host.restart();
		win("Stage 1: Hill", false);
		assertArrayEquals(new String[] {"1. 9000", "2. 8000", "3. 7000", "4. 6000", "5. 5000"}, table());
	}
}
