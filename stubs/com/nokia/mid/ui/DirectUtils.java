/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no
 * package registry serves. It holds only the member the game calls and hands
 * the drawing on to MIDP 2.0's Graphics (see DirectGraphics).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
