/*
 * Builds ListMenu objects by hand, sizes them to the host's screen and feeds them keys directly,
 * with one host started for the whole class. Each test makes its own menu, so only the screen size
 * and the canvas's key codes are shared.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus' rules that the game's own menus do not reach */
public class ListMenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void anIconMenuTallerThanTheScreenSelectsItsItem() {
		ListMenu menu = new ListMenu();
		menu.initialize(1, 2, 0);
		menu.setItem(0, 1, String.join("", java.util.Collections.nCopies(60, "line\\n")), null, 0);
		menu.setItem(1, 0, "Item", null, 0);
		// After layout the selection must skip item 0, taller than the screen, and rest on index
		// 1.
		menu.layoutItems(Platform.getScreenWidth(), Platform.getScreenHeight());
		assertEquals(1, menu.getSelectedIndex());
	}

	@Test
	public void aMenuMadeAgainWithMoreItemsTakesAChoiceAtANewIndex() {
		ListMenu menu = new ListMenu();
		menu.initialize(0, 1, 0);
		menu.setChoiceItem(0, "A", null, new String[] {"x", "y"}, null, 0);
		// Initializing again with three items after one must make room for a choice at index 2,
		// whose value is then set and read back.
		menu.initialize(0, 3, 0);
		menu.setChoiceItem(2, "B", null, new String[] {"x", "y"}, null, 0);
		menu.setValue(2, 1);
		assertEquals(1, menu.getValue(2));
	}

	@Test
	public void aKeyPressedAgainAfterTheCaretMovedTypesANewCharacter() {
		ListMenu menu = new ListMenu();
		menu.initialize(0, 1, 0);
		menu.setTextItem(0, 0, null, "Name", null, 8, 0);
		menu.layoutItems(Platform.getScreenWidth(), Platform.getScreenHeight());
		// The 2 key types a, LEFT moves the caret, two more presses type b before it ("ba"), RIGHT
		// moves on, and the last 2 starts a new a instead of turning the b into c, giving "baa".
		menu.handleKey(53, 0);
		menu.handleKey(50, 0);
		menu.handleKey(WetCanvas.instance.getKeyCode(WetCanvas.LEFT), 0);
		menu.handleKey(50, 0);
		menu.handleKey(50, 0);
		menu.handleKey(WetCanvas.instance.getKeyCode(WetCanvas.RIGHT), 0);
		menu.handleKey(50, 0);
		assertEquals("baa", menu.getInputText(0));
	}
}
