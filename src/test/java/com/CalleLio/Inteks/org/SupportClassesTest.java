/*
 * Runs two library classes under Robolectric and checks fixed expected results. The first test
 * fills a g instance's fields by reflection, with three keys, three values and a count of 3, then
 * checks lookups, the count, a clone and toString against those inputs. The second test swaps in a
 * shadow for the platform EdgeEffect and drives an a instance through a fixed call sequence,
 * checking each boolean result.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.d.g;
import android.support.v4.e.a;
import android.widget.EdgeEffect;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

public class SupportClassesTest extends PhoneTest
{
	/** g has no put or remove: its arrays are filled directly, with one removed entry. */
	@Test
	public void sparseMapCompactsClonesAndClears()
	{
		g<Object> m = new g<Object>();
		Object removed = ReflectionHelpers.getStaticField(g.class, "a");
		// The entry at index 1 is g's static marker, and index 2 holds the map itself.
		Object[] values = { "x", removed, m, null, null, null, null, null, null, null };
		ReflectionHelpers.setField(m, "c", new int[] { 1, 2, 3, 0, 0, 0, 0, 0, 0, 0 });
		ReflectionHelpers.setField(m, "d", values);
		ReflectionHelpers.setField(m, "e", 3);
		ReflectionHelpers.setField(m, "b_2", true);

		assertEquals(3, m.a(1));
		// The count falls from 3 to 2 and the third value slot is nulled in place.
		assertEquals(2, m.b());
		assertEquals(m, m.b(1));
		assertEquals(null, values[2]);
		// The map stored as its own value prints as "(this Map)".
		assertEquals("{1=x, 3=(this Map)}", m.toString());

		@SuppressWarnings("unchecked")
		g<Object> copy = (g<Object>) m.clone();
		copy.c();
		assertEquals("{}", copy.toString());
		// Clearing the clone leaves the original's count and first value unchanged.
		assertEquals(2, m.b());
		assertEquals("x", m.b(0));
		assertEquals("{}", new g<Object>(0).toString());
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
		a glow = new a(RuntimeEnvironment.getApplication());
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		glow.a(200, 100);
		assertTrue(glow.a());
		assertTrue(glow.a(0.5f));
		assertFalse(glow.a());
		assertTrue(glow.a(canvas));
		assertFalse(glow.c());
		glow.b();
		assertTrue(glow.a());
		assertFalse(glow.a(canvas));
	}
}
