package cc.chess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.fics.StandInServer;

import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login from the main menu's "play online" dialog against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineLoginTest {

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	/** Idles the main looper until s gives a non-null, non-false value (10 s at most). */
	static <T> T await(Supplier<T> s) {
		long end = System.currentTimeMillis() + 10000;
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

	/** Opens the login dialog from the main menu, fills in its fields and presses sign in. */
	static AlertDialog signIn(MainActivity main, String user, String pass) {
		main.findViewById(R.id.button_play_online).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.edit_user)).setText(user);
		((EditText) login.findViewById(R.id.edit_pass)).setText(pass);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return login;
	}

	/** Signs in and returns the text of the alert that follows (after the progress dialog, if any), closing it. */
	static String error(MainActivity main, String user, String pass) {
		AlertDialog login = signIn(main, user, pass);
		AlertDialog alert = await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != login && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
		});
		String text = shadowOf(alert).getMessage().toString();
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		return text;
	}

	/** Logs in from a fresh main menu and opens the lobby the app starts. */
	static FICSActivity logIn(String user, String pass) {
		MainActivity main = OptionsActivityTest.startMain();
		signIn(main, user, pass);
		Intent lobby = await(() -> shadowOf(main).getNextStartedActivity());
		assertEquals(FICSActivity.class.getName(), lobby.getComponent().getClassName());
		return Robolectric.buildActivity(FICSActivity.class, lobby).setup().get();
	}

	/** Presses log out in the lobby and confirms. */
	static void logOut(FICSActivity lobby) {
		String name = ((TextView) lobby.findViewById(R.id.text_header)).getText().toString();
		lobby.findViewById(R.id.button_log_out).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lobby.isFinishing());
		// the app logs out in the background: the next login starts once the server has let go
		try (StandInServer.Client guest = new StandInServer.Client()) {
			FICSActivityTest.gone(guest, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void guestAndRegisteredUserReachTheLobby() {
		FICSActivity guest = logIn("guest", "");
		// the header shows the name the server gave the guest
		assertTrue(((TextView) guest.findViewById(R.id.text_header)).getText().toString().matches("Guest[A-Z]{4}"));
		logOut(guest);

		MainActivity main = OptionsActivityTest.startMain();
		signIn(main, "Alice", "secret");
		Intent lobby = await(() -> shadowOf(main).getNextStartedActivity());
		assertEquals("Alice", lobby.getStringExtra("username"));
		assertEquals("secret", lobby.getStringExtra("password"));
		// the login that worked fills the dialog when it is shown again
		main.findViewById(R.id.button_play_online).performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alice", ((EditText) again.findViewById(R.id.edit_user)).getText().toString());
		assertEquals("secret", ((EditText) again.findViewById(R.id.edit_pass)).getText().toString());
		again.cancel();
		logOut(Robolectric.buildActivity(FICSActivity.class, lobby).setup().get());
	}

	@Test
	public void loginErrorsAreShownAndSignUpOpensTheRegisterPage() {
		MainActivity main = OptionsActivityTest.startMain();
		assertEquals(main.getString(R.string.incorrect_name_length), error(main, "ab", ""));
		assertEquals(main.getString(R.string.invalid_password), error(main, "Alice", "wrong"));
		assertEquals(main.getString(R.string.invalid_password), error(main, "Nobody", "pw"));
		assertEquals("\"Bob\" " + main.getString(R.string.already_registered), error(main, "Bob", ""));
		assertEquals(main.getString(R.string.incorrect_username), error(main, "abc1x", ""));
		// the next login's "exit" to that connection, still at its login prompt, no longer takes it in as a guest
		logOut(logIn("Alice", "secret"));

		main.findViewById(R.id.button_play_online).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_sign_up).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.freechess.org/Register/", web.getDataString());
	}
}
