/*
 * Tests the trial limits. Each test starts the MIDlet through Host with trial settings given as
 * attribute lines. It then reads the trial screen's text and soft keys, and checks which commands
 * end the MIDlet. Launches are counted across Host.restart calls, and a seconds limit cuts play
 * short.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest {

	static final String LINK = "Trial-Link: http://localhost/dcwet-full";

	/** The trial screen's text and its soft keys */
	static String text() throws Exception {
		// This fails the test unless the trial screen is showing; the message is the second label.
		assertEquals(StageController.TRIAL, Host.node());
		return Host.labels()[1];
	}

	static int[] softKeys() throws Exception {
		// The soft keys are a private field of ListMenu, so they are read by reflection from the
		// current view.
		Field f = ListMenu.class.getDeclaredField("softKeys");
		f.setAccessible(true);
		return (int[]) f.get(Host.stage().currentView);
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() instanceof GameMidlet;
	}

	@Test
	public void launchesAreCountedAndThenOnlyTheLinkAndExitAreOffered() throws Exception {
		Host.start(LINK, "Trial-Launches: 2");
		assertTrue(text().endsWith("Launches left: 2"));
		assertArrayEquals(new int[] {1, -1}, softKeys());
		Host.command(1);
		assertEquals(StageController.MENU, Host.node());
		assertTrue(Arrays.asList(Host.labels()).contains("Trial"));

		Host.restart(LINK, "Trial-Launches: 2");
		assertTrue(text().endsWith("Launches left: 1"));

		// With two launches allowed, the counts read 2 and then 1. The third start shows the end
		// text, with only keys 24 and 6.
		Host.restart(LINK, "Trial-Launches: 2");
		assertEquals("The trial is over. Get the full game from the link.", text());
		assertArrayEquals(new int[] {24, 6}, softKeys());
		// Keys 53 and 56 do not leave the ended trial screen.
		Host.key(53);
		Host.key(56);
		assertEquals(StageController.TRIAL, Host.node());
		Host.command(24);
		assertFalse(running());
	}

	@Test
	public void withNoLinkNoneIsOffered() throws Exception {
		Host.start("Trial-Link: nolink", "Trial-Launches: 1");
		Host.restart("Trial-Link: nolink", "Trial-Launches: 1");
		assertEquals("The trial is over. Get the full game where you got the trial.", text());
		assertArrayEquals(new int[] {-1, 6}, softKeys());
		Host.command(6);
		assertFalse(running());
	}

	@Test
	public void playStopsAfterTheTrialSeconds() throws Exception {
		Host.start(LINK, "Trial-Seconds: 30");
		Host.command(1);
		CampaignTest.pick("Stage 1: Hill", "Easy side");
		Host.command(1);
		// Frames worth just under 29.9 seconds keep the game in play; four more frames pass the
		// 30-second limit.
		Host.frames(29900 / Host.FRAME);
		assertEquals(StageController.PLAY, Host.node());
		Host.frames(4);
		assertEquals("Get the full game: choose Get it.", text());
		Host.command(5);
		assertFalse(running());
	}

	@Test
	public void withoutTheSettingsThereIsNoTrial() throws Exception {
		Host.start();
		assertEquals(StageController.MENU, Host.node());
		assertFalse(Arrays.asList(Host.labels()).contains("Trial"));
	}
}
