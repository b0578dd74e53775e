/*
 * Holds and runs one loaded level: the tile map, the object Vector, the camera and the HUD.
 * loadStep builds the level over numbered steps, which must run in order 0, 1, 2 and up, and init
 * resets the state machine before the first update. update then advances a state machine in fixed
 * 20 ms steps that hands turns to objects one at a time, while handleKey only records key bits for
 * update to read. paint draws parallax layers, tiles, objects and HUD from the same fields.
 * Positions are 16.16 fixed-point tile units with y growing upward, and toScreenX and toScreenY
 * turn them into pixels.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen
{

    /**
     * Replaced by the type-0 settings record in loadStep step 1; stays 100 until a level sets it.
     */
    public int pace = 100;
    /**
     * Bitmask of held keys built by handleKey: 1 is key 4, 2 is key 6, 4 is key 2, 8 is key 8,
     * 0x10 is key 1 and 0x100 is key 5. Many states zero it after acting on it, so one press is
     * not handled again on the next 20 ms step.
     */
    private int keyState;
    /**
     * Wrapped banner lines drawn by drawMessage; null means no banner, and the tutorial code in
     * update re-wraps its current text whenever it finds this null.
     */
    public String[] messageLines;
    public boolean showStatus;
    public boolean updateNeeded;
    public boolean renderNeeded;
    /**
     * Turns on the key 3, 7 and 9 shortcuts in handleKey; set through setCheats.
     */
    private boolean cheatsEnabled;
    /**
     * The HUD shows score minus scoreDebt, and update shrinks scoreDebt every frame, so newly
     * added points count up on screen instead of appearing at once.
     */
    public int score;
    private int scoreDebt;
    /**
     * Incremented by tickAmmo; divides the score in the accuracy bonus of the stage summary.
     */
    private int shotsFired;
    public BitmapFont bigFont;  // Large font for headers
    private BitmapFont smallFont;  // Small font for body text
    /**
     * Recreated in loadStep step 0; update advances its clock and paint draws its trail entries.
     */
    CameraView camera;

    /**
     * Scroll limits in pixels used by scrollCamera; these defaults hold only until loadStep step 1
     * sets them from the map size times the tile size.
     */
    private static int maxScrollX = 500;
    private static int maxScrollY = 300;
    /**
     * Pixel size of one tile, used both to draw the map and to scale 16.16 positions in toScreenX
     * and toScreenY.
     */
    public static int tileWidth = 20;
    public static int tileHeight = 20;

    /**
     * State codes read by update: 0 level start, 100 intro pause, 16 opponent reveal, 10 to 15 the
     * turn loop, 17 free camera look, and 3 to 7 the stage's end and bonus pages.
     */
    public int state;
    /**
     * Object whose turn is running, chosen in state 12; the HUD and input handling in state 13 act
     * on it.
     */
    GameObject selected;  // Current selection (shared with GameObject)
    /**
     * When set, state 12 gives this object the next turn ahead of the list order, then clears it.
     */
    GameObject pendingObject;
    /**
     * Object the camera follows; centerOnObject falls back to selected when it is null or in state
     * 7.
     */
    GameObject focusObject;
    /**
     * Index into the per-player arrays (weaponMode, ammo, angle, powerLevel, lastTurnStamp,
     * playerLabels), copied from the chosen type-1 object in state 12; those arrays have four
     * entries, so it must stay within 0 to 3.
     */
    int playerIndex;

    // Flags
    private boolean hasTarget;
    /**
     * Counts shots fired by type-1 objects; each increment is stored in lastTurnStamp for that
     * player.
     */
    public int turnCount;
    /**
     * turnCount at each player's last shot; paint draws only the camera trail entries whose third
     * value equals the current player's stamp.
     */
    private final int[] lastTurnStamp = new int[4];
    /**
     * Aim angle per player on a 1024-step circle, wrapped with % 1024 after each change; loadStep
     * sets 128 at level start.
     */
    int angle[] = new int[4];
    /**
     * Drawn at the top left during a type-1 turn when gameMode is 2.
     */
    public String playerLabels[] = {
        "", "", "", ""
    };
    /**
     * Number of type-1 objects created while parsing; each new one takes the current count as its
     * playerIndex.
     */
    private int spawnedCount;
    /**
     * loadStep sets 10 except when gameMode is 2, where the caller's value is kept and caps how
     * many type-1 records are created.
     */
    int maxSpawn;
    /**
     * Shot strength handed to fire(), computed from chargeAccum as 2000 + chargeAccum * 22000 /
     * 1024.
     */
    private int pendingCharge = 0;
    /**
     * Six wrapped summary pages filled one per second by updateStagePages; pages left null are
     * skipped by drawSummaryBox.
     */
    private String[][] pageLines;
    /**
     * Milliseconds into the stage summary; checkStageEnd sets -1 to restart it, and a negative
     * value means it has not begun.
     */
    private int pageTimer;
    /**
     * Highest summary page revealed so far; with pageScroll it decides which pages drawSummaryBox
     * shows.
     */
    private int pageIndex;
    /**
     * Height in pixels of the summary box already revealed; it grows toward pageHeightTotal by one
     * pixel per 20 ms.
     */
    private int pageScroll;
    private int pageHeightTotal;
    /**
     * Index into the tutorial text table in update; loadStep picks the start step from levelId.
     */
    private int tutorialStep;
    private int tutorialTimer;
    private boolean tutorialActive;
    /**
     * Set when the player presses the keys the current tutorial step asks for; steps 0 and 1
     * advance only once this is set.
     */
    private boolean tutorialAdvance;
    /**
     * Milliseconds the banner stays visible after repairObject; counted down in update.
     */
    public int messageTimer;
    /**
     * clockNow sums real elapsed time, viewClock is simulation time advanced in 20 ms steps behind
     * it, and viewBase is viewClock at the last setState, so their difference is time spent in the
     * current state.
     */
    private int clockNow;
    private int viewClock;
    private int viewBase;
    /**
     * Counts simulation steps; state 16 acts only on every fourth one.
     */
    private int frameCounter;
    /**
     * Charge built while key 5 is held, 10 per 20 ms step; a value above 1024 fires the shot
     * without waiting for release.
     */
    public static int chargeAccum = 0;
    /**
     * Charge of each player's last shot, capped at 1023 and passed to the power meter as its
     * second value.
     */
    private int[] powerLevel = new int[4];

    // Strings
    private String alertText;

    // Screen dimensions
    private static int lastWidth;
    private static int lastHeight;

    // Resources
    ResourceBank assets;
    /**
     * Camera offset in pixels; cameraY counts upward from the bottom map row, matching the flipped
     * y in toScreenY.
     */
    private int cameraX;
    private int cameraY;
    int viewWidth;
    private int viewHeight;

    // Terrain map
    public byte[][] tileMap;

    // Level objects
    Vector objects;

    /**
     * Selects the level's entry in the map offset table and the intro text table, which has 40
     * entries.
     */
    public int levelId;
    /**
     * Value 2 selects rules where intros and the score are hidden, type-1 records are capped at
     * maxSpawn, the turn loop starts with no preferred object, and the stage ends when at most one
     * type-1 object lives.
     */
    public int gameMode;
    /**
     * Tile set whose resources are currently held; -1 until the first load, so loadTileSet
     * releases old resources only when the set actually changes.
     */
    private int tileSetKind = -1;
    /**
     * Picks which of the three presence bytes in each level record applies; any non-zero side
     * turns off the tutorial and the intro text.
     */
    int playerSide = 0;
    /**
     * Frame of the rank icon drawn in the HUD; the summary raises it by one per completed stage,
     * up to 4.
     */
    int rank = 0;
    /**
     * Tile set number read from the settings record; loadTileSet recognises 0 to 3.
     */
    private int tileSetIndex;
    private boolean titleVisible = true;
    /**
     * Weapon per player as 100 plus an ammo slot (0 to 8); loadStep starts every player on 101,
     * 107 makes the next key 5 press a jump and 108 places a type-42 object.
     */
    public int[] weaponMode = new int[4];
    /**
     * Ammo per player and slot; row 0 is the template copied to the other rows in loadStep, and a
     * negative count is not drawn next to the weapon icon.
     */
    public int[][] ammo = new int[4][9];

    // Tile type properties
    public int[][] tileTypes = null;
    /**
     * Four parallax animation ids drawn back to front, each scrolling faster than the one before.
     */
    private int[] decorLayers = null;
    /**
     * Static countdown shared by every instance; update only decrements it while it is positive.
     */
    private static int flashTimer = 0;

    // Constructor - sets up layout dimensions
    public LevelScreen()
    {
        // Sizes the view first, so wrapText widths and the HUD layout use the current screen.
        setViewSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        
        // Builds the small and big bitmap fonts from image and stream resources plus a monospace
        // device font; any exception is swallowed, which leaves one or both fonts null.
        try {
            Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Image shadowImage = Platform.getImage(65544);
            smallFont = new BitmapFont(shadowImage, Platform.openStream(65545), plainFont, 0x000000, 0xFFFFFFFF);
            Font bigBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            Image yellowImage = Platform.getImage(65540);
            bigFont = new BitmapFont(yellowImage, Platform.openStream(65541), bigBoldFont, 0xFFFF00, 0x000000);
        } catch (Exception ex) {}
    }

    /**
     * Reuses fonts already built elsewhere instead of loading them again from resources.
     */
    public LevelScreen(BitmapFont bigFont, BitmapFont smallFont) {
        setViewSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        this.smallFont = smallFont;
        this.bigFont = bigFont;
    }

    /**
     * Space kept for the title: 25 pixels until loadStep step 24 clears titleVisible, and 0 after
     * that until init sets it again.
     */
    public final int getTitleHeight() {
        return titleVisible ? 25 : 0;
    }

    // Returns 50 once the resource bank exists, 75 before - use to adjust HUD layout
    public final int getHudOffset() {
        // When WetCanvas.checkIntegrity1() returns true the offset is 0, whatever the resource
        // state.
        if (WetCanvas.checkIntegrity1()) return 0;
        if (assets == null) {
            return 75;
        }
        return 50;
    }

    /**
     * Bubble sort by layer: each pass swaps neighbours only when the earlier one has a strictly
     * higher layer, so objects with equal layers keep their load order, and size minus one passes
     * leave the Vector fully sorted for drawing.
     */
    public final void sortByLayer() {

        for (int i = 1; i < objects.size(); i++) {
            for (int j = 1; j < objects.size(); j++) {
                GameObject a = (GameObject)objects.elementAt(j);
                GameObject b = (GameObject)objects.elementAt(j - 1);
                if (b.layer > a.layer) {
                    objects.setElementAt(b, j);
                    objects.setElementAt(a, j - 1);
                }
            }
        }
    }
    
    /**
     * Digs a diamond-shaped hole in the map around a 16.16 point; x >> 16 and y >> 16 give the
     * tile, and radius is counted in tiles. Only tiles whose flags contain 0x40 change.
     */
    public final void carveTiles(int x, int y, int radius)
    {
        int tx = x >> 16;
        int ty = y >> 16;
        
        // The first pass scans a square of side 2 * radius + 3 but acts only on the diamond |dx| +
        // |dy| <= radius and the ring at radius + 1. With radius 1 at tile (5,5), that tile and
        // its four neighbours become 36, ring tile (3,5) becomes 18, (7,5) becomes 19, (6,7)
        // becomes 20, (4,7) becomes 21, and ring tiles with dx 0 such as (5,7) stay as they are.
        for(int dx = -radius - 1; dx <= radius + 1; dx++)
            for(int dy = -radius - 1; dy <= radius + 1; dy++)
            {
                if(Math.abs(dx) + Math.abs(dy) <= radius && tx + dx >= 0 && tx + dx < tileMap[0].length && ty + dy >= 0 && ty + dy < tileMap.length)
                {
                    // Tile 36 has flags 160 in every tile set, which lacks 0x40, so a carved tile
                    // is never carved again; slope tiles 18 to 21 keep 0x40 and can still be cut
                    // away by a later blast.
                    if((tileTypes[tileMap[ty + dy][tx + dx]][1] & 0x40) != 0)
                        tileMap[ty + dy][tx + dx] = 36;
                } else
                if(Math.abs(dx) + Math.abs(dy) == radius + 1 && tx + dx >= 0 && tx + dx < tileMap[0].length && ty + dy >= 0 && ty + dy < tileMap.length)
                    if(dy <= 0 && dx < 0 && (tileTypes[tileMap[ty + dy][tx + dx]][1] & 0x40) != 0)
                        tileMap[ty + dy][tx + dx] = 18;
                    else
                    if(dy <= 0 && dx > 0 && (tileTypes[tileMap[ty + dy][tx + dx]][1] & 0x40) != 0)
                        tileMap[ty + dy][tx + dx] = 19;
                    else
                    if(dy > 0 && dx > 0 && (tileTypes[tileMap[ty + dy][tx + dx]][1] & 0x40) != 0)
                        tileMap[ty + dy][tx + dx] = 20;
                    else
                    if(dy > 0 && dx < 0 && (tileTypes[tileMap[ty + dy][tx + dx]][1] & 0x40) != 0)
                        tileMap[ty + dy][tx + dx] = 21;
            }

        // The second pass tidies slope pieces: a 19 whose right neighbour has flag 0x8 is cleared
        // together with that neighbour, and one facing a 0x20 tile is cleared alone; an 18 is
        // checked the same way against its left neighbour's flags 0x10 and 0x20.
        for(int dx = -radius - 1; dx <= radius + 1; dx++)
        {
            for(int dy = -radius - 1; dy <= radius + 1; dy++)
            {
                int px = tx + dx;
                int py = ty + dy;
                
                // Requires px > 0 and px + 1 < width so both horizontal neighbours read below
                // exist.
                if(px > 0 && px + 1 < tileMap[0].length && py >= 0 && py < tileMap.length)
                {
                    int left = tileMap[py][px - 1];
                    int mid = tileMap[py][px];
                    int right = tileMap[py][px + 1];

                    int leftFlags = tileTypes[left][1];
                    int rightFlags = tileTypes[right][1];

                    if(mid == 19)
                        if((rightFlags & 0x8) != 0)
                        {
                            tileMap[py][px] = 36;
                            tileMap[py][px + 1] = 36;
                            // Writes a log line to standard output whenever a slope is removed.
                            System.out.println("/\\ removed");
                        }
                        else
                        if((rightFlags & 0x20) != 0)
                        {
                            tileMap[py][px] = 36;
                            System.out.println("/|_ removed");
                        }
                    if(mid == 18)
                        if((leftFlags & 0x10) != 0)
                        {
                            tileMap[py][px] = 36;
                            tileMap[py][px - 1] = 36;
                            System.out.println("/\\ removed");
                        }
                        else
                        if((leftFlags & 0x20) != 0)
                        {
                            tileMap[py][px] = 36;
                            System.out.println("_|\\ removed");
                        }
                }
            }
        }

    }

    /**
     * Alerts every living object with flag 0x4000 whose tile lies within rangeX and rangeY of tile
     * (x, y): it now targets sender, is queued for a turn and takes a damage call of 1 with second
     * argument 200. When at least one is hit, sender's turn is ended.
     */
    public final void assignTargetInRange(GameObject sender, int x, int y, int rangeX, int rangeY)
    {
        if(sender == null)
            return;
        
        boolean hit = false;
        for(int i = 0; i < objects.size(); i++)
        {
            GameObject obj = (GameObject)objects.elementAt(i);
            if(obj == null || (obj.flags & 0x4000) == 0 || obj.health <= 0)
                continue;
            
            int px = obj.getX() >> 16;
            int py = obj.getY() >> 16;
            // x and y are whole tiles here, compared against the integer part of each object's
            // 16.16 position.
            if(Math.abs(px - x) <= rangeX && Math.abs(py - y) <= rangeY)
            {
                obj.target = sender;
                obj.turnPending = true;
                obj.takeDamage(1, 200);
                
                focusObject = obj;
                keyState = 0;
                
                hit = true;
                
                // 5001 passes the limits update checks in state 13: a jumpTime above 5000 calls
                // endJump, and movesUsed at 5000 or more stops walking, so the sender's turn ends
                // at once.
                if(sender.state == 3)
                    sender.jumpTime = 5001;
                else
                    sender.movesUsed = 5001;
            }
        }
        
        // State 12 then chooses the next actor, and the objects just alerted are eligible because
        // turnPending is set.
        if(hit)
            setState(12);
    }

    /**
     * Applies blast damage and knockback around a 16.16 point to objects flagged 0x8 or 0x10 that
     * are not in state 5, and turns their guards against the sender.
     */
    public final void damageNear(int x, int y, int radius, GameObject sender)
    {
        // Credits the blast to the owner when the sender lacks flag 0x40 but its owner has it, so
        // retargeting below aims at the owner.
        if((sender.flags & 0x40) == 0 && sender.owner != null && (sender.owner.flags & 0x40) != 0)
            sender = sender.owner;
        
        int cx = x >> 16;
        int cy = y >> 16;
        
        for(int i = 0; i < objects.size(); i++) {
            GameObject obj = (GameObject)objects.elementAt(i);
            if(obj == null) continue;
            
            if(obj.state != 5 && ((obj.flags & 8) != 0 || (obj.flags & 0x10) != 0))
            {
                int px = obj.x >> 16;
                // The object's y is shifted up one tile before measuring, so an object standing
                // just above the blast row counts as yDiff 1.
                int py = (obj.y >> 16) + 1;
                // Clamping each distance to at least 1 avoids division by zero and caps damage at
                // radius * radius * 200.
                int xDiff = Math.max(1, Math.abs(cx - px));
                int yDiff = Math.max(1, Math.abs(cy - py));
                
                if(xDiff <= radius && yDiff <= radius)
                {
                    // Damage falls with the product of the distances: radius 3 with xDiff 1 and
                    // yDiff 2 gives 3 * 200 * 3 / 2 = 900.
                    obj.takeDamage(radius * 200 * radius / (xDiff * yDiff), 37);
                    
                    if((obj.flags & 0x100) == 0 && obj.health > 0)
                    {
                        // The horizontal push takes its sign from px - cx and shrinks with the
                        // square of the distance (radius 2 at px - cx = -2 gives 4000 / -4 =
                        // -1000); it is skipped when px equals cx, where the divisor would be
                        // zero.
                        if(px != cx)
                            obj.velocityX += (1000 * (radius * radius)) / ((px - cx) * xDiff);
                        // The vertical push is always positive: radius 2 adds 4000 at yDiff 1 and
                        // 1000 at yDiff 2.
                        obj.velocityY += (1000 * (radius * radius)) / (yDiff * yDiff);
                    }
                    
                    focusObject = obj;
                    
                    // Only objects flagged 0x40 retarget, and never toward their own owner, the
                    // object itself or a dead sender.
                    if(sender != null && sender != obj && sender.health > 0 && (obj.flags & 0x40) != 0 && (obj.owner == null || obj.owner != sender))
                        obj.target = sender;
                }
            }
        }
    }

    /**
     * Restarts getViewElapsed at zero by moving viewBase, and clears keyState so a key held in the
     * old state does not act in the new one.
     */
    private void setState(int s) {
        state = s;
        viewBase = viewClock;
        keyState = 0;
    }

    /**
     * Returns its argument unchanged.
     */
    public static int identity(int value) {
        return value;
    }

    // Runs one step of level loading: 0 resets state, 1 reads the map, 2 registers resources, 3..23 load them
    public final void loadStep(int step, DataInputStream stream)
    {
        // Step 0 resets per-level counters, per-player weapons, aim and tutorial; the map and
        // objects come in step 1.
        if(step == 0)
        {
            keyState = 0;
            score = 0;
            scoreDebt = 0;
            shotsFired = 0;
            spawnedCount = 0;
            selected = null;
            pendingObject = null;
            // Copies the row 0 ammo template to every player; row 0 copies onto itself.
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j < ammo[0].length; j++)
                    ammo[i][j] = ammo[0][j];
                // Slot 1 gets 99 shots and weaponMode 101 selects it, since weaponMode minus 100
                // is the slot.
                ammo[i][1] = 99;
                weaponMode[i] = 101;
                angle[i] = 128;
                powerLevel[i] = 0;
            }
            showStatus = true;
            camera = new CameraView(this);
            turnCount = 0;
            if(gameMode != 2)
                maxSpawn = 10;
            messageTimer = 0;
            // The tutorial runs only on levels 0, 3, 6, 9, 10, 16 and 31 with playerSide 0, and
            // each of those levels starts at its own tutorialStep.
            if(levelId != 0 && levelId != 3 && levelId != 6 && levelId != 9 && levelId != 10 && levelId != 16 && levelId != 31 || playerSide != 0)
            {
                tutorialActive = false;
            } else
            {
                tutorialActive = true;
                tutorialTimer = 0;
                tutorialAdvance = false;
                if(levelId == 0)
                    tutorialStep = 0;
                else if(levelId == 3)
                    tutorialStep = 4;
                else if(levelId == 6)
                    tutorialStep = 5;
                else if(levelId == 9)
                    tutorialStep = 6;
                else if(levelId == 10)
                    tutorialStep = 7;
                else if(levelId == 16)
                    tutorialStep = 9;
                else if(levelId == 31)
                    tutorialStep = 11;
            }
            alertText = Platform.getText(143);
            messageLines = null;
        } else
        if(step == 1)
        {
            try {
                // Step 1 parses the level: after one ignored byte comes a table of 4-byte offsets,
                // so skipping levelId * 4 bytes reaches this level's entry, and the offset read
                // there is skipped from just after it.
                DataInputStream in = Platform.openStream(131072);
                objects = new Vector();
                in.read();
                in.skip(levelId << 2);
                in.skip(in.readInt());
                int width = in.read();
                int height = in.read();
                // Rows are stored top first but map row 0 is the bottom, so the first row read
                // goes to map[height - 1].
                byte[][] map = new byte[height][width];
                for(int row = height - 1; row >= 0; row--)
                    for(int col = 0; col < width; col++)
                        map[row][col] = in.readByte();
                tileMap = map;
                short count = in.readShort();
                for(int n = 0; n < count; n++)
                {
                    int objectType = in.read();
                    switch(objectType)
                    {
                    // Settings record: tile set, two ignored bytes, an ignored short, then pace.
                    case 0:
                        {
                            tileSetIndex = in.readShort();
                            in.read();
                            in.read();
                            in.readShort();
                            pace = in.readShort();
                            break;
                        }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        {
                            // Adding 32768 (half of 1 << 16) centres the object horizontally in
                            // its tile.
                            int px = (in.read() << 16) + 32768;
                            // File rows count from the top, so y is flipped to the bottom-up map:
                            // row 0 in a map of height 12 becomes 11 << 16.
                            int py = (map.length - 1 - in.read()) << 16;
                            GameObject obj = new GameObject(this, objectType, px, py);
                            if(objectType == 1)
                            {
                                // In gameMode 2, type-1 records beyond maxSpawn are dropped, but
                                // their presence bytes are still read below so the stream stays
                                // aligned for the next record.
                                if(spawnedCount >= maxSpawn && gameMode == 2)
                                {
                                    obj = null;
                                } else
                                {
                                    obj.playerIndex = spawnedCount;
                                    spawnedCount++;
                                }
                            }
                            // Per-side presence flags
                            int[] presence = { in.read(), in.read(), in.read() };
                            // Each record carries one presence byte per side; 0 drops the object
                            // for this playerSide.
                            if(presence[playerSide] > 0 && obj != null)
                            {
                                // Outside gameMode 2, presence 3 or more sets ammo to 1, which
                                // checkStageEnd treats as an object that must be dealt with, and
                                // presence 2 or 4 sets 0x1000000, which state 0 uses to put the
                                // object after the player straight away.
                                if(gameMode != 2 && presence[playerSide] >= 3)
                                    obj.ammo = 1;
                                if(gameMode != 2 && (presence[playerSide] == 2 || presence[playerSide] == 4))
                                    obj.flags |= 0x1000000;
                                objects.addElement(obj);
                            }
                            break;
                        }
                    // Types 8 to 27 have no extra bytes and are always added.
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        {
                            int px = in.read() << 16;
                            int py = (map.length - 1 - in.read()) << 16;
                            GameObject obj = new GameObject(this, objectType, px + 32768, py);
                            objects.addElement(obj);
                            break;
                        }
                    // Types 28 to 36 carry one more byte stored as ammo.
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                        {
                            int px = in.read() << 16;
                            int py = (map.length - 1 - in.read()) << 16;
                            GameObject obj = new GameObject(this, objectType, px + 32768, py);
                            obj.ammo = in.read();
                            objects.addElement(obj);
                            break;
                        }
                    case 37:
                        {
                            int px = in.read() << 16;
                            int py = (map.length - 1 - in.read()) << 16;
                            GameObject obj = new GameObject(this, objectType, px + 32768, py);
                            obj.ammo = in.read();
                            objects.addElement(obj);
                            break;
                        }
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                        {
                            int px = in.read() << 16;
                            int py = (map.length - 1 - in.read()) << 16;
                            GameObject obj = new GameObject(this, objectType, px + 32768, py);
                            objects.addElement(obj);
                            break;
                        }
                    case 44:
                        {
                            int px = in.read() << 16;
                            int py = (map.length - 1 - in.read()) << 16;
                            GameObject obj = new GameObject(this, objectType, px + 32768, py);
                            // Reads a signed byte: values above 127 wrap negative, so 250 becomes
                            // -6.
                            int value = in.read();
                            if(value > 127)
                                value -= 256;
                            obj.level = value;
                            int[] presence = { in.read(), in.read(), in.read() };
                            // For types 44 to 46 any presence above 1 sets ammo to 1.
                            if(presence[playerSide] > 0)
                            {
                                if(presence[playerSide] > 1)
                                    obj.ammo = 1;
                                objects.addElement(obj);
                            }
                            break;
                        }
                    case 45:
                        {
                            int px = in.read() << 16;
                            int py = (map.length - 1 - in.read()) << 16;
                            GameObject obj = new GameObject(this, objectType, px + 32768, py);
                            int[] presence = { in.read(), in.read(), in.read() };
                            if(presence[playerSide] > 0)
                            {
                                if(presence[playerSide] > 1)
                                    obj.ammo = 1;
                                objects.addElement(obj);
                            }
                            break;
                        }
                    case 46:
                        {
                            int px = in.read() << 16;
                            int py = (map.length - 1 - in.read()) << 16;
                            GameObject obj = new GameObject(this, objectType, px + 32768, py);
                            // Two range bytes in tiles are stored on the object before its
                            // presence bytes.
                            obj.rangeX = in.read();
                            obj.rangeY = in.read();
                            int[] presence = { in.read(), in.read(), in.read() };
                            if(presence[playerSide] > 0)
                            {
                                if(presence[playerSide] > 1)
                                    obj.ammo = 1;
                                objects.addElement(obj);
                            }
                            break;
                        }
                    case 47:
                    case 50:
                        {
                            int px = in.read() << 16;
                            int py = (map.length - 1 - in.read()) << 16;
                            GameObject obj = new GameObject(this, objectType, px + 32768, py);
                            objects.addElement(obj);
                            break;
                        }
                    case 48:
                    case 51:
                        {
                            int px = in.read() << 16;
                            int py = (map.length - 1 - in.read()) << 16;
                            GameObject obj = new GameObject(this, objectType, px + 32768, py);
                            objects.addElement(obj);
                            break;
                        }
                    case 49:
                    case 52:
                        {
                            int px = in.read() << 16;
                            int py = (map.length - 1 - in.read()) << 16;
                            GameObject obj = new GameObject(this, objectType, px + 32768, py);
                            objects.addElement(obj);
                            break;
                        }
                    // An unknown type aborts parsing; the catch below prints the trace, so later
                    // records are not created and finishLoading is not called.
                    default:
                        throw new IllegalArgumentException("objectType == " + objectType + " not supported");
                    }
                }
                // Sorting after every record is added gives paint its draw order by layer.
                sortByLayer();
                // A 40-tile-wide map gives maxScrollX 800 pixels.
                maxScrollX = tileMap[0].length * tileWidth;
                maxScrollY = tileMap.length * tileHeight;
                Platform.finishLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
        if(step == 2)
        {
            // The resource bank is created once and kept across levels; loadTileSet releases the
            // previous set's ids when the tile set changes.
            if(assets == null)
                assets = new ResourceBank(false);
            // Must run after step 1, which reads tileSetIndex; the tile and decor ids it sets are
            // registered below.
            loadTileSet();
            assets.registerResources(new int[][] {{327809, 1}, {327800, 1}, {327817, 1}, {327810, 1}, {327826, 0}, {327829, 0},
                    {327825, 0}, {327818, 0}, {327843, 1}, {327837, 1}, {327877, 0}, {327866, 0}, {327865, 1},
                    {327860, 1}, {393261, 1}, {393268, 1}, {393230, 1}, {393242, 1}, {393250, 1}, {393256, 1},
                    {393269, 0}, {393275, 0}, {393276, 1}, {393280, 1}, {393287, 1}, {393295, 1}, {393299, 1},
                    {393304, 1}});
            assets.registerResources(new int[][] {{327847, 1}, {327844, 1}, {327859, 0}, {327848, 0}, {327878, 1}, {327890, 1},
                    {327891, 1}, {327895, 1}, {393229, 0}, {393228, 0}, {327903, 0}, {393227, 0}, {327896, 1},
                    {327902, 1}, {393342, 1}, {393354, 1}, {393355, 0}, {393361, 0}, {393362, 0}, {393372, 0},
                    {393373, 1}, {393379, 1}, {393243, 1}, {393249, 1}, {393257, 0}, {393260, 0}, {393305, 1},
                    {393316, 1}, {393317, 1}, {393327, 1}, {393340, 0}, {393341, 0}, {393328, 1}, {393337, 1},
                    {393338, 0}, {393339, 0}, {393281, 1}, {393286, 1}, {393296, 0}, {393298, 0}});
            assets.registerResources(new int[][] {{459022, 1}, {459023, 1}, {459024, 1}, {459026, 1}, {459027, 1}, {459029, 1},
                    {459048, 0}, {459055, 0}, {459053, 1}});
            assets.registerResources(new int[][] {{327830, 1}, {459030, 0}, {459037, 0}, {459038, 1}, {459040, 1}, {459041, 1},
                    {459042, 1}, {459043, 1}, {459060, 0}, {459069, 0}, {459066, 1}, {459074, 0}});
            assets.registerResources(new int[][] {{524405, 1}, {524408, 1}, {524410, 1}, {524415, 1}, {524416, 1}, {524421, 1},
                    {524423, 1}, {524418, 1}, {524428, 1}, {524432, 1}, {524435, 1}, {524437, 1}, {524439, 1},
                    {524446, 1}, {524447, 1}, {524448, 1}, {524450, 1}, {524453, 1}, {524454, 1}, {524452, 1},
                    {524337, 1}, {524340, 0}, {524344, 1}, {524354, 1}, {524346, 0}, {524356, 0}});
            assets.registerResources(new int[][] {{459078, 1}, {459079, 1}, {524288, 1}, {524298, 1}, {524303, 0}, {524290, 1}});
            assets.registerResources(new int[][] {{524374, 1}, {524376, 0}, {524370, 1}, {524372, 0}, {524325, 1}, {524317, 1},
                    {524309, 1}, {524327, 0}, {524319, 0}, {524311, 0}, {524364, 1}, {524366, 0}, {524369, 0},
                    {524333, 1}, {524335, 1}, {524379, 1}, {524388, 1}, {524390, 0}, {524392, 1}, {524394, 1},
                    {524381, 1}, {524384, 0}, {524385, 1}, {524386, 1}, {524387, 1}});
            assets.registerResources(new int[][] {{524399, 1}, {524400, 0}});
            assets.registerResources(new int[][] {{327717, 0}, {327758, 1}, {327760, 0}, {196610, 0}});
            assets.registerResources(new int[][] {{327766, 1}, {327772, 1}, {327770, 1}, {327773, 1}, {327785, 1}, {327755, 0},
                    {327786, 1}, {327788, 1}, {327791, 1}, {327796, 0}});
            // Registers the four parallax ids and all 37 tile animation ids of the current set, so
            // they load along with the fixed ids above.
            assets.registerResources(new int[][] {{decorLayers[0], 1}, {decorLayers[1], 1}, {decorLayers[2], 1}, {decorLayers[3], 1}});
            assets.registerResources(new int[][] {{tileTypes[0][0], 0}, {tileTypes[1][0], 0}, {tileTypes[2][0], 0}, {tileTypes[3][0], 0},
                    {tileTypes[4][0], 0}, {tileTypes[5][0], 0}, {tileTypes[6][0], 0}, {tileTypes[7][0], 0}, {tileTypes[8][0], 0},
                    {tileTypes[9][0], 0}, {tileTypes[10][0], 0}, {tileTypes[11][0], 0}, {tileTypes[12][0], 0}, {tileTypes[13][0], 0},
                    {tileTypes[14][0], 0}, {tileTypes[15][0], 0}, {tileTypes[16][0], 0}, {tileTypes[17][0], 0}, {tileTypes[18][0], 0},
                    {tileTypes[19][0], 0}, {tileTypes[20][0], 0}, {tileTypes[21][0], 0}, {tileTypes[22][0], 0}, {tileTypes[23][0], 0},
                    {tileTypes[24][0], 0}, {tileTypes[25][0], 0}, {tileTypes[26][0], 0}, {tileTypes[27][0], 0}, {tileTypes[28][0], 0},
                    {tileTypes[29][0], 0}, {tileTypes[30][0], 0}, {tileTypes[31][0], 0}, {tileTypes[32][0], 0}, {tileTypes[33][0], 0},
                    {tileTypes[34][0], 0}, {tileTypes[35][0], 0}, {tileTypes[36][0], 0}});
        } else
        if(step >= 3 && step < 23)
        {
            // Loading progresses over steps 3 to 22: step 3 requests 0 percent, step 13 requests
            // 47 and step 22 requests 90, before step 23 finishes at 100.
            assets.loadPercent((step - 3) * 100 / 21);
        } else
        if(step == 23)
        {
            assets.loadPercent(100);
        }
        // A separate if, so step 24 only hides the title and does no other work.
        if(step == 24)
            titleVisible = false;
    }

    /**
     * Reports whether any flagged 0x4000 object is hunting, recomputing only when forceRefresh is
     * true and otherwise returning the value cached by the last recomputation.
     */
    public final boolean hasActiveTarget(boolean forceRefresh)
    {
        if(forceRefresh)
        {
            hasTarget = false;
            for(int i = 0; i < objects.size(); i++)
            {
                GameObject obj = (GameObject)objects.elementAt(i);
                // By Java precedence the health test binds only to state 6; states 1 and 2 count
                // whatever the health.
                if(obj != null && (obj.flags & 0x4000) != 0 && (obj.state == 1 || obj.state == 2 || obj.state == 6 && obj.health > 0))
                    hasTarget = true;
            }
        }
        
        return hasTarget;
    }

    /**
     * Draws the banner in messageLines centred near the top of the view.
     */
    private final void drawMessage(Graphics g) {
        
        if(messageLines == null) return;

        // The banner shows in states 5 and 6, during the tutorial or while messageTimer runs, but
        // never in states 3 and 7, where the summary box takes that space.
        boolean show = false;

        if(state == 5 || state == 6)
            show = true;

        if(tutorialActive)
            show = true;

        if(messageTimer > 0)
            show = true;

        if(state == 7 || state == 3)
            show = false;

        if(!show) return;

        // The box starts at one eighth of the height, with each line taking font height plus 2 and
        // 4 pixels of padding; two 12-pixel lines give a 32-pixel box with 1-pixel rules above and
        // below.
        int msgY = viewHeight / 8;
        g.setColor(13922873);
        g.fillRect(0, msgY - 2, viewWidth, messageLines.length * (bigFont.getHeight() + 2) + 4);
        g.setColor(16776116);
        g.fillRect(0, msgY - 2, viewWidth, 1);
        g.fillRect(0, msgY + messageLines.length * (bigFont.getHeight() + 2) + 2, viewWidth, 1);

        for(int i = 0; i < messageLines.length; i++)
            bigFont.drawText(g, messageLines[i], viewWidth / 2, msgY + i * (bigFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Runs the stage summary as a timeline: as pageTimer passes 0, 1000, 2000, 3000, 4000 and 5000
     * ms it wraps the next page and adds its height, and it switches to state 3 once the timer
     * passes 8000.
     */
    private void updateStagePages(int dt) {

        // checkStageEnd sets pageTimer to -1, so the first call allocates the six page slots and
        // resets the scroll.
        if(pageTimer < 0)
        {
            pageLines = new String[6][];
            pageScroll = 0;
            pageIndex = 0;
        }

        // Key 5 skips ahead. Before 5000 ms it calls itself in 500 ms steps, so every milestone
        // still fires and adds its bonus; from 1200 that takes eight calls to reach 5200. After
        // 5000 ms it reveals the whole box and moves the timer to 7880.
        if((keyState & 256) != 0) {

            keyState = 0;

            if(pageTimer < 5000)
            {
                do
                {
                    if(pageTimer >= 5000)
                        break;
                    updateStagePages(500);
                } while(true);
            } else
            {
                pageTimer = 7880;
                pageScroll = pageHeightTotal;
            }
            return;
        }

        // Each test fires exactly once, on the call where pageTimer crosses its mark.
        if(pageTimer < 0 && pageTimer + dt >= 0)
        {
            pageLines[0] = ListMenu.wrapText(Platform.getText(171), bigFont, viewWidth - 4);
            pageHeightTotal = pageLines[0].length * (bigFont.getHeight() + 2);
            pageIndex = 0;
        }
        if(pageTimer < 1000 && pageTimer + dt >= 1000)
        {
            // Accuracy bonus is score per shot, capped at 500: score 1200 after 4 shots gives 300,
            // and max(1, ...) avoids division by zero when no shot was fired.
            int amount = Math.min(500, score / Math.max(1, shotsFired) * 500 / 500);
            addScore(amount);
            String[] bonusArgs = { String.valueOf(amount) };
            pageLines[1] = ListMenu.wrapText(Platform.formatString(Platform.getText(169), bonusArgs), smallFont, viewWidth - 4);
            pageHeightTotal += pageLines[1].length * (smallFont.getHeight() + 2);
            pageIndex = 1;
        }
        if(pageTimer < 2000 && pageTimer + dt >= 2000)
        {
            GameObject player = findFirstLiveOfKind(1);
            // Health bonus scales with the first living player's health: 30 of 60 gives 250.
            int bonus = 500 * player.health / player.maxHealth;
            addScore(bonus);
            String[] bonusArgs = { String.valueOf(bonus) };
            pageLines[2] = ListMenu.wrapText(Platform.formatString(Platform.getText(168), bonusArgs), smallFont, viewWidth - 4);
            pageHeightTotal += pageLines[2].length * (smallFont.getHeight() + 2);
            pageIndex = 2;
        }
        if(pageTimer < 3000 && pageTimer + dt >= 3000)
        {
            int total = score;
            String[] totalArgs = { String.valueOf(total) };
            pageLines[3] = ListMenu.wrapText(Platform.formatString(Platform.getText(170), totalArgs), smallFont, viewWidth - 4);
            pageHeightTotal += pageLines[3].length * (smallFont.getHeight() + 2);
            pageIndex = 3;
        }
        if(pageTimer < 4000 && pageTimer + dt >= 4000)
        {
            // When rank is already 3 or more, page 4 is skipped by jumping the timer to 4880, so
            // the 5000 ms page follows 120 ms later.
            if(rank < 3)
            {
                String[] statusArgs = { WetCanvas.getStageName(levelId) };
                pageLines[4] = ListMenu.wrapText(Platform.formatString(Platform.getText(175), statusArgs), smallFont, viewWidth - 4);
                pageHeightTotal += pageLines[4].length * (smallFont.getHeight() + 2);
                pageIndex = 4;
            } else
            {
                pageIndex = 4;
                pageTimer = 4880;
            }
            // Rank rises by one per summary, up to 4, before the 5000 ms page tests it.
            if(rank < 4)
                rank++;
        }
        if(pageTimer < 5000 && pageTimer + dt >= 5000)
        {
            // The next stage is named only when rank has just become 2; at levelId 39 a different
            // text is used.
            if(levelId < 39 && rank == 2)
            {
                String[] unlockArgs = { WetCanvas.getStageName(levelId + 1) };
                pageLines[5] = ListMenu.wrapText(Platform.formatString(Platform.getText(176), unlockArgs), smallFont, viewWidth - 4);
                pageHeightTotal += pageLines[5].length * (smallFont.getHeight() + 2);
                pageIndex = 5;
            } else
            if(levelId == 39 && rank == 2)
            {
                String completeStr = Platform.getText(60);
                String[] completeArgs = { WetCanvas.getStageName(levelId + 1) };
                pageLines[5] = ListMenu.wrapText(Platform.formatString(completeStr, completeArgs), smallFont, viewWidth - 4);
                pageHeightTotal += pageLines[5].length * (smallFont.getHeight() + 2);
                pageIndex = 5;
            } else
            {
                // With no unlock message, jumping to 7000 brings state 3 about one second later.
                pageIndex = 5;
                pageTimer = 7000;
            }
        }
        // Tested before the timer advances, so state 3 is entered on the call after the timer
        // passes 8000.
        if(pageTimer > 8000)
            setState(3);
        pageTimer += dt;
        // The box grows by dt / 20 pixels per call, one pixel per 20 ms step or 25 per 500 ms skip
        // step, and never past pageHeightTotal.
        if(pageHeightTotal > pageScroll)
            pageScroll += Math.min(pageHeightTotal - pageScroll, dt / 20);
    }

    /**
     * Milliseconds of simulation time since the last setState; state 13 can make it jump by
     * lowering viewBase.
     */
    public final int getViewElapsed() {
        return viewClock - viewBase;
    }

    /**
     * Advances animations and real-time counters once per call, then runs the state machine in 20
     * ms steps until viewClock catches up with clockNow, and returns the resulting state.
     */
    public final int update(int dt)
    {

        // The displayed score catches up by about a third of dt per call, but by at least 1 and
        // never below zero: dt 90 removes 30, and a remainder of 2 with dt 1 still drops by 1.
        if(scoreDebt > 0)
            scoreDebt -= Math.max(1, Math.min(scoreDebt, dt / 3));

        if(flashTimer > 0)
            flashTimer -= dt;

        // Update all sprites
        for(int i = 0; i < objects.size(); i++)
        {
            GameObject obj = (GameObject)objects.elementAt(i);
            if(obj != null)
                obj.updateSprites(dt);
        }

        // These shared animations run on real time, independent of the simulation steps.
        assets.getAnimation(327758).advance(dt);
        assets.getAnimation(327788).advance(dt);
        assets.getAnimation(327791).advance(dt);

        camera.clock += dt;
        clockNow += dt;

        // Caps the backlog at 120 ms, so at most six 20 ms steps run per call after a stall, and
        // lets viewClock run no more than 20 ms ahead.
        if(viewClock < clockNow - 120)
            viewClock = clockNow - 120;
        if(viewClock > clockNow + 20)
            viewClock = clockNow + 20;

        if(tutorialActive)
        {
            // The tutorial timer pauses during level start, the intro, the opponent reveal and
            // free look.
            if(state != 16 && state != 0 && state != 100 && state != 17)
            {
                tutorialTimer += dt;
                // Steps 0 and 1 wait both for 3 s and for the requested keys; each advance clears
                // messageLines so the next text is wrapped below.
                if(tutorialStep == 0 || tutorialStep == 1)
                {
                    if(tutorialTimer > 3000 && tutorialAdvance)
                    {
                        tutorialStep++;
                        tutorialTimer = 0;
                        tutorialAdvance = false;
                        messageLines = null;
                    }
                } else
                if(state == 5 || state == 4 || state == 3 || state == 6 || state == 7 || tutorialTimer > 6000)
                    tutorialActive = false;
                if(messageLines == null && tutorialActive)
                {
                    // Step numbers 0 to 11 index this text id table; one table is kept per call so
                    // tutorialStep must stay within it.
                    final int nameIds[] = { 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140 };
                    messageLines = ListMenu.wrapText(Platform.getText(nameIds[tutorialStep]), bigFont, viewWidth - 4);
                }
            }
        }

        // Message timer
        if(messageTimer > 0) {
            messageTimer -= dt;
        }

        // Each pass is one 20 ms simulation step.
        while(viewClock < clockNow)
        {
            frameCounter++;
            switch(state)
            {
            // Level start
            case 0:
                {
                    // Scrolling by maxScrollX pushes the camera to the right edge of the map,
                    // since scrollCamera clamps it there.
                    scrollCamera(maxScrollX, 0);
                    for(int i = 0; i < objects.size(); i++)
                    {
                        GameObject obj = (GameObject)objects.elementAt(i);
                        // Objects flagged 0x200000 attach to a 0x40 object standing within one
                        // column and up to three rows below them, becoming its partner and taking
                        // it as owner.
                        if(obj == null || (obj.flags & 0x200000) == 0)
                            continue;
                        int px = obj.x >> 16;
                        int py = obj.y >> 16;
                        for(int c = 0; c < objects.size(); c++)
                        {
                            GameObject targ = (GameObject)objects.elementAt(c);
                            if(targ == null || (targ.flags & 0x40) == 0)
                                continue;
                            int tx = targ.x >> 16;
                            int ty = targ.y >> 16;
                            if(Math.abs(px - tx) <= 1 && Math.abs(py - ty) <= 3 && py > ty)
                            {
                                targ.partner = obj;
                                obj.owner = targ;
                            }
                        }
                        // Unattached ones lose flags 0x200000 and 0x100.
                        if(obj.owner == null)
                        {
                            obj.flags &= 0xffdfffff;
                            obj.flags &= 0xfffffeff;
                        }
                    }
                    for(int i = 0; i < objects.size(); i++)
                    {
                        GameObject obj = (GameObject)objects.elementAt(i);
                        // Each waypoint (flag 0x800000) becomes the path of every 0x40 object
                        // within one column and three rows of it.
                        if(obj != null && (obj.flags & 0x800000) != 0)
                        {
                            int px = obj.x >> 16;
                            int py = obj.y >> 16;
                            for(int c = 0; c < objects.size(); c++)
                            {
                                GameObject targ = (GameObject)objects.elementAt(c);
                                if(targ == null || (targ.flags & 0x40) == 0)
                                    continue;
                                int tx = targ.x >> 16;
                                int ty = targ.y >> 16;
                                if(Math.abs(px - tx) <= 1 && Math.abs(py - ty) <= 3)
                                    targ.path = obj;
                            }

                        }
                    }

                    // Objects marked 0x1000000 by their presence byte are woken with the first
                    // living player as target and queued for a turn.
                    if(gameMode != 2)
                    {
                        GameObject player = findFirstLiveOfKind(1);
                        if(player != null)
                        {
                            for(int i = 0; i < objects.size(); i++)
                            {
                                GameObject targ = (GameObject)objects.elementAt(i);
                                if(targ != null && (targ.flags & 0x4000) != 0 && (targ.flags & 0x1000000) != 0)
                                {
                                    targ.setState(0, true);
                                    targ.target = player;
                                    targ.turnPending = true;
                                    targ.setState(1, false);
                                }
                            }
                        }
                    }
                    pendingCharge = 0;
                    chargeAccum = 0;
                    keyState = 0;
                    // One tick lets the objects settle before the first frame is shown.
                    tickObjects(20);
                    if(getIntroTextId() != -1 && playerSide <= 0)
                    {
                        // Setting viewClock to clockNow ends this call's step loop after the
                        // current step, dropping any remaining backlog before the intro pause.
                        viewClock = clockNow;
                        showStatus = false;
                        setState(100);
                    } else
                    {
                        updateNeeded = true;
                        renderNeeded = true;
                        setState(16);
                    }
                    break;
                }

            case 2:
                // Runs objects and keeps the camera on focusObject with no other transition.
                tickObjects(20);
                centerOnObject(focusObject);
                break;

            case 3:
            case 4:
                tickObjects(20);
                centerOnObject(focusObject);
                // Key 5 adds 2000 ms to viewClock, which raises getViewElapsed and ends this
                // call's step loop.
                if((keyState & 0x100) != 0) {
                    viewClock += 2000;
                    keyState = 0;
                }
                break;

            case 5:
                {
                    tickObjects(20);
                    // Waits 3 s or for key 5, then awards the health bonus (500 times health over
                    // maxHealth) as a banner and moves to state 6.
                    if(getViewElapsed() <= 3000 && (keyState & 256) == 0)
                        break;
                    GameObject player = findFirstLiveOfKind(1);
                    int bonus = 500 * player.health / player.maxHealth;
                    addScore(bonus);
                    messageLines = ListMenu.wrapText(Platform.formatString(Platform.getText(168), new String[] { String.valueOf(bonus) }), bigFont, viewWidth - 4);
                    setState(6);
                    break;
                }

            case 6:
                tickObjects(20);
                // After another 3 s, or key 5, moves to state 3.
                if(getViewElapsed() <= 3000 && (keyState & 256) == 0)
                    break;
                setState(3);
                break;

            case 7:
                tickObjects(20);
                // Summary pages run in step with the objects, 20 ms at a time.
                updateStagePages(20);
                break;

            // Turn loop
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // The end test runs first in every turn-loop step and may change state, which is
                // why the inner switch reads state again; 3, 4 and 7 fall to its default.
                checkStageEnd(false);
                switch(state) {
                    case 10:
                        setState(11);
                        break;

                    case 11:
                        tickObjects(20);
                        // A new round: every living 0x40 object becomes due for a turn.
                        for(int i = 0; i < objects.size(); i++)
                        {
                            GameObject obj = (GameObject)objects.elementAt(i);
                            if(obj != null && (obj.flags & 0x40) != 0 && obj.health > 0)
                                obj.turnPending = true;
                        }

                        // Outside gameMode 2 the first living player moves first in each round.
                        if(gameMode != 2)
                            pendingObject = findFirstLiveOfKind(1);
                        else
                            pendingObject = null;
                        setState(12);
                        break;

                    case 12:
                        {
                            boolean advance = false;
                            hasActiveTarget(true);
                            for(int i = 0; i < objects.size(); i++)
                            {
                                GameObject obj = (GameObject)objects.elementAt(i);
                                // The pending object is tried first, and i = -1 makes the loop
                                // restart from index 0 if that object turns out not to be
                                // eligible.
                                if(pendingObject != null)
                                {
                                    obj = pendingObject;
                                    obj.turnPending = true;
                                    if(obj.type == 7)
                                        obj.setState(12, false);
                                    pendingObject = null;
                                    i = -1;
                                }
                                // An object must be flagged 0x40 and due; a 0x4000 object also
                                // needs to be awake, have a target, and that target must not be in
                                // state 5.
                                if(obj == null || (obj.flags & 0x40) == 0 || !obj.turnPending || (obj.flags & 0x4000) != 0 && (obj.state == 0 || obj.target == null || obj.target.state == 5))
                                    continue;
                                selected = obj;
                                focusObject = obj;
                                obj.turnPending = false;
                                // Starts the object's move budget afresh for this turn.
                                obj.resetMoves();
                                pendingObject = null;
                                if(obj.type == 1)
                                {
                                    playerIndex = obj.playerIndex;
                                    // A jump weapon left selected from a previous turn falls back
                                    // to 101.
                                    if(weaponMode[playerIndex] == 107)
                                        weaponMode[playerIndex] = 101;
                                    keyState = 0;
                                }
                                advance = true;
                                break;
                            }

                            // With no eligible object, state 11 begins a new round.
                            if(advance)
                                setState(13);
                            else
                                setState(11);
                            break;
                        }

                    case 13:
                        // Key 1 opens free look; state 17 returns here on key 1 or key 5.
                        if((keyState & 0x10) != 0)
                        {
                            setState(17);
                            keyState = 0;
                            break;
                        }
                        tickObjects(20);
                        centerOnObject(focusObject);
                        if(selected.type == 1)
                        {
                            GameObject p = selected;
                            boolean ok = false;
                            if(p != null)
                            {
                                if(p.health <= 0)
                                {
                                    keyState = 0;
                                } else
                                {
                                    // The first tutorial steps filter input: key 5 is always
                                    // dropped, step 0 also drops the aim keys and advances on a
                                    // walk key, and step 1 advances on an aim key.
                                    if(tutorialActive && tutorialStep <= 1)
                                    {
                                        keyState &= 0xfffffeff;
                                        if(tutorialStep == 0)
                                        {
                                            keyState &= 0xfffffff7;
                                            keyState &= 0xfffffffb;
                                            if((keyState & 3) != 0)
                                                tutorialAdvance = true;
                                        } else
                                        if((keyState & 0xc) != 0)
                                            tutorialAdvance = true;
                                    }
                                    if(keyState != 0 && focusObject != p)
                                        focusObject = p;
                                    // In state 2 the shot leaves only once the facing sprite is
                                    // missing or has finished, then the charge resets and the turn
                                    // is marked done.
                                    if(p.state == 2)
                                    {
                                        if(p.sprites[p.facing] == null || p.sprites[p.facing].isFinished())
                                        {
                                            p.fire(pendingCharge, angle[playerIndex]);
                                            powerLevel[playerIndex] = chargeAccum;
                                            if(powerLevel[playerIndex] >= 1024)
                                                powerLevel[playerIndex] = 1023;
                                            chargeAccum = 0;
                                            pendingCharge = 0;
                                            p.setState(0, false);
                                            ok = true;
                                        }
                                    } else
                                    {
                                        // Key 2 moves the angle toward 256 and key 8 toward 768,
                                        // each on the half-circle matching facing: with facing 1,
                                        // key 2 turns 1020 into 1024, wrapped to 0, and stops at
                                        // 256; with facing 0, the angle moves between 256 and 768.
                                        if((keyState & 4) != 0)
                                        {
                                            if(p.facing == 1 && (angle[playerIndex] < 256 || angle[playerIndex] >= 768))
                                                angle[playerIndex] += 4;
                                            if(p.facing == 0 && angle[playerIndex] > 256)
                                                angle[playerIndex] -= 4;
                                            angle[playerIndex] = (angle[playerIndex] + 1024) % 1024;
                                        } else
                                        if((keyState & 8) != 0)
                                        {
                                            if(p.facing == 1 && (angle[playerIndex] > 768 || angle[playerIndex] <= 256))
                                                angle[playerIndex] -= 4;
                                            if(p.facing == 0 && angle[playerIndex] < 768)
                                                angle[playerIndex] += 4;
                                            angle[playerIndex] = (angle[playerIndex] + 1024) % 1024;
                                        }
                                        // Walking is allowed while fewer than 5000 moves are used
                                        // or while jumping; after that the keys only turn the
                                        // player around and movesUsed stays at 5000.
                                        if(p.getMovesUsed() < 5000 || p.state == 3)
                                        {
                                            if((keyState & 1) != 0)
                                                p.moveLeft();
                                            if((keyState & 2) != 0)
                                                p.moveRight();
                                        } else
                                        {
                                            if((keyState & 1) != 0 && p.facing != 0)
                                            {
                                                p.facing = 0;
                                                p.adjustAim(0);
                                            }
                                            if((keyState & 2) != 0 && p.facing != 1)
                                            {
                                                p.facing = 1;
                                                p.adjustAim(1);
                                            }
                                            p.movesUsed = 5000;
                                        }
                                        // No direction key held stops the walk animation at once.
                                        if((keyState & 3) == 0)
                                            p.stopWalking();
                                        // Key 5 ends a jump in progress, is ignored outside states
                                        // 0 and 1, or else triggers the selected weapon.
                                        if((keyState & 0x100) != 0)
                                            if(p.state == 3)
                                            {
                                                p.jumpTime = 5000;
                                                keyState = 0;
                                            } else
                                            if(p.state != 0 && p.state != 1)
                                                keyState = 0;
                                            else
                                            if(weaponMode[playerIndex] == 107)
                                            {
                                                // The jump weapon starts a jump and spends ammo
                                                // through tickAmmo.
                                                p.jumpTime = 0;
                                                p.setState(3, false);
                                                keyState = 0;
                                                tickAmmo();

                                            } else
                                            if(weaponMode[playerIndex] == 108)
                                            {
                                                // Only one placed object per player: the previous
                                                // partner is destroyed before a type-42 object
                                                // appears at the player's feet.
                                                if(p.partner != null)
                                                    p.partner.destroy();
                                                GameObject spawn = new GameObject(this, 42, p.getX(), p.getY() + p.hitBottom);
                                                p.partner = spawn;
                                                spawn.owner = p;
                                                objects.addElement(spawn);
                                                keyState = 0;
                                                tickAmmo();

                                                weaponMode[playerIndex] = 101;
                                            } else
                                            {
                                                // Holding key 5 ends walking for the turn and adds
                                                // 10 to the charge per step: chargeAccum 512 gives
                                                // 2000 + 11000 = 13000.
                                                p.movesUsed = 5000;
                                                chargeAccum += 10;
                                                pendingCharge = 2000 + ((chargeAccum * 22000) >> 10);
                                            }
                                        // The shot starts when key 5 is released with some charge,
                                        // or once the charge passes 1024 after about 103 held
                                        // steps.
                                        if((keyState & 0x100) == 0 && chargeAccum > 0 || chargeAccum > 1024)
                                            p.setState(2, false);
                                    }
                                }
                            }
                            if(ok)
                            {
                                // A completed shot moves to state 14 and stamps the turn for the
                                // camera trail.
                                setState(14);
                                turnCount++;
                                lastTurnStamp[playerIndex] = turnCount;
                            }
                            if(p.getMovesUsed() >= 5000)
                                p.stopWalking();
                            // After a jump the turn passes on only when something is still hunting
                            // or in gameMode 2; otherwise the player keeps acting.
                            if(p.state == 3 && p.jumpTime > 5000)
                            {
                                p.endJump();
                                if(hasActiveTarget(false) || gameMode == 2)
                                    setState(12);
                            }
                            // An object state of 7 ends the turn.
                            if(p.state == 7)
                                setState(12);
                            break;
                        }
                        // During computer turns key 5 snaps the camera with 25 follow steps and
                        // adds 500 ms to getViewElapsed, so the 400 ms waits below end sooner.
                        if((keyState & 0x100) != 0)
                        {
                            for(int i = 0; i < 25; i++)
                                centerOnObject(focusObject);

                            viewBase -= 500;
                        }
                        // Each computer-controlled action starts once the object is idle or 400 ms
                        // have passed, and moves to state 14 when its method returns true.
                        if(selected.path != null)
                        {
                            centerOnObject(focusObject);
                            if((selected.state == 0 || getViewElapsed() >= 400) && selected.shootAtTarget())
                                setState(14);
                        } else
                        if(selected.type != 2 && selected.type != 3 && selected.type != 7)
                        {
                            if(selected.type == 4)
                            {
                                // Types 4, 5 and 6 chase with their own pairs of limits; 1500 and
                                // 2000 match the meter scales drawn in paint for those types.
                                if((selected.state == 0 || getViewElapsed() >= 400) && selected.chaseTarget(3000, 1500, true))
                                    setState(14);
                            } else
                            if(selected.type == 5)
                            {
                                if((selected.state == 0 || getViewElapsed() >= 400) && selected.chaseTarget(2500, 1500, true))
                                    setState(14);
                            } else
                            if(selected.type == 6)
                            {
                                if((selected.state == 0 || getViewElapsed() >= 400) && selected.chaseTarget(4000, 2000, false))
                                    setState(14);
                            }
                        } else
                        {
                            centerOnObject(focusObject);
                            if((selected.state == 0 || getViewElapsed() >= 400) && selected.attackTarget())
                                setState(14);
                        }
                        break;

                    case 14:
                        {
                            tickObjects(20);
                            // The turn waits while any object is in state 5 or 6 or has type 100
                            // to 108, 200 or 201; once none remain, state 12 chooses the next
                            // actor.
                            boolean alive = false;
                            for(int i = 0; i < objects.size(); i++)
                            {
                                GameObject obj = (GameObject)objects.elementAt(i);
                                if(obj != null && (obj.state == 5 || obj.state == 6 || obj.getType() >= 100 && obj.getType() < 109 || obj.getType() == 200 || obj.getType() == 201))
                                {
                                    alive = true;
                                    break;
                                }
                            }

                            if(!alive)
                                setState(12);
                            else
                                centerOnObject(focusObject);
                            break;
                        }

                    case 15:
                        tickObjects(20);
                        break;

                    default:
                        break;
                }
                break;

            // Opponent reveal
            case 16:
                tickObjects(20);
                // Reveal lasts 4 s, skipped in gameMode 2: first it shows the first object with
                // non-zero ammo, then the first type-1 object.
                if(gameMode == 2 || getViewElapsed() >= 4000)
                {
                    setState(10);
                } else
                if(getViewElapsed() < 2000)
                {
                    // Acting on every fourth step makes the camera move every 80 ms.
                    if((frameCounter & 3) == 0)
                    {
                        for(int i = 0; i < objects.size(); i++)
                        {
                            GameObject obj = (GameObject)objects.elementAt(i);
                            if(obj != null && obj.ammo != 0)
                            {
                                centerOnObject(obj);
                                break;
                            }
                        }

                    }
                } else
                if(getViewElapsed() < 4000)
                    if((frameCounter & 3) == 0)
                    {
                        for(int i = 0; i < objects.size(); i++)
                        {
                            GameObject obj = (GameObject)objects.elementAt(i);
                            if(obj != null && obj.type == 1)
                            {
                                focusObject = obj;
                                centerOnObject(obj);
                                break;
                            }
                        }

                    }
                break;

            // Free camera look
            case 17:
                // Free look exits on key 1 or key 5; until then the keys scroll the camera in
                // centerOnObject.
                if((keyState & 0x10) != 0 || (keyState & 0x100) != 0)
                {
                    setState(13);
                } else
                {
                    tickObjects(20);
                    centerOnObject(focusObject);
                }
                break;

            case 100:
                // The intro pause lasts one step; the status HUD hidden in state 0 comes back
                // here.
                setState(16);
                showStatus = true;
                break;

            default:
                // Any other state, such as 1, runs the objects and follows focusObject.
                tickObjects(20);
                centerOnObject(focusObject);
                break;
            }
            viewClock += 20;
        }
        return state;
    }

    /**
     * Eases the camera toward an object. The object may sit freely between 2/5 and 3/5 of the
     * view; outside that zone the camera moves a fraction of the overshoot per step.
     */
    private void centerOnObject(GameObject s)
    {
        int pivotX = viewWidth * 2 / 5;
        int pivotY = viewHeight * 2 / 5;
        int zoneX = viewWidth * 2 / 5;
        int zoneY = viewHeight * 2 / 5;
        // In free look the keys scroll 4 pixels per step instead; key 2 raises cameraY, which
        // shows higher rows.
        if(state == 17)
        {
            if((keyState & 1) != 0)
                scrollCamera(-4, 0);
            if((keyState & 2) != 0)
                scrollCamera(4, 0);
            if((keyState & 4) != 0)
                scrollCamera(0, 4);
            if((keyState & 8) != 0)
                scrollCamera(0, -4);
            return;
        }
        if(s == null || s.state == 7)
        {
            s = selected;
            focusObject = selected;
        }
        if(s != null)
        {
            int dragForce;
            // The pull is 255/2048 of the overshoot, about an eighth, but half that during the
            // player's own turn so walking feels steadier.
            if(state != 13 || s.type != 1)
                dragForce = 255;
            else
                dragForce = 128;

            int rel = toScreenX(s.getX());
            int relY = toScreenY(s.getY() + s.hitBottom / 2);
            // Outside the reveal the aim point leads the object by 2/3 of pivotX in the direction
            // it faces.
            if(state != 16)
            {
                if(s.facing == 0)
                    rel -= (pivotX * 2) / 3;

                if(s.facing == 1)
                    rel += (pivotX * 2) / 3;
            }
            // With viewWidth 240, pivotX is 96; an object at x 40 scrolls by (40 - 96) * 255 >> 11
            // = -7 pixels.
            if(rel < pivotX)
                scrollCamera(((rel - zoneX) * dragForce) >> 11, 0);

            if(rel > viewWidth - pivotX)
                scrollCamera(((rel - (viewWidth - zoneX)) * dragForce) >> 11, 0);

            // y grows upward on the map but downward on screen, so an object near the top raises
            // cameraY and one near the bottom lowers it.
            if(relY < pivotY)
                scrollCamera(0, ((zoneY - relY) * dragForce) >> 11);

            if(relY > viewHeight - pivotY)
                scrollCamera(0, ((viewHeight - zoneY - relY) * dragForce) >> 11);
        }
    }

    /**
     * Draws in back-to-front order: sky colour, four parallax layers, visible tiles, objects, the
     * camera trail, then the HUD.
     */
    public final void paint(Graphics g)
    {

        // Stores the size used for this frame in the static fields that the clip and fill calls
        // below read.
        lastWidth = viewWidth;
        lastHeight = viewHeight;

        if(state == 0)
            return;

        setClipArea(g, lastWidth, lastHeight);

        // Nothing more is drawn before loading or after releaseResources.
        if(tileMap == null || assets == null)
            return;

        g.setColor(10485745);
        g.fillRect(0, 0, lastWidth, lastHeight);

        // Draw parallax background layers
        Animation swatch;

        // Each layer scrolls at a fixed share of the camera speed (70, 110, 160 and 220 out of
        // 256) and repeats across the width of its frame; cameraX 100 moves layer 0 by 27 pixels,
        // so a 64-pixel frame starts at -27.
        if((swatch = assets.getAnimation(decorLayers[0])) != null)
        {
            int scrollX = cameraX * 70 >> 8;
            int scrollY = cameraY * 70 >> 8;
            for(int tileX = -(scrollX % swatch.currentFrame[2]); tileX < lastWidth + swatch.currentFrame[2]; tileX += swatch.currentFrame[2])
                swatch.draw(g, tileX, viewHeight + scrollY);
        }
        if((swatch = assets.getAnimation(decorLayers[1])) != null)
        {
            int scrollX = cameraX * 110 >> 8;
            int scrollY = cameraY * 110 >> 8;
            for(int tileX = -(scrollX % swatch.currentFrame[2]); tileX < lastWidth + swatch.currentFrame[2]; tileX += swatch.currentFrame[2])
                swatch.draw(g, tileX, viewHeight + scrollY);
        }
        if((swatch = assets.getAnimation(decorLayers[2])) != null)
        {
            int scrollX = cameraX * 160 >> 8;
            int scrollY = cameraY * 160 >> 8;
            for(int tileX = -(scrollX % swatch.currentFrame[2]); tileX < lastWidth + swatch.currentFrame[2]; tileX += swatch.currentFrame[2])
                swatch.draw(g, tileX, viewHeight + scrollY);
        }
        if((swatch = assets.getAnimation(decorLayers[3])) != null)
        {
            int scrollX = cameraX * 220 >> 8;
            int scrollY = cameraY * 220 >> 8;
            for(int tileX = -(scrollX % swatch.currentFrame[2]); tileX < lastWidth + swatch.currentFrame[2]; tileX += swatch.currentFrame[2])
                swatch.draw(g, tileX, viewHeight + scrollY);
        }
        // Draw terrain tiles
        for(int my = cameraY / tileHeight; my < Math.min(tileMap.length, 1 + (cameraY + viewHeight) / tileHeight); my++)
            for(int mx = cameraX / tileWidth; mx < Math.min(tileMap[0].length, 1 + (cameraX + viewWidth) / tileWidth); mx++)
                if(tileTypes[tileMap[my][mx]][0] != -1)
                {
                    // Only rows and columns overlapping the view are visited; row 0 is at the
                    // bottom, so with cameraY 0 it is drawn at viewHeight - tileHeight, and tiles
                    // whose animation id is -1 are skipped.
                    int lx = mx * tileWidth;
                    int ly = my * tileHeight;
                    int screenY = (viewHeight - tileHeight) - (ly - cameraY);
                    swatch = assets.getAnimation(tileTypes[tileMap[my][mx]][0]);
                    int frameWidth = swatch == null ? 0 : swatch.currentFrame[2];
                    // Culls using the frame's anchor offset (entries 0 and 1) and its size
                    // (entries 2 and 3), relative to the tile centre.
                    if(swatch != null && (lx - cameraX) + (tileWidth / 2) - swatch.currentFrame[0] <= viewWidth && (lx - cameraX) + (tileWidth / 2) - swatch.currentFrame[0] + frameWidth >= 0 && screenY + (tileHeight / 2) - swatch.currentFrame[1] + swatch.currentFrame[3] >= 0 && screenY + (tileHeight / 2) - swatch.currentFrame[1] <= viewHeight)
                    {
                        // Tiles with flag 0x80, which is tile 36 in the shown sets, choose an edge
                        // frame from their solid neighbours: frames 1, 2, 5 and 7 for corners, and
                        // when no corner applies, 6 or 1 for above or below and 4 or 3 for right
                        // or left.
                        if((tileTypes[tileMap[my][mx]][1] & 0x80) != 0)
                        {
                            boolean drawn = false;
                            if(mx > 0 && my < tileMap.length - 1 && ((tileTypes[tileMap[my + 1][mx]][1] & 1) != 0 || (tileTypes[tileMap[my + 1][mx]][1] & 0x10) != 0 || (tileTypes[tileMap[my + 1][mx]][1] & 8) != 0) && ((tileTypes[tileMap[my][mx - 1]][1] & 1) != 0 || (tileTypes[tileMap[my][mx - 1]][1] & 0x10) != 0 || (tileTypes[tileMap[my][mx - 1]][1] & 4) != 0))
                            {
                                swatch.setFrame(1);
                                swatch.draw(g, lx - cameraX + (tileWidth / 2), screenY + (tileHeight / 2));
                                drawn = true;
                            }
                            if(mx < tileMap[my].length - 1 && my < tileMap.length - 1 && ((tileTypes[tileMap[my + 1][mx]][1] & 1) != 0 || (tileTypes[tileMap[my + 1][mx]][1] & 0x10) != 0 || (tileTypes[tileMap[my + 1][mx]][1] & 8) != 0) && ((tileTypes[tileMap[my][mx + 1]][1] & 1) != 0 || (tileTypes[tileMap[my][mx + 1]][1] & 8) != 0 || (tileTypes[tileMap[my][mx + 1]][1] & 2) != 0))
                            {
                                swatch.setFrame(2);
                                swatch.draw(g, lx - cameraX + (tileWidth / 2), screenY + (tileHeight / 2));
                                drawn = true;
                            }
                            if(mx > 0 && my > 0 && ((tileTypes[tileMap[my - 1][mx]][1] & 1) != 0 || (tileTypes[tileMap[my - 1][mx]][1] & 4) != 0 || (tileTypes[tileMap[my - 1][mx]][1] & 2) != 0) && ((tileTypes[tileMap[my][mx - 1]][1] & 1) != 0 || (tileTypes[tileMap[my][mx - 1]][1] & 0x10) != 0 || (tileTypes[tileMap[my][mx - 1]][1] & 4) != 0))
                            {
                                swatch.setFrame(5);
                                swatch.draw(g, lx - cameraX + (tileWidth / 2), screenY + (tileHeight / 2));
                                drawn = true;
                            }
                            if(mx < tileMap[my].length - 1 && my > 0 && ((tileTypes[tileMap[my - 1][mx]][1] & 1) != 0 || (tileTypes[tileMap[my - 1][mx]][1] & 4) != 0 || (tileTypes[tileMap[my - 1][mx]][1] & 2) != 0) && ((tileTypes[tileMap[my][mx + 1]][1] & 1) != 0 || (tileTypes[tileMap[my][mx + 1]][1] & 8) != 0 || (tileTypes[tileMap[my][mx + 1]][1] & 2) != 0))
                            {
                                swatch.setFrame(7);
                                swatch.draw(g, lx - cameraX + (tileWidth / 2), screenY + (tileHeight / 2));
                                drawn = true;
                            }
                            if(my > 0 && !drawn && ((tileTypes[tileMap[my - 1][mx]][1] & 1) != 0 || (tileTypes[tileMap[my - 1][mx]][1] & 4) != 0 || (tileTypes[tileMap[my - 1][mx]][1] & 2) != 0))
                            {
                                swatch.setFrame(6);
                                swatch.draw(g, lx - cameraX + (tileWidth / 2), screenY + (tileHeight / 2));
                            }
                            if(my < tileMap.length - 1 && !drawn && ((tileTypes[tileMap[my + 1][mx]][1] & 1) != 0 || (tileTypes[tileMap[my + 1][mx]][1] & 0x10) != 0 || (tileTypes[tileMap[my + 1][mx]][1] & 8) != 0))
                            {
                                swatch.setFrame(1);
                                swatch.draw(g, lx - cameraX + (tileWidth / 2), screenY + (tileHeight / 2));
                            }
                            // The left-edge frame is drawn only when the right-edge test fails,
                            // because of this else.
                            if(mx < tileMap[my].length - 1 && !drawn && ((tileTypes[tileMap[my][mx + 1]][1] & 1) != 0 || (tileTypes[tileMap[my][mx + 1]][1] & 8) != 0 || (tileTypes[tileMap[my][mx + 1]][1] & 2) != 0))
                            {
                                swatch.setFrame(4);
                                swatch.draw(g, lx - cameraX + (tileWidth / 2), screenY + (tileHeight / 2));
                            } else
                            if(mx > 0 && !drawn && ((tileTypes[tileMap[my][mx - 1]][1] & 1) != 0 || (tileTypes[tileMap[my][mx - 1]][1] & 0x10) != 0 || (tileTypes[tileMap[my][mx - 1]][1] & 4) != 0))
                            {
                                swatch.setFrame(3);
                                swatch.draw(g, lx - cameraX + (tileWidth / 2), screenY + (tileHeight / 2));
                            }
                        } else
                        if(tileMap[my][mx] != 0)
                            swatch.draw(g, lx - cameraX + (tileWidth / 2), screenY + (tileHeight / 2));
                    }
                }

        // Resets the clip to the whole screen and then narrows it to the view again before objects
        // are drawn.
        g.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        setClipArea(g, lastWidth, lastHeight);
        for(int i = 0; i < objects.size(); i++)
        {
            GameObject obj = (GameObject)objects.elementAt(i);
            if(obj != null)
                obj.render(g, selected == obj, selected == null || selected.type == 1);
        }

        if(camera != null)
        {
            int stamp = lastTurnStamp[playerIndex];
            CameraView cam = camera;
            for(int i = 0; i < cam.trail.length; i++) {
                if(stamp != cam.trail[i][2])
                    continue;
                // Each matching trail entry shows one frame per 256 ms and then holds its last
                // frame: 700 ms gives frame 2.
                int elapsed = cam.clock - cam.trail[i][4];
                Animation anim;
                if((anim = cam.level.assets.getAnimation(cam.trail[i][3])) != null)
                {
                    int frame;
                    if((frame = elapsed >> 8) >= anim.currentFrame[4])
                        frame = anim.currentFrame[4] - 1;
                    anim.setFrame(frame);
                    anim.draw(g, cam.level.toScreenX(cam.trail[i][0]), cam.level.toScreenY(cam.trail[i][1]));
                }
            }
        }

        if(showStatus)
        {
            g.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
            
            // In free look only the marker at the top centre is drawn.
            if(state == 17)
            {
                swatch = assets.getAnimation(327786);
                swatch.draw(g, viewWidth / 2, 0);
                return;
            }
            if(gameMode != 2)
            {
                swatch = assets.getAnimation(196610);
                swatch.setFrame(rank);
                swatch.draw(g, 2 + swatch.currentFrame[2] / 2, 2 + swatch.currentFrame[3] / 2);
                // Shows score minus scoreDebt, so recent points count up.
                bigFont.drawText(g, String.valueOf(Math.max(0, score - scoreDebt)), viewWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
            }
            
            // Between turns, or with nothing selected, only the banner is drawn.
            if(state == 14 || state == 12 || state == 11 || selected == null)
            {
                drawMessage(g);
                return;
            }
            if(gameMode == 2 && selected != null && selected.type == 1)
                bigFont.drawText(g, playerLabels[playerIndex], 2, 2, Graphics.TOP | Graphics.LEFT);
            
            // Aim indicator
            GameObject p;
            // Aim dots for a standing or firing player, spaced at 2/4, 3/4, 4/4 and 6/4 of the aim
            // vector; larger angle values give a slightly longer vector through d.
            if((p = selected) != null && p.type == 1 && state == 13 && (p.state == 2 || p.state == 1 || p.state == 0))
            {
                int px = toScreenX(p.getX());
                int py = toScreenY(p.getY() + p.hitBottom / 2);
                int d = angle[playerIndex] + 10000;
                int lx = ((d * GraphicsMath.cosine(angle[playerIndex])) >> 10) * tileWidth * 15 >> 16;
                int ly = ((d * GraphicsMath.sine(angle[playerIndex])) >> 10) * tileWidth * 15 >> 16;
                
                Animation dot = assets.getAnimation(327755);
                dot.setFrame(1);
                dot.draw(g, px + (lx * 2) / 4, py - (ly * 2) / 4);
                dot.draw(g, px + (lx * 3) / 4, py - (ly * 3) / 4);
                dot.draw(g, px + (lx * 4) / 4, py - (ly * 4) / 4);
                dot.setFrame(0);
                dot.draw(g, px + (lx * 6) / 4, py - (ly * 6) / 4);
            }
            
            if(state != 7 && state != 3 && state != 4 && state != 5 && state != 6)
            {
                int meterFill = 0;
                String label = null;
                // The upper meter shows jump progress against 5000, or moves used against that
                // type's limit, scaled to 1024: 2500 of 5000 moves gives 512.
                if(selected != null && selected.state == 3)
                    meterFill = (selected.jumpTime << 10) / 5000;
                else
                if(selected != null)
                {
                    if(selected.type == 1)
                    {
                        meterFill = (selected.getMovesUsed() << 10) / 5000;
                        // With no charge and moves used up, the alert text blinks, visible 200 ms
                        // out of every 400 ms of the object's age.
                        if(pendingCharge <= 0 && selected.getMovesUsed() >= 5000 && (selected.getAge() % 400) < 200)
                            label = alertText;
                    } else
                    if(selected.type == 4)
                        meterFill = (selected.getMovesUsed() << 10) / 1500;
                    else
                    if(selected.type == 5)
                        meterFill = (selected.getMovesUsed() << 10) / 1500;
                    else
                    if(selected.type == 6)
                        meterFill = (selected.getMovesUsed() << 10) / 2000;
                    else
                    if(selected.type == 7)
                    {
                        if(selected.state == 10 || selected.state == 12)
                            meterFill = 512;
                        else
                        if(selected.state == 11)
                            meterFill = 1024;
                    } else
                    if(selected.state != 1)
                        meterFill = 1024;
                }
                // The meter is passed 1024 - meterFill, so it empties as moves are spent.
                GraphicsMath.drawProgressItem(g, assets.getAnimation(327773), assets.getAnimation(327785), null, 0, viewHeight, 1024 - meterFill, 0, selected.type - 1, label, bigFont);

                // The player's power meter shows the charge being built and the last shot's power.
                if(selected.type == 1)
                    GraphicsMath.drawProgressItem(g, assets.getAnimation(327766), assets.getAnimation(327772), assets.getAnimation(327770), 0, viewHeight, chargeAccum, powerLevel[playerIndex], 0, null, null);

                if(selected.type == 1 && WetCanvas.debugOutput)
                {
                    Animation weaponIcon;
                    (weaponIcon = assets.getAnimation(327717)).setFrame(weaponMode[playerIndex] - 100);
                    // Finds the icon slot inside the meter frame's data: after one leading short,
                    // entries are a tag followed by four shorts, so the scan steps 5 at a time to
                    // the entry tagged 1 and then reads its x, y, width and height.
                    Animation meter = assets.getAnimation(327766);
                    short[] meterFrame = meter.currentFrame;
                    int meterOffset = meter.frameOffset;
                    meterOffset++;
                    // Skip entries until the one tagged 1
                    for(short tag = meterFrame[meterOffset]; tag != 1; tag = meterFrame[meterOffset])
                        meterOffset += 5;
                    
                    meterOffset++;
                    // The weapon icon is centred in that slot, measured from the meter's anchor at
                    // the bottom-left of the view.
                    final int iconX = 0 + meterFrame[meterOffset] + meterFrame[meterOffset + 2] / 2;
                    final int iconY = viewHeight + meterFrame[meterOffset + 1] + meterFrame[meterOffset + 3] / 2;
                    weaponIcon.draw(g, iconX, iconY);
                    // Only a count of 0 or more is printed next to the icon.
                    if(ammo[playerIndex][weaponMode[playerIndex] - 100] >= 0)
                    {
                        String ammoText = String.valueOf(ammo[playerIndex][weaponMode[playerIndex] - 100]);
                        smallFont.drawText(g, ammoText, iconX + weaponIcon.currentFrame[2] / 2 + 3, iconY - smallFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            drawMessage(g);
            
            // The summary box is drawn over the banner in states 7 and 3.
            if(state == 7 || state == 3)
                drawSummaryBox(g, viewWidth, viewHeight);
        }
    }

    // Stage summary pages revealed so far
    private void drawSummaryBox(Graphics g, int width, int height)
    {
        // Draws the revealed summary pages inside a white box that grows with pageScroll.
        if(pageLines == null || pageTimer < 0)
            return;
        int top = height / 8;
        g.setColor(16777215);
        g.fillRect(0, top - 2, width, pageScroll + 4);
        g.setColor(0);
        g.fillRect(0, top - 2, width, 2);
        g.fillRect(0, top + pageScroll, width, 2);
        int y = top + 1;
        for(int page = 0; page < 6; page++)
        {
            BitmapFont font = page == 0 ? bigFont : smallFont;
            // A page shows once a later page has begun, or once the scroll has reached the full
            // height.
            if((pageIndex > page || pageIndex == page && pageHeightTotal <= pageScroll) && pageLines[page] != null)
            {
                for(int i = 0; i < pageLines[page].length; i++)
                {
                    font.drawText(g, pageLines[page][i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
                    y += font.getHeight();
                }
            }
        }
    }

    /**
     * type 0 is a press and type 1 a release. Direction, fire and look keys set or clear a bit in
     * keyState for update to read; cheats and weapon switching act at once.
     */
    public final void handleKey(int keyCode, int type)
    {
        if(type == 0 || type == 1)
        {
            final int mapped = Platform.getGameAction(keyCode);
            int mask = 0;

            // Each key matches either the mapped game action or the raw key code against the same
            // number key constant.
            if(mapped == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM4)
                mask = 1;
            else if(mapped == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM6)
                mask = 2;
            else if(mapped == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM2)
                mask = 4;
            else if(mapped == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM8)
                mask = 8;
            else if(mapped == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM5)
                mask = 256;
            else if(mapped == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM1)
            {
                // Key 1 sets its bit only with no other key held, during an unjumped player turn
                // or in free look, so it cannot interrupt a jump or a charge.
                if(keyState == 0 && (state == 13 && selected != null && selected.type == 1 && selected.state != 3 && selected.state != 9 || state == 17))
                    mask = 16;
            }
            else if(cheatsEnabled && (mapped == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM3))
                // Debug
                for(int i = 0; i < 9; i++)
                    ammo[playerIndex][i] = 99;
            else if(cheatsEnabled && (mapped == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM7))
                checkStageEnd(true);
            else if(cheatsEnabled && (mapped == Canvas.KEY_NUM9 || keyCode == Canvas.KEY_NUM9))
            {
                for(int i = 0; i < objects.size(); i++) {
                    GameObject obj = (GameObject)objects.elementAt(i);
                    if(obj != null && obj.health > 0 && obj.type == 1)
                        obj.health = obj.maxHealth;
                }
            } else if((mapped == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM0) && chargeAccum <= 0 && type == 0 && state == 13 && selected != null && selected.type == 1)
            {
                // Weapon switching works only on a press, outside a charge, in the player's own
                // turn.
                nextWeapon();
            }
            // Keys with no bit leave mask 0, so neither branch changes keyState for them.
            if(type == 0)
                keyState |= mask;
            else
                keyState &= ~mask;
        }
    }

    /**
     * Enables the key 3, 7 and 9 cheat shortcuts handled in handleKey.
     */
    public final void setCheats(boolean enabled) {
        cheatsEnabled = enabled;
    }

    /**
     * Clears held keys and restarts the game's timing so time spent paused is not replayed as
     * catch-up steps, and requests a full update and redraw.
     */
    public final void reset()
    {
        keyState = 0;
        Game.instance.resetTiming();
        updateNeeded = true;
        renderNeeded = true;
    }

    /**
     * Restores half of maxHealth, capped at maxHealth (health 70 of 100 becomes 100, not 120), and
     * shows a banner for 3 s.
     */
    public final void repairObject(GameObject obj)
    {
        obj.health = Math.min(obj.maxHealth, obj.health + obj.maxHealth / 2);
        messageTimer = 3000;
        messageLines = ListMenu.wrapText(Platform.getText(141), bigFont, viewWidth - 4);
    }

    // Returns the first living player object
    public final GameObject findFirstLiveOfKind(int kind) {

        // Scans in list order and returns null when no type-1 object has health above 0.
        for(int i = 0; i < objects.size(); i++)
        {
            GameObject obj = (GameObject)objects.elementAt(i);
            if(obj == null || obj.health <= 0) continue;
            if(obj.type != 1) continue;
            return obj;
        }

        return null;
    }

    /**
     * Leaves the size unchanged when WetCanvas.checkIntegrity0() returns true.
     */
    private void setViewSize(int width, int height)
    {
        if(WetCanvas.checkIntegrity0()) return;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Moves the camera by a pixel delta and clamps it to the map, letting it rise above the top
     * row but never past the left or bottom edges.
     */
    private void scrollCamera(int dx, int dy) {

        if(WetCanvas.checkIntegrity1()) return;

        cameraX += dx;
        cameraY += dy;
        // The right edge clamps first; the left clamp below then wins when the map is narrower
        // than the view, leaving cameraX at 0.
        if(cameraX + viewWidth > maxScrollX)
            cameraX -= (cameraX + viewWidth) - maxScrollX;
        int mapH;
        // The camera may show sky above the map: with maxScrollY 300 and viewHeight 200 the limit
        // is 450, so cameraY stays at or below 250, and free look doubles the limit to 600.
        if(state == 17)
            mapH = maxScrollY << 1;
        else
            mapH = maxScrollY + ((viewHeight * 3) >> 2);
        if(cameraY + viewHeight > mapH)
            cameraY -= (cameraY + viewHeight) - mapH;
        if(cameraX < 0)
            cameraX = 0;
        if(cameraY < 0)
            cameraY = 0;
    }

    /**
     * Clips to the top-left width by height area, shrunk to the view size; a negative size yields
     * an empty clip.
     */
    private void setClipArea(Graphics g, int width, int height)
    {
        if(width > viewWidth)
            width -= width - viewWidth;

        if(height > viewHeight)
            height -= height - viewHeight;

        if(width < 0 || height < 0)
            g.setClip(0, 0, 0, 0);
        else
            g.setClip(0, 0, width, height);
    }

    /**
     * Converts 16.16 tile units to screen pixels: x = 3.5 tiles (229376) gives 229376 * 20 >> 16 =
     * 70, minus cameraX. The product overflows beyond about 1638 tiles.
     */
    public final int toScreenX(int x) {
        return ((x * tileWidth) >> 16) - cameraX;
    }

    /**
     * Flips y so larger map y is higher on screen: y = 2 tiles with viewHeight 200 and cameraY 0
     * gives 200 - 40 = 160.
     */
    public final int toScreenY(int y) {
        return viewHeight - ((y * tileHeight) >> 16) + cameraY;
    }

    /**
     * Runs one update on every non-null object in list order; each object is passed a fixed 20.
     */
    private void tickObjects(int dt)
    {
        for(int i = 0; i < objects.size(); i++)
        {
            GameObject obj = (GameObject)objects.elementAt(i);
            if(obj != null)
                obj.update(20);
        }

    }

    /**
     * Picks a random waypoint other than current by skipping 0 to 9 of them in list order and
     * wrapping around the list, then returns null if that waypoint is occupied.
     */
    public final GameObject pickNextWaypoint(GameObject current)
    {
        boolean found = false;

        GameObject waypoint = null;
        int skip = Math.abs(GameObject.nextRandom() % 10);
        int skipped = 0;
        for(int j = 0; j < objects.size(); j++)
        {
            if((waypoint = (GameObject)objects.elementAt(j)) != null && (waypoint.flags & 0x800000) != 0)
            {
                if(waypoint != current)
                {
                    if(skipped >= skip)
                        found = true;
                    else
                        skipped++;
                }
                if(found)
                    j = objects.size();
            }
            // The scan wraps only after at least one waypoint was skipped; with skip 4 and three
            // other waypoints it counts them once, wraps, and picks the second one. When current
            // is the only waypoint, nothing is skipped and the loop ends with none found.
            if(!found && skipped > 0 && j >= objects.size() - 1)
                j = -1;
        }
        if(!found)
            waypoint = null;    // no waypoint besides the given one

        for(int j = 0; j < objects.size(); j++)
        {
            GameObject other = (GameObject)objects.elementAt(j);
            // A waypoint counts as occupied when a living 0x40 object is within half its hitRight
            // horizontally and between its y and three tiles (196608) above its hitBottom.
            if(waypoint != null && other != null && (other.flags & 0x40) != 0 && other.health > 0 && other.getX() >= waypoint.getX() - waypoint.hitRight / 2 && other.getX() <= waypoint.getX() + waypoint.hitRight / 2 && other.getY() >= waypoint.getY() && other.getY() <= waypoint.getY() + waypoint.hitBottom + 196608)
            {
                waypoint = null;
            }
        }

        return waypoint;
    }

    /**
     * Counts living objects whose type equals kind; update uses type 1 to test for remaining
     * players.
     */
    public final int countKind(int kind) {

        int count = 0;
        GameObject obj = null;

        for(int i = 0; i < objects.size(); i++)
            if((obj = (GameObject)objects.elementAt(i)) != null && obj.health > 0 && obj.type == kind)
                count++;

        return count;
    }

    /**
     * Prepares a fresh run of the level: title shown, view resized and state 0, whose first step
     * links objects and starts the intro.
     */
    public final void init()
    {
        updateNeeded = true;
        renderNeeded = false;
        titleVisible = true;
        setViewSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        setState(0);
    }

    /**
     * Installs the tile table and parallax ids for tileSetIndex; any other value leaves the
     * previous tables in place.
     */
    private void loadTileSet()
    {
        if(tileSetIndex == 0)
        {
            // Resources of the previous set are released only when the set changes; reloading the
            // same set keeps them.
            if(tileSetKind != 0 && tileTypes != null)
            {
                for(int i = 0; i < tileTypes.length; i++)
                    assets.releaseResource(tileTypes[i][0]);
                
                for(int i = 0; i < decorLayers.length; i++)
                    assets.releaseResource(decorLayers[i]);
            }
            
            tileSetKind = 0;
            // Each entry is an animation id and its flag bits; map bytes index these rows, so
            // every table needs 37 rows because loadStep registers indices 0 to 36.
            tileTypes = new int[][] {
                {458806, 32}, {458807, 65}, {458808, 72}, {458810, 80}, {458812, 68}, {458814, 66},
                {458816, 65}, {458818, 65}, {458820, 65}, {458822, 65}, {458824, 65}, {458826, 65}, {458828, 1},
                {458830, 1}, {458831, 1}, {458832, 1}, {458834, 1}, {458836, 1}, {458837, 72}, {458839, 80},
                {458840, 68}, {458841, 66}, {458842, 8}, {458844, 16}, {458845, 32}, {458847, 32}, {458849, 1},
                {458851, 1}, {-1, 32}, {-1, 32}, {-1, 32}, {-1, 32}, {-1, 32}, {-1, 32}, {-1, 32}, {-1, 32},
                {458852, 160}
            };
            decorLayers = new int[] {
                393380, 393382, 393395, 393400
            };
            return;
        }
        if(tileSetIndex == 1)
        {
            if(tileSetKind != 1 && tileTypes != null)
            {
                for(int i = 0; i < tileTypes.length; i++)
                    assets.releaseResource(tileTypes[i][0]);
                for(int i = 0; i < decorLayers.length; i++)
                    assets.releaseResource(decorLayers[i]);
            }
            tileSetKind = 1;
            tileTypes = new int[][] {
                {458855, 32}, {458856, 65}, {458858, 72}, {458860, 80}, {458862, 68}, {458864, 66},
                {458866, 65}, {458868, 65}, {458870, 65}, {458872, 65}, {458874, 65}, {458876, 1}, {458878, 1},
                {458880, 1}, {458882, 1}, {458884, 1}, {458886, 1}, {458888, 1}, {458890, 72}, {458892, 80},
                {458893, 68}, {458895, 66}, {458896, 8}, {458898, 16}, {458899, 32}, {458901, 32}, {458903, 32},
                {458905, 32}, {458907, 32}, {458909, 32}, {458911, 32}, {458913, 32}, {458915, 1}, {458917, 1},
                {458918, 32}, {458920, 32}, {458974, 160}
            };
            decorLayers = new int[] {
                393403, 393404, 393416, 458758
            };
            return;
        }
        if(tileSetIndex == 2)
        {
            if(tileSetKind != 2 && tileTypes != null)
            {
                for(int i = 0; i < tileTypes.length; i++)
                    assets.releaseResource(tileTypes[i][0]);
                for(int i = 0; i < decorLayers.length; i++)
                    assets.releaseResource(decorLayers[i]);
            }
            tileSetKind = 2;
            tileTypes = new int[][] {
                {458921, 32}, {458922, 65}, {458923, 72}, {458924, 80}, {458925, 68}, {458926, 66},
                {458927, 65}, {458928, 65}, {458929, 65}, {458930, 65}, {458931, 65}, {458932, 1}, {458933, 1},
                {458935, 1}, {458937, 1}, {458939, 1}, {458941, 1}, {458943, 1}, {458945, 72}, {458946, 80},
                {458947, 68}, {458948, 66}, {458949, 8}, {458951, 16}, {458952, 32}, {458954, 32}, {458956, 32},
                {458958, 32}, {458960, 32}, {458962, 32}, {458964, 32}, {458966, 32}, {458968, 1}, {458970, 1},
                {458971, 32}, {458973, 32}, {458974, 160}
            };
            decorLayers = new int[] {
                458759, 458760, 458761, 458769
            };
            return;
        }
        if(tileSetIndex == 3)
        {
            if(tileSetKind != 3 && tileTypes != null)
            {
                for(int i = 0; i < tileTypes.length; i++)
                    assets.releaseResource(tileTypes[i][0]);
                for(int i = 0; i < decorLayers.length; i++)
                    assets.releaseResource(decorLayers[i]);
            }
            tileSetKind = 3;
            tileTypes = new int[][] {
                {458977, 32}, {458978, 65}, {458979, 72}, {458980, 80}, {458981, 68}, {458982, 66},
                {458983, 65}, {458984, 65}, {458985, 65}, {458986, 65}, {458987, 65}, {458988, 65}, {458989, 1},
                {458991, 1}, {458993, 1}, {458995, 1}, {458997, 1}, {458999, 1}, {459001, 72}, {459002, 80},
                {459003, 68}, {459004, 66}, {459005, 8}, {459007, 16}, {459008, 32}, {459010, 32}, {459012, 32},
                {459014, 32}, {459016, 32}, {459018, 32}, {459020, 32}, {-1, 32}, {-1, 32}, {-1, 32}, {-1, 32},
                {-1, 32}, {458852, 160}
            };
            decorLayers = new int[] {
                458776, 458777, 458794, 458803
            };
        }
    }

    /**
     * Counts the shot and spends one round of the current weapon; slot 1 refills to 99 when it
     * empties, while other weapons switch to the next slot with ammo. Counts of 0 or below are not
     * decremented.
     */
    public final void tickAmmo() {
        shotsFired++;
        int weapon = weaponMode[playerIndex] - 100;
        if(ammo[playerIndex][weapon] > 0)
        {
            ammo[playerIndex][weapon]--;
            if(ammo[playerIndex][weapon] == 0)
                if(weaponMode[playerIndex] == 101)
                    ammo[playerIndex][weapon] = 99;
                else
                    nextWeapon();
        }
    }

    /**
     * Moves to the next slot, wrapping modulo 9, that has at least one round. The scan ends only
     * if some slot has ammo; loadStep and tickAmmo refill slot 1 to 99.
     */
    public final void nextWeapon() {

        int weapon = weaponMode[playerIndex] - 100;
        int i;

        for(i = (weapon + 1) % 9; ammo[playerIndex][i] < 1; i = (i + 1) % 9);

        weaponMode[playerIndex] = i + 100;
    }

    /**
     * Adds points to the score and to the amount still counted up on screen.
     */
    public final void addScore(int points) {
        // The HUD shows score minus scoreDebt: adding 300 to a score of 1000 shows 1000 at first
        // and counts up to 1300 as update drains the debt.
        score += points;
        scoreDebt += points;
    }

    /**
     * Returns the intro text id for this level, or -1 for none. gameMode 2 always uses 216;
     * otherwise only states 0 and 100 look up the table, where -2 marks a level with no intro. It
     * returns 0 when WetCanvas.checkIntegrity0() returns true.
     */
    public final int getIntroTextId() {
        
        if(WetCanvas.checkIntegrity0()) return 0;
        
        int textId = -1;
        if(gameMode == 2) {
            textId = 216;
        } else if(state == 0 || state == 100) {
            final int introTexts[] =  {
                181, 182, 183, 185, 186, 187, 188, 189, 190, 191, 
                192, 193, -2, 194, -2, 195, 196, 197, 198, 199, 
                200, -2, 201, 202, 203, -2, 204, -2, 205, 206, 
                207, 208, 209, 210, -2, 211, 212, 213, 214, 215
            };
            textId = introTexts[levelId];
        }
        if(textId == -2)
            textId = -1;
        return textId;
    }

    /**
     * Determines if stage is complete or player is out of moves.
     */
    private void checkStageEnd(boolean forced) {

        // In gameMode 2 the stage is lost (state 4) when no type-1 object lives and ends (state 3)
        // when one does.
        if(gameMode == 2)
        {
            int playerCount;
            if((playerCount = countKind(1)) == 0)
            {
                setState(4);
                return;
            }
            if(playerCount == 1)
                setState(3);
            return;
        }

        // Check if no living players remain
        boolean allDead = true;
        for(int i = 0; i < objects.size(); i++)
        {
            GameObject obj = (GameObject)objects.elementAt(i);
            if(obj != null && obj.type == 1 && obj.health > 0)
                allDead = false;
        }
        // When every player has died the score is cleared and state 4 follows.
        if(allDead)
        {
            score = 0;
            setState(4);
            return;
        }

        // Check if any living object still has ammo
        boolean noAmmo = true;
        // Level data gives some objects ammo, from presence bytes or an explicit byte, and the
        // stage is complete once none of those remain alive with ammo above 0.
        for(int i = 0; i < objects.size(); i++)
        {
            GameObject obj = (GameObject)objects.elementAt(i);
            if(obj != null && obj.ammo > 0 && obj.health > 0)
                noAmmo = false;
        }
        if(noAmmo || forced)
        {
            setState(7);
            // -1 makes updateStagePages start the summary from its first page, and clearing
            // messageLines hides any banner.
            pageTimer = -1;
            messageLines = null;
        }
    }

    /**
     * Drops the map and resource bank so paint draws nothing; loadStep step 2 creates a new bank
     * when assets is null.
     */
    public final void releaseResources()
    {
        tileMap = null;
        assets = null;
    }
}
