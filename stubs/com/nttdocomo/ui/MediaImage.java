// Stand-in for the DoJa runtime's image resource.
package com.nttdocomo.ui;

public interface MediaImage extends MediaResource {
	Image getImage();
}
