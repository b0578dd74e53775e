/*
 * Starts the MIDlet once for the whole class through Host, then checks the main menu's labels,
 * moves the selection with keys, and checks that choosing Exit stops the game MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void theMidletLoadsAndShowsTheMainMenu() throws Exception {
		assertEquals(StageController.MENU, Host.node());
		assertArrayEquals(new String[] {"Campaign", "Multiplayer", "High scores", "Options", "Exit"},
				Host.labels());

		ListMenu menu = Host.stage().currentView;
		assertEquals(0, menu.getSelectedIndex());
		// Two presses of key 56 move the selection down from 0 to 2, and key 50 moves it back up
		// one.
		Host.key(56);
		Host.key(56);
		assertEquals(2, menu.getSelectedIndex());
		Host.key(50);
		assertEquals(1, menu.getSelectedIndex());

		Host.choose("Exit");
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
	}
}
