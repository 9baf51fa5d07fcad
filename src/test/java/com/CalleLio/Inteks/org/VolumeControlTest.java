/*
 * Runs the VolumeControl activity under Robolectric to check its six stream sliders and the bass
 * slider that drives an Equalizer. STREAMS and BARS are parallel arrays: entry i of each names the
 * same audio stream and its SeekBar. The second test installs a shadow whose Equalizer constructor
 * throws, to check that the bass controls are hidden when no equalizer can be built.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

public class VolumeControlTest extends PhoneTest
{
	static final int[] STREAMS = { AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION,
			AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM,
			AudioManager.STREAM_VOICE_CALL };
	static final int[] BARS = { R.id.seekRinger, R.id.seekNotify, R.id.seekAlarm, R.id.seekMedia,
			R.id.seekSystem, R.id.seekVoice };

	/** Each bar shows its stream; releasing one sets that stream and beeps; bass drives band 0. */
	@Test
	public void slidersShowAndSetVolumesAndBass()
	{
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		for (int i = 0; i < STREAMS.length; i++)
			am.setStreamVolume(STREAMS[i], i + 1, 0);
		ActivityController<VolumeControl> c = Robolectric.buildActivity(VolumeControl.class).setup();
		VolumeControl a = c.get();
		for (int i = 0; i < STREAMS.length; i++)
		{
			SeekBar bar = (SeekBar) a.findViewById(BARS[i]);
			assertEquals(am.getStreamMaxVolume(STREAMS[i]), bar.getMax());
			assertEquals(i + 1, bar.getProgress());
		}

		SeekBar media = (SeekBar) a.findViewById(R.id.seekMedia);
		media.setProgress(9);
		// The change applies on release, so onStopTrackingTouch is called by hand after
		// setProgress. Only music changes to 9, while voice call keeps its 6.
		a.onStopTrackingTouch(media);
		assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		// Releasing a volume bar also plays a beep, the first tone recorded by the shadow.
		assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());

		Equalizer eq = ReflectionHelpers.getField(a, "equalizer");
		// Sets the band level range to −1500..1500 on the activity's own equalizer, read from its
		// "equalizer" field.
		eq.setParameter(new int[] { 1 }, new short[] { -1500, 1500 }); // PARAM_LEVEL_RANGE
		SeekBar bass = (SeekBar) a.findViewById(R.id.seekBassBoost);
		assertEquals(View.VISIBLE, bass.getVisibility());
		bass.setProgress(50);
		// A bass value above zero enables the equalizer and sets band 0 to the bar's value, 50
		// here.
		a.onStopTrackingTouch(bass);
		assertTrue(eq.getEnabled());
		assertEquals(50, eq.getBandLevel((short) 0));
		// The pause and resume rebuild the bar from the equalizer: its max is the upper bound of
		// the range, and its progress is band 0's level.
		c.pause().resume();
		assertEquals(1500, bass.getMax());
		assertEquals(50, bass.getProgress());
		bass.setProgress(0);
		// Moving the bar to zero turns the effect off and resets band 0 to 0.
		a.onStopTrackingTouch(bass);
		assertFalse(eq.getEnabled());
		assertEquals(0, eq.getBandLevel((short) 0));
	}

	@Implements(Equalizer.class)
	public static class NoEqualizer
	{
		@Implementation
		protected void __constructor__(int priority, int audioSession)
		{
			// Throwing here makes every Equalizer construction fail, which is how the activity
			// meets a device with no effect engine.
			throw new UnsupportedOperationException("no effect engine");
		}
	}

	@Test
	@Config(shadows = NoEqualizer.class)
	public void bassHiddenWithoutEqualizer()
	{
		VolumeControl a = Robolectric.buildActivity(VolumeControl.class).setup().get();
		// Both the bar and its label are GONE, not just disabled, when the equalizer cannot be
		// made.
		assertEquals(View.GONE, a.findViewById(R.id.seekBassBoost).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.lbBassBoost).getVisibility());
	}
}
