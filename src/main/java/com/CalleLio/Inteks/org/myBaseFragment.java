/*
 * Base class for pager fragments. Each one loads its settings once, when it is both attached to a
 * myXperiaPager activity and visible, and saves them when hidden or paused. Subclasses supply the
 * layout id, view lookup, load and save. ConnectUiControls runs in onCreateView, then LoadSettings
 * and SetListener run together exactly once.
 */
package com.CalleLio.Inteks.org;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;

public abstract class myBaseFragment extends Fragment {

	protected myXperiaPager parent;
	SharedPreferences prefs;
	root rootShell;

	protected boolean _isVisibleToUser;
	protected boolean _isPause;
	public boolean Initialized;
	protected View settingsLayout;

	protected abstract void LoadSettings();

	protected abstract void ConnectUiControls();

	protected abstract void SaveSettings();

	protected abstract int GetLayoutId();

	/**
	 * Add all required event listeners.
	 */
	protected void SetListener() {

	};

	/**
	 * Saves only when the fragment is attached and initialized, and is either hidden or paused; a
	 * visible, running fragment is not saved.
	 */
	private void checksave() {
		if (parent == null)
			return;
		if (_isVisibleToUser) {
			if (!_isPause)
				return;
		}
		if (!Initialized)
			return;
		SaveSettings();
	}

	void onBecomeVisible() {
	}

	void initializeIfVisible() {
		if (parent == null)
			return;
		if (!_isVisibleToUser || Initialized)
			return;
		LoadSettings();
		SetListener();
		Initialized = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The host activity must be a myXperiaPager, or this cast throws.
		parent = (myXperiaPager) getActivity();
		rootShell=new root(parent);
		prefs = parent.getSharedPreferences("undervolting",
				ini.prefsmode);
		// The visibility hint may come before or after this call; whichever arrives second
		// performs the initialization.
		initializeIfVisible();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myLogger.LogInfo("Main onCreate");
		// The inflated layout is kept across view recreation, so ConnectUiControls runs only once.
		if (settingsLayout == null) {
			settingsLayout = inflater.inflate(GetLayoutId(), container, false);

			ConnectUiControls();

		}
		return settingsLayout;
	}

	@Override
	public void onPause() {
		_isPause = true;
		super.onPause();
		checksave();

	}

	@Override
	public void onResume() {
		_isPause = false;
		if (_isVisibleToUser)
			if (Initialized)
				onBecomeVisible();
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		_isVisibleToUser = isVisibleToUser;
		initializeIfVisible();
		checksave();
	}
}
