// Stand-in for the DoJa runtime's audio presenter: plays on the JDK's MIDI sequencer,
// taken without a synthesizer so that it runs with no sound device.
package com.nttdocomo.ui;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

public class AudioPresenter implements MediaPresenter {
	/** Media event type: the sound has played to its end. */
	public static final int AUDIO_COMPLETE = 3;
	private static final int END_OF_TRACK = 47;

	private final Sequencer sequencer;
	private MediaListener listener;
	private MediaManager.Sound sound;

	private AudioPresenter() {
		try {
			sequencer = MidiSystem.getSequencer(false);
			sequencer.open();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		sequencer.addMetaEventListener((MetaMessage message) -> {
			// Only the end of the track is reported, as AUDIO_COMPLETE; DoJa's presenter also
			// reports when play starts and stops.
			if (message.getType() == END_OF_TRACK && listener != null) {
				listener.mediaAction(this, AUDIO_COMPLETE, 0);
			}
		});
	}

	public static AudioPresenter getAudioPresenter() {
		return new AudioPresenter();
	}

	public void setMediaListener(MediaListener listener) {
		this.listener = listener;
	}

	public synchronized void setSound(MediaSound sound) {
		this.sound = (MediaManager.Sound) sound;
	}

	/** Plays the current sound from its beginning. */
	public synchronized void play() {
		try {
			sequencer.stop();
			sequencer.setSequence(sound.sequence);
			sequencer.setTickPosition(0);
			sequencer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void stop() {
		sequencer.stop();
	}
}
