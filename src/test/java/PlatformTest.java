/*
 * Checks Platform's texts, resource lookups and frame data cache against one host started for the
 * whole class. Ids with no resource give empty text or null, and a BitmapFont built from those
 * nulls measures with the system font it was given. Frame data stays cached while an Animation
 * holds it and is read anew after release.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlatformTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void textsAreLookedUpAndFormatted() {
		assertEquals("Stage complete!", Platform.getText(171));
		// An unknown text id gives the empty string, not null.
		assertEquals("", Platform.getText(9999));
		assertEquals("3 x Digger", Platform.formatString(Platform.getText(142),
				new String[] {"3", "Digger"}));
		// Placeholders are replaced by index and may repeat.
		assertEquals("a b a", Platform.formatString("{0} {1} {0}", new String[] {"a", "b"}));
	}

	@Test
	public void aMissingResourceIsNullAndFontsFallBackToTheSystemFont() throws Exception {
		assertNull(Platform.getImage(65540));
		assertNull(Platform.openStream(65541));
		assertNull(Platform.readBytes(65541));

		// The image and stream passed here are both null, so all measuring comes from the given
		// font.
		BitmapFont font = new BitmapFont(Platform.getImage(65540), Platform.openStream(65541),
				Font.getDefaultFont(), 0xffffff, -1);
		assertEquals(Font.getDefaultFont().stringWidth("Hill"), font.stringWidth("Hill"));
	}

	@Test
	public void frameDataIsReadCachedAndDroppedWhenUnused() {
		short[][] frames = Assets.loadFrames(new int[] {327758, 327759}, false);
		assertNotNull(frames[0]);
		assertNull(frames[1]);

		// Layout: registration, size, frame count, then offset and duration of each frame
		short[] mark = frames[0];
		assertTrue(mark[4] > 0);
		assertTrue(mark[6] > 0);
		assertTrue(mark[mark[5]] >= 1);

		Animation animation = new Animation(frames[0], true);
		// While the Animation holds the array a second load returns the same instance; after
		// release the data is read again into a new array.
		assertSame(mark, Assets.loadFrames(new int[] {327758}, false)[0]);
		animation.release();
		assertNotSame(mark, Assets.loadFrames(new int[] {327758}, false)[0]);
	}
}
