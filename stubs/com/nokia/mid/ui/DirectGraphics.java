/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no
 * package registry serves. It holds only the members the game calls: images
 * are flipped for real through MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;

	public static final int FLIP_VERTICAL = 0x4000;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		boolean horizontal = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean vertical = (manipulation & FLIP_VERTICAL) != 0;

		if (horizontal && vertical) {
			transform = Sprite.TRANS_ROT180;
		} else if (horizontal) {
			transform = Sprite.TRANS_MIRROR;
		} else if (vertical) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				transform, x, y, anchor);
	}
}
