// Stand-in for the DoJa runtime's media resource: use() loads its data.
package com.nttdocomo.ui;

import java.io.IOException;

public interface MediaResource {
	void use() throws IOException;
}
