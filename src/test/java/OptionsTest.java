/*
 * Runs the options menu and a host pause against the live game. The first test changes the text
 * size, which reloads the game, and checks the new soft key bar and symbols; the second starts the
 * canvas's own frame thread and pauses the MIDlet through MicroEmulator to see the camera clock
 * stop and go on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class OptionsTest {

	@Before
	public void start() throws Exception {
		Host.start();
	}

	@Test
	public void anotherTextSizeReloadsTheGameAndIsInForce() throws Exception {
		ListMenu menu = Host.stage().currentView;
		Host.choose("Options");
		assertEquals("Text size", Host.labels()[0]);
		// Key 54 on the text size item changes it and starts a reload at once, so the menu reached
		// afterwards is a new view.
		Host.key(54);
		assertTrue(Host.stage().stepping);
		Host.until(StageController.MENU, 50);

		assertEquals(1, Platform.textSize);
		assertNotSame(menu, Host.stage().currentView);
		assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 4,
				Platform.getSoftKeyBarHeight());
		assertEquals("\u00bb", Platform.getSymbol(2));
	}

	@Test
	public void playStandsStillWhileTheHostPausesAndGoesOnAfter() throws Exception {
		CampaignTest.pick("Stage 1: Hill", "Easy side");
		Host.command(1);
		CameraView camera = CampaignTest.level().camera;
		// Host stops the frame loop, so it is started here to test the real thread, and stopped at
		// the end to hand frames back to the test.
		WetCanvas.instance.start();
		Thread.sleep(300);

		MIDletAccess host = MIDletBridge.getMIDletAccess(GameMidlet.instance);
		host.pauseApp();
		Thread.sleep(100);
		int paused = camera.clock;
		Thread.sleep(1000);
		assertEquals(paused, camera.clock);

		host.startApp();
		Thread.sleep(400);
		// The clock must move in the 400 ms after startApp, but by less than 1000, so the paused
		// second is not made up.
		int played = camera.clock - paused;
		assertTrue("played " + played, played > 0 && played < 1000);
		WetCanvas.instance.stop();
	}
}
