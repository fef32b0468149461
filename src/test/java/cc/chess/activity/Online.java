package cc.chess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import cc.chess.R;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Online screens against the stand-in server: waiting for the app's reader thread, login, board taps. */
final class Online {
	private Online() {
	}

	/** Idles the main looper until s gives a non-null, non-false value (15 s at most). */
	static <T> T await(Supplier<T> s) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = s.get();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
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

	/** Logs in through the main menu's online dialog and opens the lobby. */
	static FICSActivity logIn(String user, String pass) {
		sounds();
		MainActivity main = OptionsActivityTest.startMain();
		main.findViewById(R.id.button_play_online).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.edit_user)).setText(user);
		((EditText) login.findViewById(R.id.edit_pass)).setText(pass);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return next(main, FICSActivity.class);
	}

	static void logOut(FICSActivity lobby) {
		lobby.findViewById(R.id.button_log_out).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
