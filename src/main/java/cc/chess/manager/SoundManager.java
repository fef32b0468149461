/*
 * Plays sound effects through an Android SoundPool on the music stream. initSounds must run first,
 * because it sets the context, the pool (at most four streams at once) and the AudioManager that
 * every other method uses. addSound records the pool's sound id under a caller-chosen index, which
 * both play methods look up.
 */
package cc.chess.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import cc.chess.util.Logger;

import java.util.HashMap;

public class SoundManager {
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager mAudioManager;
	private Context mContext;

	/**
	 * Index must later be passed to playSound or playLoopedSound; a repeated index replaces the
	 * earlier pool id.
	 */
	public void addSound(int Index, int soundID) {
		mSoundPoolMap.put(Index, mSoundPool.load(mContext, soundID, 1));
	}

	public void playSound(int index) {
		Logger.log("PLAYING SOUND!");
		float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Relative volume from 0 to 1, e.g. level 5 of a maximum 15 plays both channels at about
		// 0.33.
		float streamVolume = streamVolumeCurrent / streamVolumeMax;
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
	}

	public void playLoopedSound(int index) {
		float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float streamVolume = streamVolumeCurrent / streamVolumeMax;
		// Loop -1 repeats until stopped, at the music stream's volume as in playSound.
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);

	}

	public void initSounds(Context theContext) {
		mContext = theContext;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

}
