package cc.chess;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as on a device: Robolectric's showDialog calls onPrepareDialog before the dialog
 * is created (its views are not there yet); this runs Android's own showDialog/dismissDialog/removeDialog.
 * Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity {
	@RealObject private Activity activity;

	@ForType(Activity.class)
	interface Real {
		@Direct boolean showDialog(int id, Bundle args);
		@Direct void dismissDialog(int id);
		@Direct void removeDialog(int id);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Real.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Real.class, activity).removeDialog(id);
	}
}
