/*
 * Checks both support classes through their public calls under Robolectric. The sparse-array test
 * plants raw arrays by reflection, so each read depends on the compaction that the first indexed
 * call runs. The edge-effect test uses a shadow so calls reach a live platform effect, whose state
 * it follows from finished, through a pull, and back.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.widget.EdgeEffect;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

public class SupportClassesTest extends PhoneTest
{
	/** SparseArrayCompat has no put or remove: its arrays are filled directly, with one removed entry. */
	@Test
	public void sparseMapCompactsClonesAndClears()
	{
		SparseArrayCompat<Object> m = new SparseArrayCompat<Object>();
		Object removed = ReflectionHelpers.getStaticField(SparseArrayCompat.class, "DELETED");
		// The map holds itself at key 3, so toString must take its self-reference branch.
		Object[] values = { "x", removed, m, null, null, null, null, null, null, null };
		ReflectionHelpers.setField(m, "mKeys", new int[] { 1, 2, 3, 0, 0, 0, 0, 0, 0, 0 });
		ReflectionHelpers.setField(m, "mValues", values);
		ReflectionHelpers.setField(m, "mSize", 3);
		ReflectionHelpers.setField(m, "mGarbage", true);

		// This first indexed read compacts the arrays: key 3 moves from position 2 to 1, and mSize
		// drops from 3 to 2.
		assertEquals(3, m.keyAt(1));
		assertEquals(2, m.size());
		assertEquals(m, m.valueAt(1));
		// values is the array the map holds, so gc's nulling of the vacated slot shows here.
		assertEquals(null, values[2]);
		assertEquals("{1=x, 3=(this Map)}", m.toString());

		// The clone owns copied arrays, so clearing it leaves the original's two entries in place.
		SparseArrayCompat<Object> copy = m.clone();
		copy.clear();
		assertEquals("{}", copy.toString());
		assertEquals(2, m.size());
		assertEquals("x", m.valueAt(0));
		assertEquals("{}", new SparseArrayCompat<Object>(0).toString());
	}

	/** Robolectric's own EdgeEffect shadow turns every effect off; this one keeps the glow. */
	@Implements(EdgeEffect.class)
	public static class Glow
	{
		@Implementation
		protected int getCurrentEdgeEffectBehavior()
		{
			return 0; // glow
		}
	}

	@Test
	@Config(shadows = Glow.class)
	public void edgeGlowReachesEdgeEffect()
	{
		EdgeEffectCompat glow = new EdgeEffectCompat(RuntimeEnvironment.getApplication());
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		glow.setSize(200, 100);
		assertTrue(glow.isFinished());
		// Only the SDK 14 path can return true here, since BaseEdgeEffectImpl always returns
		// false.
		assertTrue(glow.onPull(0.5f));
		assertFalse(glow.isFinished());
		assertTrue(glow.draw(canvas));
		assertFalse(glow.onRelease());
		// After finish the effect is done, so draw has nothing left to paint.
		glow.finish();
		assertTrue(glow.isFinished());
		assertFalse(glow.draw(canvas));
	}
}
