// Stand-in for the DoJa runtime's sound resource.
package com.nttdocomo.ui;

public interface MediaSound extends MediaResource {
}
