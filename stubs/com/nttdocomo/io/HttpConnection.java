// Stand-in for the DoJa runtime's HTTP connection: only what the game calls.
package com.nttdocomo.io;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

public interface HttpConnection extends Connection {
	void setRequestMethod(String method) throws IOException;

	void connect() throws IOException;

	InputStream openInputStream() throws IOException;
}
