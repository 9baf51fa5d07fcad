package com.CalleLio.Inteks.org;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.FileOutputStream;

/**
 * Starts the app as the phone's launcher does, on the phone stand-in:
 * mvn -q test -Dtest=Start
 * RootCheck runs the root check; each activity the app starts is launched in turn (the host's
 * part) up to the main screen, whose tabs and texts are printed; the screen goes to
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends PhoneTest
{
	@Test
	public void start() throws Exception
	{
		ShadowProcess.setPid((int) ProcessHandle.current().pid()); // menu Exit ends this program
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.CalleLio.Inteks.org", RootCheck.class.getName());
		RootCheck check = Robolectric.buildActivity(RootCheck.class, launch).setup().get();
		for (int i = 0; i < 1000 && !check.isFinishing(); i++) // the root check runs on its own thread
		{
			Thread.sleep(10);
			idle();
		}
		Activity a = check;
		for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; )
		{
			System.out.println("starts " + next.getComponent().getClassName());
			Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			a = Robolectric.buildActivity(c, next).setup().get();
			idle();
		}
		View screen = a.getWindow().getDecorView();
		if (screen.getWidth() == 0)
		{
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
		}
		ViewPager pager = (ViewPager) a.findViewById(R.id.myViewPager);
		for (int i = 0; pager != null && i < pager.getAdapter().getCount(); i++)
		{
			System.out.println("== " + pager.getAdapter().getPageTitle(i));
			Fragment tab = ((FragmentActivity) a).getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
			if (tab != null && tab.getView() != null)
				printTexts(tab.getView());
		}
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void printTexts(View v)
	{
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			printTexts(((ViewGroup) v).getChildAt(i));
	}
}
