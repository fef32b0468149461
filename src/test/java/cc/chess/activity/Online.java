package cc.chess.activity;

import static org.junit.Assert.assertEquals;
import static cc.chess.activity.OnlineLoginTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import cc.chess.R;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Online screens against the stand-in server (with OnlineLoginTest's await, logIn, logOut): dialogs, next screen, board taps. */
final class Online {
	private Online() {
	}

	/** The showing alert dialog with this title, once it is there. */
	static AlertDialog dialog(Activity a, int title) {
		return await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && a.getString(title).equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
		});
	}

	/** Follows the next activity the given one starts (waiting for it) and sets it up. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = await(() -> shadowOf(from).getNextStartedActivity());
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets the app's sounds load (the host's MediaPlayer knows no media unless told). */
	static void sounds() {
		for (int id : new int[] { R.raw.move, R.raw.applause }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://cc.chess/" + id), new ShadowMediaPlayer.MediaInfo(100, 0));
		}
	}

	/** The board square named like "e2". */
	static ImageView square(String name) {
		for (ImageView v : ChessGameActivity.imageViews) {
			ChessGameActivity.SquareView s = (ChessGameActivity.SquareView) v.getTag();
			if (s.x == name.charAt(0) - 'a' && s.y == name.charAt(1) - '1') {
				return v;
			}
		}
		throw new AssertionError(name);
	}

	/** Taps from and to ("e2e4"). */
	static void move(String m) {
		square(m.substring(0, 2)).performClick();
		square(m.substring(2)).performClick();
	}

	static void press(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
