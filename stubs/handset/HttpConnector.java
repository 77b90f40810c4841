// Stand-in for the handset's HTTP, for the scheme "http": a com.nttdocomo.io.HttpConnection
// made over java.net.HttpURLConnection, so that http.proxyHost and http.proxyPort decide
// where requests go.
package handset;

import com.nttdocomo.io.HttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;

final class HttpConnector extends ConnectorAdapter {
	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		final HttpURLConnection http = (HttpURLConnection) new URL(name).openConnection();
		return new HttpConnection() {
			public void setRequestMethod(String method) throws IOException {
				http.setRequestMethod(method);
			}

			public void connect() throws IOException {
				http.connect();
			}

			public InputStream openInputStream() throws IOException {
				return http.getInputStream();
			}

			public void close() {
				http.disconnect();
			}
		};
	}
}
