/*
 * Measures and draws text either from a glyph atlas described by a binary metrics stream or, with
 * no atlas, from a system Font with an optional one-pixel outline. The constructor picks the mode
 * once: with an atlas it fills parallel per-glyph arrays and a character-to-index hash table,
 * otherwise it keeps the Font and colours. Each public method then branches on whether image is
 * set.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class BitmapFont
{
private Image image;
private Font font;
private int color;
private int shadowColor;
private boolean shadow;
private int spacing;
private byte ascent, descent;
private byte[] xOffsets,advances,glyphHeights,glyphAscents;
private short[] yOffsets;
/**
 * Each non-zero entry packs a character in the high 16 bits and its glyph index in the low 16;
 * zero marks an empty slot, and the power-of-two length lets slots be found by masking.
 */
private int[] hashTable;

public BitmapFont(Image atlas, DataInputStream dis, Font font, int color, int shadowColor) throws IOException{
    try{
    if(atlas != null){
        image = atlas;
        int count=dis.readShort();
        spacing=dis.readByte();
        ascent = dis.readByte();
        descent = dis.readByte();

        // Smallest power of two not below four thirds of the glyph count, keeping the load near
        // 75% or less; for 90 glyphs, 360/3 = 120 gives 128.
        int mapSize = 1;
        while(mapSize < (count<<2)/3) mapSize <<= 1;

        hashTable = new int[mapSize];

        xOffsets = new byte[count];
        yOffsets = new short[count];
        advances = new byte[count];
        glyphHeights = new byte[count];
        glyphAscents = new byte[count];

        // Glyphs come in runs of a count byte, a first character, then one record per consecutive
        // character; indices are handed out from count-1 downwards, so a run of 3 from 'A' with 90
        // glyphs left gives A=89, B=88, C=87.
        while(count > 0){
            int run = dis.read();
            char pos = dis.readChar();
            while(run-- > 0){
                int i = --count;
                xOffsets[i] = dis.readByte();
                yOffsets[i] = dis.readShort();
                advances[i] = dis.readByte();
                glyphHeights[i] = dis.readByte();
                glyphAscents[i] = dis.readByte();
                insertGlyph(pos++,(short) i);
            }
        }

    }else{
        this.font = font;
        this.color = color;
        this.shadowColor = shadowColor;
        shadow = shadowColor != -1;
    }
    }finally{
        if(dis != null) dis.close();    // the font's data stream is done with, read or not
    }
}

/**
 * Characters missing from the table use the space glyph, so the atlas relies on containing a
 * space.
 */
private int glyphIndex(char ch){
    int idx = lookupGlyph(ch);
    return idx != -1 ? idx : lookupGlyph(' ');
}

public final int stringWidth(String s){
    if(image != null){
        int w = 0;
        for(int i = 0;i < s.length();i++){
            int glyph = glyphIndex(s.charAt(i));
            w += (advances[glyph] + spacing);
            }
        // Each character adds its advance plus spacing, and a negative spacing is taken back once,
        // so "ab" with advances 5 and 6 and spacing -1 measures 4 + 5 + 1 = 10.
        if(spacing < 0) w -= spacing;
        return w;
        }
    else
        return font.stringWidth(s) + (shadow ? 2 : 0);
}

public final int charWidth(char ch){
    if(image != null){
        int idx = glyphIndex(ch);
        return advances[idx] + spacing;
        }
    else
        return font.charWidth(ch);
}

public final int shadowInset(){
    if(image != null) return 0;
    else
        return shadow ? 2 : 0;
}

public final int getHeight(){
    if(image != null){
        return ascent + descent;
        }
    else
        return font.getHeight() + (shadow ? 2 : 0);
}

/**
 * The anchor becomes a left baseline position: HCENTER and RIGHT move x by half or all of the
 * width, TOP adds the ascent, BOTTOM subtracts the descent, and a VCENTER anchor draws nothing.
 */
public final void drawText(Graphics g, String s, int x, int y, int anchor){
    if(image != null){
        if((anchor & g.HCENTER) != 0)
            x -= stringWidth(s) >> 1;
        else if((anchor & g.RIGHT) != 0)
            x -= stringWidth(s);
        if((anchor & g.TOP) != 0)
            y += ascent;
        else if((anchor & g.BOTTOM) != 0)
            y -= descent;
        if((anchor & g.VCENTER) != 0)
            return;

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

		 for(int i = 0;i < s.length(); i++){
            char c = s.charAt(i);
            int glyph = glyphIndex(c);
            int aw = advances[glyph];
            if(c != ' '){
                int ay = glyphAscents[glyph];
                int ah = glyphHeights[glyph];
                int cx1 = cx + cw;
                int cy1 = cy + ch;
                // The clip is the saved clip intersected with the glyph cell, advance wide and
                // glyph height tall above the baseline; Math.max keeps the size at zero when they
                // do not overlap, and the saved clip is restored after the loop.
                int x0 = Math.max(cx,x);
                int y0 = Math.max(cy,y-ay);
                int x1 = Math.min(cx1,x+aw);
                int y1 = Math.min(cy1,y-ay+ah);
                g.setClip(x0,y0,Math.max(x0,x1) - x0,Math.max(y0,y1)-y0);
                // The whole atlas is drawn shifted so this glyph lands at x; the x offset is read
                // unsigned (0 to 255), the y offset as a signed short.
                g.drawImage(image, x-(xOffsets[glyph]&0xff),y-yOffsets[glyph]-ay,g.TOP|g.LEFT);
                }
            x += aw + spacing;
            }
        g.setClip(cx,cy,cw,ch);
        }
    else{
        g.setFont(font);
        int c = g.getColor();
        if(shadow){
            // With an outline the text moves one pixel inward from a left, right, top or bottom
            // anchor so the four one-pixel offset copies stay inside the reported size; the
            // caller's colour is restored afterwards.
            if((anchor & g.LEFT) != 0 )
                x++;
            else if((anchor & g.RIGHT) != 0 )
                x--;

            if((anchor & g.TOP) != 0 )
                y++;
            else if((anchor & g.BOTTOM) != 0 )
                y--;
            g.setColor(shadowColor);
            g.drawString(s,x,y - 1,anchor);
            g.drawString(s,x - 1,y,anchor);
            g.drawString(s,x + 1,y,anchor);
            g.drawString(s,x,y + 1,anchor);
            }
        g.setColor(color);
        g.drawString(s,x,y,anchor);
        g.setColor(c);
        }
}

/**
 * Unlike drawText the anchor is ignored: y is always the top, and fallback mode draws TOP|LEFT
 * after a one-pixel shift for the outline.
 */
public final void drawChar (Graphics g, char ch, int x, int y, int anchor){
    if(image != null){
        y += ascent;

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch1 = g.getClipHeight();

        int i = glyphIndex(ch);
        int aw = advances[i];
        if(ch != ' '){
            int ay = glyphAscents[i];
            int ah = glyphHeights[i];
            int cx1 = cx + cw;
            int cy1 = cy + ch1;
            int x0 = Math.max(cx,x);
            int y0 = Math.max(cy,y-ay);
            int x1 = Math.min(cx1,x+aw);
            int y1 = Math.min(cy1,y-ay+ah);
            g.setClip(x0,y0,Math.max(x0,x1)-x0,Math.max(y0,y1) - y0);
            g.drawImage(image, x - (xOffsets[i]&0xff),y-yOffsets[i]-ay,g.TOP|g.LEFT);
            }
        g.setClip(cx,cy,cw,ch1);
        }
    else{
        g.setFont(font);
        int c = g.getColor();
        if(shadow){
            ++x;
            ++y;
            g.setColor(shadowColor);
            g.drawChar(ch,x,y - 1,g.TOP|g.LEFT);
            g.drawChar(ch,x - 1,y,g.TOP|g.LEFT);
            g.drawChar(ch,x + 1, y,g.TOP|g.LEFT);
            g.drawChar(ch,x, y + 1,g.TOP|g.LEFT);
            }
        g.setColor(color);
        g.drawChar(ch, x, y, g.TOP|g.LEFT);
        g.setColor(c);
        }
}

/**
 * Linear probing from the hashed slot; masking keeps the index non-negative even when the hash
 * overflows into a negative int.
 */
private void insertGlyph(char ch, short i){
    int h = hash(ch);
    for(int tries = 0; tries < hashTable.length; tries++){
        int slot = h++&hashTable.length-1;
        if(hashTable[slot] == 0){
            hashTable[slot] = ch << 16 | i&0xffff;
            return;
            }
        }
}

/**
 * Probes the same sequence as insertGlyph and returns -1 at the first empty slot.
 */
private int lookupGlyph(char ch){
    int h = hash(ch);
    for(int i = 0; i < hashTable.length; i++){
        int entry = hashTable[h++ & hashTable.length - 1];
        if(entry == 0) return -1;
        else if(entry >>> 16 == ch) return entry & 0xffff;
        }
    return -1;
}

private static int hash(char ch){
    return (ch + 0x1234) * (ch + 0x4321);
}

}
