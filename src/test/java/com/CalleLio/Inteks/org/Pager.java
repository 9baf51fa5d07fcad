package com.CalleLio.Inteks.org;

import android.support.v4.view.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app's main screen as the launcher opens it, moved to a tab as showTab does. */
final class Pager
{
	static ActivityController<myXperiaPager> start()
	{
		return Robolectric.buildActivity(myXperiaPager.class).setup();
	}

	/** The tab's fragment, made by MyPagerAdapter and now visible (so initialised). */
	@SuppressWarnings("unchecked")
	static <T> T showTab(myXperiaPager a, int titleRes)
	{
		a.showTab(titleRes);
		PhoneTest.idle();
		int pos = ((ViewPager) a.findViewById(R.id.myViewPager)).getCurrentItem();
		return (T) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.myViewPager + ":" + pos);
	}
}
