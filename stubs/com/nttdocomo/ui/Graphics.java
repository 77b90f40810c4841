// Stand-in for the DoJa runtime's graphics: draws onto the canvas's java.awt image.
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;

public class Graphics {
	private final Canvas canvas;
	private final Graphics2D g;

	Graphics(Canvas canvas) {
		this.canvas = canvas;
		this.g = canvas.drawing.createGraphics();
	}

	/** Colours 0-7 by name: bit 2 red, bit 1 green, bit 0 blue. */
	public static int getColorOfName(int name) {
		return ((name & 4) != 0 ? 0xff0000 : 0) | ((name & 2) != 0 ? 0xff00 : 0) | ((name & 1) != 0 ? 0xff : 0);
	}

	public static int getColorOfRGB(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}

	public void lock() {
	}

	/** Shows what was drawn. */
	public void unlock(boolean forced) {
		// Ignores forced and counts no locks, so each call shows the drawing, unlike DoJa's
		// unlock(false).
		canvas.show();
	}

	public void setColor(int color) {
		g.setColor(new Color(color));
	}

	public void setFont(Font font) {
		g.setFont(font.awtFont);
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void drawImage(Image image, int x, int y) {
		g.drawImage(image.picture, x, y, null);
	}

	/** y is the baseline. */
	public void drawString(String text, int x, int y) {
		g.drawString(text, x, y);
	}
}
