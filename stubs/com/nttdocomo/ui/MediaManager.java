// Stand-in for the DoJa runtime's media manager: GIF pictures and Standard MIDI files,
// read through the Generic Connection Framework.
package com.nttdocomo.ui;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Hands out image and sound resources that load nothing until use(), which reads a picture via
 * ImageIO or a MIDI sequence via MidiSystem.
 */
public class MediaManager {
	public static MediaImage getImage(final String location) {
		return new MediaImage() {
			private Image image;

			public void use() throws IOException {
				try (InputStream in = Connector.openInputStream(location)) {
					java.awt.image.BufferedImage picture = ImageIO.read(in);
					if (picture == null) {
						throw new IOException("not a picture: " + location);
					}
					image = new Image(picture);
				}
			}

			public Image getImage() {
				return image;
			}
		};
	}

	public static MediaSound getSound(String location) {
		return new Sound(location);
	}

	static final class Sound implements MediaSound {
		private final String location;
		Sequence sequence;

		Sound(String location) {
			this.location = location;
		}

		public void use() throws IOException {
			try (InputStream in = new BufferedInputStream(Connector.openInputStream(location))) {
				sequence = MidiSystem.getSequence(in);
			} catch (InvalidMidiDataException e) {
				throw new IOException(e);
			}
		}
	}
}
