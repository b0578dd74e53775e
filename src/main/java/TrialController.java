/*
 * Runs a launch-limited trial gate. The constructor reads three platform settings, bumps a
 * persisted launch counter and picks which of three ListMenu screens to show first; onKey reopens
 * the gate on key 2 or 4, and update drives the chosen screen on each call. Screens are built
 * lazily by buildScreens on the first update and dropped when update returns 4, so they are
 * rebuilt with fresh counts. Commands 24 and 6 set finished, after which update asks GameMidlet to
 * destroy the app.
 */
import javax.microedition.lcdui.Image;

public final class TrialController implements Runnable {
    boolean finished;

    // link setting loaded from platform data
    private String linkUrl;
    private boolean enabled; // false if no link setting is present
    private int launchCount;
    private int launchLimit;

    // index of the screen shown next
    int screenIndex;
    private ListMenu[] screens;
    ListMenu currentScreen;

    int elapsedMs;
    int timeoutMs;
    boolean exitRequested;

    // false when the link setting is "nolink"
    private boolean linkEnabled;

    public TrialController() {
        this.screenIndex = 0;

        // Load trial config from platform data
        this.linkUrl = Platform.getSetting(10);
        // When setting 10 is absent, onKey, update and getTitle all return early, so no other
        // setting matters.
        this.enabled = (this.linkUrl != null);
        // A null setting also leaves linkEnabled true, but enabled is then false, so the link is
        // never used.
        this.linkEnabled = !"nolink".equals(this.linkUrl);

        String ts = Platform.getSetting(11);
        if (ts != null) {
            // The setting is in seconds; parseInt throws NumberFormatException on non-numeric
            // text.
            this.timeoutMs = Integer.parseInt(ts) * 1000;
        }

        String lc = Platform.getSetting(12);
        if (lc != null) {
            this.launchLimit = Integer.parseInt(lc);
            // 0 = unlimited, skip persisted counter
            if (this.launchLimit != 0) {
                byte[] pcData = Platform.loadRecord("pc");
                if (pcData != null) {
                    // The count is stored as one signed byte, and the (byte) cast keeps only the
                    // low 8 bits, so counts above 127 read back negative.
                    this.launchCount = pcData[0];
                } else {
                    pcData = new byte[1];
                }
                this.launchCount++;
                pcData[0] = (byte) this.launchCount;
                Platform.saveRecord("pc", pcData);

                // With a limit of 5, launches 1 to 5 start on screen 0, and the sixth gives a
                // count of 6 > 5 and starts on screen 1.
                if (this.launchCount > this.launchLimit) {
                    this.screenIndex = 1;
                }
            }
        }
    }

    public final boolean onKey(int key) {
        if (!this.enabled) {
            return false;
        }
        if (key == 2) {
            Platform.openDialog();
            // Uses the same threshold as the constructor, so reopening shows the screen matching
            // the current launch.
            if (this.launchCount > this.launchLimit) {
                this.screenIndex = 1;
            } else {
                this.screenIndex = 0;
            }
            return true;
        }
        if (key == 4) {
            this.exitRequested = false;
            // Key 4 always selects screen 2, whatever the launch count.
            this.screenIndex = 2;
            return true;
        }
        return false;
    }

    public final int update(int menuSelection) {
        // return: 2 = no trial configured, 4 = screens closed, 0 otherwise
        if (!this.enabled) {
            return 2;
        }
        if (this.finished) {
            return 0;
        }

        int result = 0;

        if (this.screens == null) {
            buildScreens();
        }

        // a newly selected screen is only shown here; input is handled on later calls
        if (this.currentScreen != null && this.currentScreen == screens[screenIndex]) {
            // selected[1] is read as the chosen command id; null means nothing was chosen on this
            // call.
            int[] selected = this.currentScreen.update(menuSelection);
            if (selected != null) {
                if (selected[1] == 1) {
                    this.exitRequested = true;
                    result = 4;
                } else if (selected[1] == 24) {
                    // Open link — open browser, then close the app
                    GameMidlet.openUrl(this.linkUrl);
                    this.finished = true;
                } else if (selected[1] == 5) {
                    this.exitRequested = true;
                    result = 4;
                } else if (selected[1] == 6) {
                    this.finished = true;
                }
            }
        } else {
            this.currentScreen = screens[screenIndex];
            this.currentScreen.resetSelection();
        }

        // Only commands 1 and 5 set a nonzero result; clearing screens makes the next update call
        // buildScreens again.
        if (result != 0) {
            this.screenIndex = 0;
            Platform.closeDialog();
            this.currentScreen = null;
            screens = null;
        }

        // once finished, close the app
        if (this.finished) {
            try {
                // Exceptions from destroyApp are ignored; finished stays true, so later calls
                // return 0 at once.
                GameMidlet.instance.destroyApp(false);
            } catch (Exception e) {
            }
        }

        return result;
    }

    public final void run() {
    }

    public final String getTitle() {
        if (!this.enabled) {
            return null;
        }
        return Platform.getText(45);
    }

    public final void buildScreens() {
        String text1 = Platform.getText(244);
        String buttonsText = "";

        // A limit of 0 (unlimited) or an absent setting skips the remaining-launch text.
        if (this.launchLimit > 0) {
            String trialCount = Platform.formatString(Platform.getText(245),
                new String[]{""+(this.launchLimit - this.launchCount+1)});
            // The "\\n" literal joins the texts with a backslash and an n, not a newline
            // character.
            text1 += "\\n"+trialCount;

            if (this.launchCount > this.launchLimit) {
                buttonsText = Platform.getText(246);
            } else {
                buttonsText = Platform.getText(247);
            }
        } else {
            buttonsText = Platform.getText(247);
        }

        String linkText1;
        String linkText2;
        if (this.linkEnabled) {
            // Command 24 is registered only when the link is enabled, matching the soft keys on
            // screens 1 and 2.
            Platform.registerCommand(24, 248, null, 0);
            linkText1 = buttonsText + "\\n" + Platform.getText(249);
            linkText2 = Platform.getText(250);
        } else {
            linkText2 = Platform.getText(251);
            linkText1 = buttonsText + "\\n" + linkText2;
        }

        // Array indices match the screenIndex values 0 to 2 set by the constructor and onKey.
        this.screens = new ListMenu[3];

        // Screen 0
        String trialTitle = Platform.getText(252);
        this.screens[0] = new ListMenu();
        this.screens[0].initialize(1, 2, 0);
        this.screens[0].setTitle(trialTitle, (Image) null, 1);
        this.screens[0].setItem(1, 1, text1, null, 0);
        this.screens[0].setSoftKey(1, 0);
        this.screens[0].layoutItems(Platform.getScreenWidth(), Platform.getScreenHeight());

        // Screen 1
        this.screens[1] = new ListMenu();
        this.screens[1].initialize(1, 2, 0);
        this.screens[1].setTitle(trialTitle, (Image) null, 1);
        this.screens[1].setItem(1, 1, linkText1, null, 0);
        if (this.linkEnabled) this.screens[1].setSoftKey(24, 0);
        this.screens[1].setSoftKey(6, 1);
        this.screens[1].layoutItems(Platform.getScreenWidth(), Platform.getScreenHeight());

        // Screen 2
        this.screens[2] = new ListMenu();
        this.screens[2].initialize(1, 2, 0);
        this.screens[2].setTitle(trialTitle, (Image) null, 1);
        this.screens[2].setItem(1, 1, linkText2, null, 0);
        if (this.linkEnabled) this.screens[2].setSoftKey(24, 0);
        // Past the limit, screen 2 offers command 6, which finishes the app, instead of 5, which
        // closes the screens with result 4.
        if (this.launchCount > this.launchLimit) this.screens[2].setSoftKey(6, 1);
        else this.screens[2].setSoftKey(5, 1);
        this.screens[2].layoutItems(Platform.getScreenWidth(), Platform.getScreenHeight());
    }
}
