// Stand-in for the DoJa runtime's display: shows the current canvas in a window, with the
// soft-key labels under the screen, and maps the PC's keys onto the handset's.
// Closing the window ends the program. When the JVM runs headless, no window opens.
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Display {
	private static final int SCALE = 2;
	private static Canvas current;

	public static Canvas getCurrent() {
		return current;
	}

	public static void setCurrent(Canvas canvas) {
		current = canvas;
		if (!GraphicsEnvironment.isHeadless()) {
			// Every call opens another window, while DoJa's setCurrent only switches the one
			// screen to this canvas.
			SwingUtilities.invokeLater(() -> open(canvas));
		}
	}

	private static void open(Canvas canvas) {
		int size = canvas.getWidth() * SCALE;
		JComponent screen = new JComponent() {
			protected void paintComponent(java.awt.Graphics g) {
				g.drawImage(canvas.screen(), 0, 0, size, size, null);
				g.setColor(Color.DARK_GRAY);
				g.fillRect(0, size, size, 32);
				g.setColor(Color.WHITE);
				g.setFont(g.getFont().deriveFont(18f));
				String left = canvas.getSoftLabel(0);
				String right = canvas.getSoftLabel(1);
				if (left != null) {
					g.drawString(left, 8, size + 23);
				}
				if (right != null) {
					g.drawString(right, size - 8 - g.getFontMetrics().stringWidth(right), size + 23);
				}
			}
		};
		screen.setPreferredSize(new Dimension(size, size + 32));
		canvas.repaint = screen::repaint;

		JFrame frame = new JFrame("i-appli");
		frame.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				press(canvas, e, true);
			}

			public void keyReleased(KeyEvent e) {
				press(canvas, e, false);
			}
		});
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(screen);
		frame.pack();
		frame.setVisible(true);
	}

	/** Arrows, digits, Enter for SELECT, F1 and F2 for the soft keys. */
	private static void press(Canvas canvas, KeyEvent e, boolean pressed) {
		int key = e.getKeyCode();
		int code = key >= KeyEvent.VK_0 && key <= KeyEvent.VK_9 ? key - KeyEvent.VK_0 : switch (key) {
		case KeyEvent.VK_LEFT -> 16;
		case KeyEvent.VK_UP -> 17;
		case KeyEvent.VK_RIGHT -> 18;
		case KeyEvent.VK_DOWN -> 19;
		case KeyEvent.VK_ENTER -> 20;
		case KeyEvent.VK_F1 -> 21;
		case KeyEvent.VK_F2 -> 22;
		default -> -1;
		};
		if (code >= 0) {
			canvas.key(code, pressed);
		}
	}
}
