// Stand-in for the DoJa runtime's canvas: a 240 x 240 screen, two soft keys and the keypad.
// Key codes: 0-9 the digits, 16 LEFT, 17 UP, 18 RIGHT, 19 DOWN, 20 SELECT, 21 soft key 1, 22 soft key 2.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public abstract class Canvas {
	private static final int SIZE = 240;

	final BufferedImage drawing = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
	private final BufferedImage shown = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
	private final String[] softLabels = new String[2];
	private volatile int keypadState;
	/** Set by the window: shows the screen and the labels again. */
	Runnable repaint = () -> {
	};

	/**
	 * Width and height are always 240 here; DoJa gives the handset's own screen size.
	 */
	public int getWidth() {
		return SIZE;
	}

	public int getHeight() {
		return SIZE;
	}

	public Graphics getGraphics() {
		return new Graphics(this);
	}

	/** key 0 is soft key 1, key 1 soft key 2; null clears the label. */
	public void setSoftLabel(int key, String label) {
		softLabels[key] = label;
		repaint.run();
	}

	public String getSoftLabel(int key) {
		return softLabels[key];
	}

	public int getKeypadState() {
		return keypadState;
	}

	public void processEvent(int type, int param) {
	}

	public abstract void paint(Graphics g);

	/** The host's key entry: a press sets the key's bit and sends the press event (type 0); a release clears the bit. */
	public void key(int code, boolean pressed) {
		int bit = 1 << code;
		// A release sends no event here, unlike DoJa, which sends KEY_RELEASED_EVENT (type 1).
		if (!pressed) {
			keypadState &= ~bit;
		} else if ((keypadState & bit) == 0) {
			keypadState |= bit;
			processEvent(0, code);
		}
	}

	/** A copy of what was last shown. */
	public synchronized BufferedImage screen() {
		BufferedImage copy = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		copy.createGraphics().drawImage(shown, 0, 0, null);
		return copy;
	}

	synchronized void show() {
		shown.createGraphics().drawImage(drawing, 0, 0, null);
		repaint.run();
	}
}
