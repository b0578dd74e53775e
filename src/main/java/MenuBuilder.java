/*
 * Builds the ListMenu screens for a row of labeled buttons plus two one-message screens, and opens
 * a pending URL when run as a Runnable. buildMenu resolves text and image ids, keeps only non-null
 * labels, and stores one tooltip screen per label in buttons, index-aligned with labels; the
 * results live in static fields read elsewhere. run reports a failed openUrl through resultCode.
 */
import javax.microedition.lcdui.Image;

public final class MenuBuilder implements Runnable {
    static ListMenu okScreen;
    static ListMenu cancelScreen;
    static int resultCode;

    // current state
    static ListMenu mainScreen;
    static ListMenu[] buttons;       // one screen per labeled button
    static int selectedIndex;
    static int scrollOffset;

    // layout cache
    static String[] labels;          // non-null label strings
    static int labelCount;           // number of labeled buttons
    static Image leftIcon;           // left arrow for multi-label
    static Image rightIcon;          // right arrow for multi-label
    static int rowHeight;            // height of each button row

    static String pendingUrl;
    static int[][] tableData;

    public static int lastKey;

    public void run() {
        // Only a failed open changes resultCode, setting it to -1; a successful open leaves it as
        // it was.
        if (!GameMidlet.openUrl(pendingUrl)) {
            resultCode = -1;
        }
    }

    /**
     * All four id arrays are read at every index of butNames, and labelStrings indexes into the
     * resolved arrays, so labelStrings must be no longer than butNames.
     */
    public static void buildMenu(int[] butNames, int[] butIcons, int[] tipNames, int[] tipIcons, String[] labelStrings, int screenWidth, int screenHeight) {
        int numButtons = butNames.length;
        String[] butNamesStr = new String[numButtons];
        Image[] butIconImgs = new Image[numButtons];
        String[] tipNamesStr = new String[numButtons];
        Image[] tipIconImgs = new Image[numButtons];

        for (int i = 0; i < numButtons; i++) {
            butNamesStr[i] = Platform.getText(butNames[i]);
            butIconImgs[i] = Platform.getImage(butIcons[i]);
            tipNamesStr[i] = Platform.getText(tipNames[i]);
            tipIconImgs[i] = Platform.getImage(tipIcons[i]);
        }

        MenuBuilder.labels = labelStrings;

        // count labeled buttons
        labelCount = 0;
        for (int i = 0; i < labelStrings.length; i++) {
            if (labelStrings[i] != null) {
                labelCount++;
            }
        }

        rowHeight = 34;

        // build multi-label icons if needed
        if (labelCount > 1) {
            // Arrow images are loaded only for two or more labels; otherwise leftIcon and
            // rightIcon keep whatever an earlier call left.
            leftIcon = Platform.getImage(65538);
            rightIcon = Platform.getImage(65539);
        }

        int iconWidth = 0;
        if (labelCount > 1) {
            // The per-button screens are laid out narrower by both arrow widths plus 10 pixels,
            // leaving room for the arrows.
            iconWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }

        // build arrays only for non-null labels
        MenuBuilder.labels = new String[labelCount];
        MenuBuilder.buttons = new ListMenu[labelCount];
        int idx = 0;
        for (int i = 0; i < labelStrings.length; i++) {
            if (labelStrings[i] == null) continue;
            MenuBuilder.labels[idx] = labelStrings[i];

            // create per-button screen
            boolean hasTipIcon = tipIconImgs[i] != null;
            String tipText = null;
            if (tipNamesStr[i] != null) {
                tipText = tipNamesStr[i] + Platform.getSymbol(2);
            }

            ListMenu lm = new ListMenu();
            lm.initialize(1, 2, hasTipIcon ? 1 : 0);
            lm.setTitle(butNamesStr[i], butIconImgs[i], 1);
            
            // tooltip image above the tooltip text
            if (hasTipIcon) {
                // With an icon, item 0 holds only the image and item 1 the text; without one, item
                // 0 holds the text.
                lm.setItem(0, 1, null, new Image[]{tipIconImgs[i]}, 0);
                lm.setItem(1, 1, tipText, null, 0);
            }
            // tooltip text only
            else {
                lm.setItem(0, 1, tipText, null, 0);
            }

            lm.setSoftKey(34, 0);
            lm.setSoftKey(5, 1);
            lm.layoutItems(Platform.getScreenWidth()-iconWidth,Platform.getScreenHeight());
            MenuBuilder.buttons[idx] = lm;
            ++idx;
        }

        // two single-message screens sharing one title
        String title = Platform.getText(46);

        // okScreen and cancelScreen differ only in their message text id and are laid out at the
        // full screen width, unlike the button screens.
        ListMenu menu = new ListMenu();
        menu.initialize(1, 1, 0);
        menu.setTitle(title, (Image) null, 1);
        menu.setItem(0, 1, Platform.getText(242), null, 0);
        menu.setSoftKey(1, 0);
        menu.layoutItems(Platform.getScreenWidth(),Platform.getScreenHeight());
        okScreen = menu;

        menu = new ListMenu();
        menu.initialize(1, 1, 0);
        menu.setTitle(title, (Image) null, 1);
        menu.setItem(0, 1, Platform.getText(243), null, 0);
        menu.setSoftKey(1, 0);
        menu.layoutItems(Platform.getScreenWidth(),Platform.getScreenHeight());
        cancelScreen = menu;
    }
}
