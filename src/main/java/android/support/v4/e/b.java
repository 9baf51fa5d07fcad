/*
 * Each method takes the edge effect as a plain Object and casts it to EdgeEffect before the call,
 * so callers never handle the platform type. The Object must come from the Context factory here,
 * or the cast throws.
 */
package android.support.v4.e;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

/**
 * Forwards the edge-glow calls of a to the platform's EdgeEffect (API level 14 on).
 */
class b
{
	public static Object a(Context context)
	{
		return new EdgeEffect(context);
	}

	public static void a(Object edgeEffect, int width, int height)
	{
		((EdgeEffect) edgeEffect).setSize(width, height);
	}

	public static boolean a(Object edgeEffect)
	{
		return ((EdgeEffect) edgeEffect).isFinished();
	}

	public static void b(Object edgeEffect)
	{
		((EdgeEffect) edgeEffect).finish();
	}

	public static boolean a(Object edgeEffect, float deltaDistance)
	{
		((EdgeEffect) edgeEffect).onPull(deltaDistance);
		// onPull returns nothing, so every pull reports true.
		return true;
	}

	public static boolean c(Object edgeEffect)
	{
		EdgeEffect effect = (EdgeEffect) edgeEffect;
		effect.onRelease();
		// Release comes first, so the result tells whether the glow had already ended by then.
		return effect.isFinished();
	}

	public static boolean a(Object edgeEffect, Canvas canvas)
	{
		return ((EdgeEffect) edgeEffect).draw(canvas);
	}
}
