/*
 * Activity with seek bars for six audio streams and an equalizer band used as bass boost. onResume
 * loads each stream's maximum and current volume into its bar. Only releasing a bar applies a
 * value: onStopTrackingTouch sets that stream's volume and plays a short beep on it, or sets the
 * equalizer's band 0. The equalizer is created in onCreate on API 9 and later. If the API is older
 * or creation fails, the bass bar and its label are hidden and the equalizer stays null, which
 * every later use checks.
 */
package com.CalleLio.Inteks.org;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.Elvazo.Inteks.org.myLogger;

@SuppressLint("NewApi")
public class VolumeControl extends Activity implements SeekBar.OnSeekBarChangeListener
{
	SeekBar ringerSeekBar;
	SeekBar notifySeekBar;
	SeekBar alarmSeekBar;
	SeekBar mediaSeekBar;
	SeekBar systemSeekBar;
	SeekBar voiceSeekBar;
	AudioManager audioManager;
	SeekBar bassBoostSeekBar;
	/**
	 * Null when the API is older than 9 or construction threw.
	 */
	private Equalizer equalizer;
	/**
	 * Kept so the previous beep's generator can be released before a new one is made.
	 */
	private ToneGenerator toneGenerator;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myLogger.LogInfo("VolCon onCreate");
		setContentView(R.layout.volumecontrol);

		ringerSeekBar = (SeekBar) findViewById(R.id.seekRinger);
		ringerSeekBar.setOnSeekBarChangeListener(this);

		notifySeekBar = (SeekBar) findViewById(R.id.seekNotify);
		notifySeekBar.setOnSeekBarChangeListener(this);

		alarmSeekBar = (SeekBar) findViewById(R.id.seekAlarm);
		alarmSeekBar.setOnSeekBarChangeListener(this);

		mediaSeekBar = (SeekBar) findViewById(R.id.seekMedia);
		mediaSeekBar.setOnSeekBarChangeListener(this);

		systemSeekBar = (SeekBar) findViewById(R.id.seekSystem);
		systemSeekBar.setOnSeekBarChangeListener(this);

		voiceSeekBar = (SeekBar) findViewById(R.id.seekVoice);
		voiceSeekBar.setOnSeekBarChangeListener(this);

		bassBoostSeekBar = (SeekBar) findViewById(R.id.seekBassBoost);
		bassBoostSeekBar.setOnSeekBarChangeListener(this);

		// The Equalizer class exists only from API level 9.
		if (Build.VERSION.SDK_INT < 9)
		{
			bassBoostSeekBar.setVisibility(View.GONE);
			findViewById(R.id.lbBassBoost).setVisibility(View.GONE);
		}
		else
		{
			try
			{
				// Highest priority on audio session 0, the global output mix, so the band affects
				// all playback.
				equalizer = new Equalizer(Integer.MAX_VALUE, 0);
			} 
			catch (Exception e)
			{
				myLogger.LogErr("no EQ", e);
				bassBoostSeekBar.setVisibility(View.GONE);
				findViewById(R.id.lbBassBoost).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Left empty: volumes change only when a drag ends, not at every step.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Assigned here and used by onStopTrackingTouch, which relies on onResume having run
		// first.
		audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

		ringerSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
		int ringPos = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		ringerSeekBar.setProgress(ringPos);

		notifySeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		int notifyPos = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		notifySeekBar.setProgress(notifyPos);

		alarmSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		int alarmPos = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		alarmSeekBar.setProgress(alarmPos);

		mediaSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		int mediaPos = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mediaSeekBar.setProgress(mediaPos);

		systemSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
		int systemPos = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		systemSeekBar.setProgress(systemPos);

		voiceSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		int voicePos = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		voiceSeekBar.setProgress(voicePos);
		
		if (Build.VERSION.SDK_INT >= 9 && equalizer != null)
		{
			// While the equalizer is disabled the bar shows 0, and its maximum is not updated.
			short progress = 0;
			if (equalizer.getEnabled())
			{
				// Upper bound of the band-level range in millibels, used as the bar's maximum.
				short maxLevel = equalizer.getBandLevelRange()[1];
				bassBoostSeekBar.setMax(maxLevel);
				progress = equalizer.getBandLevel((short)0);
			}
			bassBoostSeekBar.setProgress(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		int pos = seekBar.getProgress();
		// -1: not a volume bar (STREAM_VOICE_CALL is 0)
		int streamType = -1;
		if (seekBar == ringerSeekBar)
			streamType = AudioManager.STREAM_RING;
		if (seekBar == notifySeekBar)
			streamType = AudioManager.STREAM_NOTIFICATION;
		if (seekBar == alarmSeekBar)
			streamType = AudioManager.STREAM_ALARM;
		if (seekBar == mediaSeekBar)
			streamType = AudioManager.STREAM_MUSIC;
		if (seekBar == systemSeekBar)
			streamType = AudioManager.STREAM_SYSTEM;
		if (seekBar == voiceSeekBar)
			streamType = AudioManager.STREAM_VOICE_CALL;
		// Also skips the bass bar, which maps to no stream.
		if(streamType >= 0)
		{
			// Flag 0 sets the volume without showing the system volume UI.
			audioManager.setStreamVolume(streamType, pos, 0);
			try
			{
				if (toneGenerator != null)
					toneGenerator.release();
				// Releasing the old generator first means only one exists at a time. 80 is the
				// beep volume on a 0–100 scale, played on the stream just changed, so the user
				// hears the new level.
				toneGenerator = new ToneGenerator(streamType, 80);
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
			} catch (Exception e)
			{
				String err = e.getMessage();
				Log.e("inteks", "play beep:" + err);
			}
		}
		
		if (seekBar == bassBoostSeekBar && Build.VERSION.SDK_INT >= 9 && equalizer != null)
		{
			// Example: releasing at 1200 enables the equalizer and sets band 0 to 1200 millibels.
			// Releasing at 0 resets the band and disables the equalizer, so onResume shows 0
			// afterwards.
			if(pos > 0)
			{
				equalizer.setEnabled(true);
				equalizer.setBandLevel((short)0, (short)pos);
			}
			else
			{
				equalizer.setBandLevel((short)0, (short)0);
				equalizer.setEnabled(false);
			}
		}
	}
}
