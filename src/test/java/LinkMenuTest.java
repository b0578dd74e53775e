/*
 * Checks the link menu that descriptor lines of the form Link-n add: one button per link, each
 * opening its URL and showing the result. open presses command 34 and polls, because the request
 * finishes on a thread of its own. A proxy in place of the host's MicroEmulator makes
 * platformRequest throw, to reach the failure text and resultCode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class LinkMenuTest {

	static final String[] LINKS = {"Link-1: http://localhost/site", "Link-2: http://localhost/games"};

	/** Open the link of the button on show, and run until its result shows (the link opens on its own thread) */
	static String open() throws Exception {
		Host.command(34);
		// Each pass sleeps 10 ms for the link thread and runs one frame, at most 200 passes, until
		// the result node shows.
		for (int i = 0; i < 200 && Host.node() != StageController.LINK_RESULT; i++) {
			Thread.sleep(10);
			Host.frames(1);
		}
		return Host.labels()[0];
	}

	@Test
	public void twoLinksAreTwoButtonsThatOpenTheirLink() throws Exception {
		Host.start(LINKS);
		Host.choose("More games");
		assertEquals("Visit our site\u00bb", Host.labels()[0]);
		// With two links key 54 wraps: the first button leads to the second and the second back to
		// the first.
		Host.key(54);
		assertSame(MenuBuilder.buttons[1], Host.stage().currentView);
		assertEquals("See our other games\u00bb", Host.labels()[0]);
		Host.key(54);
		assertSame(MenuBuilder.buttons[0], Host.stage().currentView);

		assertEquals("The link is open.", open());
		// pendingUrl holds the first link's address without its "Link-1: " prefix.
		assertEquals("http://localhost/site", MenuBuilder.pendingUrl);
		Host.command(1);
		assertEquals(StageController.LINKS, Host.node());
		Host.command(5);
		assertEquals(StageController.MENU, Host.node());
	}

	@Test
	public void withNoLinkThereIsNoLinkMenu() throws Exception {
		Host.start();
		assertFalse(Arrays.asList(Host.labels()).contains("More games"));
	}

	@Test
	public void aLinkTheHostCannotOpenShowsTheFailure() throws Exception {
		Host.start(LINKS[1]);
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Every call but platformRequest goes on to the real host; the cause of an
		// InvocationTargetException is rethrown so callers see the host's own exception.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						throw new ConnectionNotFoundException();
					}
					try {
						return method.invoke(host, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
		Host.choose("More games");
		assertEquals("The link could not be opened.", open());
		assertEquals(-1, MenuBuilder.resultCode);
	}
}
