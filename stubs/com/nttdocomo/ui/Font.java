// Stand-in for the DoJa runtime's font: the size is in bits 8-11 of the type (1 small, 2 medium).
package com.nttdocomo.ui;

public class Font {
	final java.awt.Font awtFont;

	private Font(java.awt.Font awtFont) {
		this.awtFont = awtFont;
	}

	public static Font getFont(int type) {
		int size = (type >> 8 & 15) == 1 ? 12 : 16;
		return new Font(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, size));
	}

	/** The height in pixels. */
	public int getHeight() {
		// Point size, not DoJa's ascent plus descent.
		return awtFont.getSize();
	}
}
