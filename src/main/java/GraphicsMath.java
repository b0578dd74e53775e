/*
 * Provides table-based trigonometry and a progress-bar drawing helper. cosine and sine share one
 * 1024-entry table built on first use: a full turn is 1024 units and values run from -1023 to
 * 1023. drawProgressItem takes the bar rectangle from an animation frame and clips a fill frame to
 * fractions given in 1024ths.
 */
import javax.microedition.lcdui.Graphics;

public final class GraphicsMath {

    /**
     * Masking wraps any int, negatives included, onto one turn; cosine(256) returns 0 and
     * cosine(512) returns -1023.
     */
    public static final int cosine(int i) {
        if (GraphicsMath.sineTable == null) {
            GraphicsMath.buildTables();
        }
        return GraphicsMath.sineTable[i & 0x3FF];
    }

    /**
     * Reads the same table a quarter turn back via (256 - i) & 0x3FF, so sine(0) reads index 256
     * and returns 0.
     */
    public static final int sine(int i) {
        if (GraphicsMath.sineTable == null) {
            GraphicsMath.buildTables();
        }
        return GraphicsMath.sineTable[256-i & 0x3FF];
    }

    private static short[] sqrtTable;
    private static short[] sineTable;

    // draw a filling item (progress bar)
    public static void drawProgressItem(Graphics g, Animation baseAnim, Animation fillAnim, Animation itemAnim, int startX, int startY, int percIncr, int percDecr, int percent, String text, BitmapFont font) {
        // Skips two leading shorts of the current frame, then reads x, y offset, width and height;
        // this happens before baseAnim.setFrame(percent) below is called.
        short[] frame = baseAnim.currentFrame;
        int offset = baseAnim.frameOffset;
        offset++;
        offset++;
        // the item's x is taken from the frame relative to 0; startX is not used
        int itemX = frame[offset];
        offset++;
        int itemY = startY + frame[offset];
        offset++;
        short width = frame[offset];
        offset++;
        short height = frame[offset];

        // calculate fill rect based on percentage
        int fillW = width;
        int fillH = height;
        int fillX = itemX;
        int fillY = itemY;

        // Taller-than-wide items fill vertically; e.g. height 80 with percIncr 256 gives fillH 20,
        // and the clip below keeps only the bottom 20 rows.
        if (height > width) {
            // vertical fill
            fillH = (height*percIncr)>>10;
            fillY += (height-(height*percDecr>>10));

        } else {
            // horizontal fill
            fillW = (width*percIncr)>>10;
            fillX += (width*percDecr>>10);
        }

        // draw empty item first
        fillAnim.setFrame(1);
        fillAnim.draw(g,0,startY);

        // draw filled item
        g.setClip(itemX,  itemY+height-fillH, fillW, fillH);
        fillAnim.setFrame(0);
        fillAnim.draw(g,0,startY);
        // Restores a full-screen clip so later drawing is not cut to the fill rectangle.
        g.setClip(0,0,Platform.getScreenWidth(),Platform.getScreenHeight());

        // draw top item
        baseAnim.setFrame(percent);
        baseAnim.draw(g,0,startY);

        // draw text if given
        if ((text != null) && (text.length() > 0) && (font != null)) {
            font.drawText(g, text, itemX+width/2, itemY+height/2-font.getHeight()/2, Graphics.TOP | Graphics.HCENTER);
        }
        if ((percDecr > 0) && (itemAnim != null)) {
            itemAnim.draw(g, fillX, fillY);
        }
    }

    private static void buildTables() {
        int i;
        // sqrtTable[i] is floor(sqrt(i * 256)), found bit by bit from 256 down, keeping each bit
        // whose square stays within n; i = 4 gives n = 1024 and root 32.
        GraphicsMath.sqrtTable = new short[256];
        for (i = 0; i < 256; ++i) {
            int n = i << 8;
            int root = 0;
            int bit;
            for (bit = 256; bit != 0; bit >>= 1) {
                int candidate = root ^ bit;
                root = candidate;
                if (candidate * candidate > n) {
                    root ^= bit;
                }
            }
            GraphicsMath.sqrtTable[i] = (short)root;
        }
        GraphicsMath.sineTable = new short[1024];
        int c, s = 0;
        // cosValue and s step together as a coupled rotation in 15-bit fixed point over 256 steps;
        // s >> 5 rescales s to the table range, clamped at 1023.
        int cosValue = 32768;
        i = 1;
        while (i <= 256) {
            c = cosValue * 201 >> 15;
            s = s + c;
            cosValue = cosValue - (s * 201 >> 15);
            short sineValue;
            if ((sineValue = (short)(s >> 5)) > 1023) {
                sineValue = 1023;
            }
            GraphicsMath.sineTable[256-i] = sineValue;
            GraphicsMath.sineTable[767+i] = sineValue;
            GraphicsMath.sineTable[256-1+i] = (short)(-sineValue);
            if (sineValue > 1023) {
                sineValue = 1023;
            }
            GraphicsMath.sineTable[256-i] = sineValue;
            GraphicsMath.sineTable[767+i] = sineValue;
            GraphicsMath.sineTable[256-1+i] = (short)(-sineValue);
            GraphicsMath.sineTable[256+512-i] = (short)(-sineValue);
            ++i;
        }
        // Pins the four quarter-turn points, overwriting loop writes such as index 256, which was
        // set negative when i was 1.
        GraphicsMath.sineTable[0] = 1023;
        GraphicsMath.sineTable[256] = 0;
        GraphicsMath.sineTable[512] = -1023;
        GraphicsMath.sineTable[768] = 0;
    }
    
}
