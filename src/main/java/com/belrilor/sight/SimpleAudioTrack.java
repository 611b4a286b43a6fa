/*
 * Wraps one streaming AudioTrack: init() must run once before playAudioTrack, which hands each
 * block of PCM bytes to the track as it arrives.
 */
package com.belrilor.sight;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays PCM sound as it comes, on a streaming AudioTrack.
 */
public class SimpleAudioTrack {
	private int sampleRate;
	private int channelConfig;
	private int format;
	private AudioTrack track;

	public SimpleAudioTrack(int sampleRate, int channelConfig, int format) {
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.format = format;
	}

	public void init() {
		int size = AudioTrack.getMinBufferSize(sampleRate, channelConfig, format);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, format,
				Math.max(size, sampleRate), AudioTrack.MODE_STREAM);
		track.play();
	}

	public void playAudioTrack(byte[] data, int offset, int length) {
		track.write(data, offset, length);
	}
}
