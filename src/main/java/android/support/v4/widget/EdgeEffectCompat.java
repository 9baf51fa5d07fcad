/*
 * Lets scrolling code use an edge effect on any SDK level through one API. The static block picks
 * an implementation once, when the class loads. Each instance then holds the opaque object that
 * implementation's newEdgeEffect returned and hands it to every call. Under BaseEdgeEffectImpl
 * every call does nothing: draw, onPull and onRelease return false and isFinished returns true.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;

public class EdgeEffectCompat
{
 // uses the platform implementation from API level 14 on
 static class EdgeEffectIcsImpl implements EdgeEffectImpl
 {
	    @Override
	    public boolean draw(Object edgeEffect, Canvas canvas)
	    {
	      return EdgeEffectCompatIcs.draw(edgeEffect, canvas);
	    }

	    @Override
	    public Object newEdgeEffect(Context context)
	    {
	      return EdgeEffectCompatIcs.newEdgeEffect(context);
	    }

	    @Override
	    public boolean onRelease(Object edgeEffect)
	    {
	      return EdgeEffectCompatIcs.onRelease(edgeEffect);
	    }

	    @Override
	    public boolean isFinished(Object edgeEffect)
	    {
	    	return EdgeEffectCompatIcs.isFinished(edgeEffect);
	    }

	    @Override
	    public boolean onPull(Object edgeEffect, float amount)
	    {
	      return EdgeEffectCompatIcs.onPull(edgeEffect, amount);
	    }

	    @Override
	    public void finish(Object edgeEffect)
	    {
	      EdgeEffectCompatIcs.finish(edgeEffect);
	    }

	    @Override
	    public void setSize(Object edgeEffect, int width, int height)
	    {
	      EdgeEffectCompatIcs.setSize(edgeEffect, width, height);
	    }
 }

 // no-op implementation for older platforms
 static class BaseEdgeEffectImpl
  implements EdgeEffectImpl
 {
	    @Override
	    public boolean draw(Object edgeEffect, Canvas canvas)
	    {
	      return false;
	    }

	    @Override
	    public Object newEdgeEffect(Context context)
	    {
	      return null;
	    }

	    @Override
	    public boolean onRelease(Object edgeEffect)
	    {
	      return false;
	    }

	    @Override
	    public boolean isFinished(Object edgeEffect)
	    {
	      // Reports true because there is no animation to finish, while the other queries report
	      // false.
	      return true;
	    }

	    @Override
	    public boolean onPull(Object edgeEffect, float amount)
	    {
	      return false;
	    }

	    @Override
	    public void finish(Object edgeEffect)
	    {
	    }

	    @Override
	    public void setSize(Object edgeEffect, int width, int height)
	    {
	    }
 }

 /**
  * The effect travels as an Object, so only the implementation touches its real type. Each method
  * must get the value returned by the same implementation's newEdgeEffect.
  */
 interface EdgeEffectImpl
 {
	    boolean draw(Object edgeEffect, Canvas canvas);

	    Object newEdgeEffect(Context context);

	    boolean onRelease(Object edgeEffect);

	    boolean isFinished(Object edgeEffect);

	    boolean onPull(Object edgeEffect, float amount);

	    void finish(Object edgeEffect);

	    void setSize(Object edgeEffect, int width, int height);
 }
  
 /**
  * Shared by all instances and assigned once in the static block, which runs before any
  * constructor, so it is set whenever an instance exists.
  */
 private static EdgeEffectImpl IMPL;
 /**
  * Created by IMPL.newEdgeEffect(context). Under BaseEdgeEffectImpl it is null and every call
  * ignores it.
  */
 private Object mEdgeEffect;
 
 static
 {
   // From SDK 14 calls go to EdgeEffectCompatIcs. Below that they go to the no-op BaseEdgeEffectImpl.
   if (Build.VERSION.SDK_INT >= 14)
   IMPL = new EdgeEffectIcsImpl();
   else
   IMPL = new BaseEdgeEffectImpl();   
 }

 public EdgeEffectCompat(Context context)
 {
	 // The context is used only by the chosen implementation. The base one ignores it and returns
	 // null, and the later calls accept that null.
	 mEdgeEffect = IMPL.newEdgeEffect(context);
 }

 public boolean draw(Canvas canvas)
 {
	 return IMPL.draw(mEdgeEffect, canvas);
 }

 public boolean isFinished()
 {
	 return IMPL.isFinished(mEdgeEffect);
 }

 public boolean onPull(float amount)
 {
	 return IMPL.onPull(mEdgeEffect, amount);
 }

 public void finish()
 {
	 IMPL.finish(mEdgeEffect);
 }

 public void setSize(int width, int height)
 {
	 IMPL.setSize(mEdgeEffect, width, height);
 }

 public boolean onRelease()
 {
	 return IMPL.onRelease(mEdgeEffect);
 }
}
