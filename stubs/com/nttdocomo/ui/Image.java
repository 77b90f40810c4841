// Stand-in for the DoJa runtime's image: a java.awt picture.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Image {
	final BufferedImage picture;

	Image(BufferedImage picture) {
		this.picture = picture;
	}
}
