package com.ixvelix.valuer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric, the app's host here, calls onPrepareDialog only when it creates a managed dialog;
 * Android calls it on every showDialog, which the HIN and progress dialogs rely on. This shadow lets
 * Activity.showDialog run as Android's own (robolectric.properties names it).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@Implementation
	@Override
	protected void showDialog(int id) {
		reflector(ActivityReflector.class, realActivity).showDialog(id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
