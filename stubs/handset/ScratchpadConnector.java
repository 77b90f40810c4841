// Stand-in for the handset's scratchpad (its persistent store), for the scheme "scratchpad":
// "scratchpad:///0;pos=N" reads or writes the file from byte N on, and writes overwrite in place.
// The file is made full of zeros, at the descriptor's SPsize, when it does not exist yet.
package handset;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectorAdapter;

final class ScratchpadConnector extends ConnectorAdapter {
	private final File file;
	private final int size;

	ScratchpadConnector(File file, int size) {
		this.file = file;
		this.size = size;
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		throw new ConnectionNotFoundException("the scratchpad is opened as a stream: " + name);
	}

	public InputStream openInputStream(String name) throws IOException {
		return Channels.newInputStream(channel(name, StandardOpenOption.READ));
	}

	public OutputStream openOutputStream(String name) throws IOException {
		return Channels.newOutputStream(channel(name, StandardOpenOption.WRITE));
	}

	private synchronized FileChannel channel(String name, OpenOption option) throws IOException {
		if (!file.exists()) {
			try (RandomAccessFile zeros = new RandomAccessFile(file, "rw")) {
				zeros.setLength(size);
			}
		}
		int at = name.indexOf(";pos=");
		long position = at < 0 ? 0 : Long.parseLong(name.substring(at + 5));
		return FileChannel.open(file.toPath(), option).position(position);
	}
}
