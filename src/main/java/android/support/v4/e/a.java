/*
 * Wraps one edge-effect object, held untyped in field a, and forwards each call on it to the
 * strategy in b_2, which is chosen once per class load from the SDK level. From API 14 the
 * strategy b passes every call to the static methods of android.support.v4.e.b. Below that, a_2
 * creates nothing and answers with fixed results, so the same calling code runs on both.
 */
package android.support.v4.e;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;

public class a
{
 // uses the platform implementation from API level 14 on
 static class b implements c
 {
	    @Override
	    public boolean a(Object edgeEffect, Canvas canvas)
	    {
	      return android.support.v4.e.b.a(edgeEffect, canvas);
	    }

	    @Override
	    public Object a(Context context)
	    {
	      return android.support.v4.e.b.a(context);
	    }

	    @Override
	    public boolean c(Object edgeEffect)
	    {
	      return android.support.v4.e.b.c(edgeEffect);
	    }

	    @Override
	    public boolean a(Object edgeEffect)
	    {
	    	return android.support.v4.e.b.a(edgeEffect);
	    }

	    @Override
	    public boolean a(Object edgeEffect, float amount)
	    {
	      return android.support.v4.e.b.a(edgeEffect, amount);
	    }

	    @Override
	    public void b(Object edgeEffect)
	    {
	      android.support.v4.e.b.b(edgeEffect);
	    }

	    @Override
	    public void a(Object edgeEffect, int width, int height)
	    {
	      android.support.v4.e.b.a(edgeEffect, width, height);
	    }
 }

 // no-op implementation for older platforms
 static class a_2
  implements c
 {
	    @Override
	    public boolean a(Object edgeEffect, Canvas canvas)
	    {
	      return false;
	    }

	    @Override
	    public Object a(Context context)
	    {
	      // Returning null leaves the wrapper's field a null, and each later call hands that null
	      // back to these no-op methods.
	      return null;
	    }

	    @Override
	    public boolean c(Object edgeEffect)
	    {
	      return false;
	    }

	    @Override
	    public boolean a(Object edgeEffect)
	    {
	      // This is the only boolean method here that answers true; the other three answer false.
	      return true;
	    }

	    @Override
	    public boolean a(Object edgeEffect, float amount)
	    {
	      return false;
	    }

	    @Override
	    public void b(Object edgeEffect)
	    {
	    }

	    @Override
	    public void a(Object edgeEffect, int width, int height)
	    {
	    }
 }

 /**
  * The edge effect travels as Object, so neither this interface nor a_2 names a platform type for
  * it.
  */
 interface c
 {
	    boolean a(Object edgeEffect, Canvas canvas);

	    Object a(Context context);

	    boolean c(Object edgeEffect);

	    boolean a(Object edgeEffect);

	    boolean a(Object edgeEffect, float amount);

	    void b(Object edgeEffect);

	    void a(Object edgeEffect, int width, int height);
 }
  
 /**
  * Static and shared by all instances; it is set in the static block before any constructor can
  * run.
  */
 private static c b_2;
 private Object a;
 
 static
 {
   if (Build.VERSION.SDK_INT >= 14)
   b_2 = new b();
   else
   b_2 = new a_2();   
 }

 public a(Context context)
 {
	 a = b_2.a(context);
 }

 public boolean a(Canvas canvas)
 {
	 return b_2.a(a, canvas);
 }

 public boolean a()
 {
	 return b_2.a(a);
 }

 public boolean a(float amount)
 {
	 return b_2.a(a, amount);
 }

 public void b()
 {
	 b_2.b(a);
 }

 public void a(int width, int height)
 {
	 b_2.a(a, width, height);
 }

 public boolean c()
 {
	 return b_2.c(a);
 }
}
