/*
 * Tests the chat screen end to end against a running StandInServer, with two extra connected
 * clients that send and receive tells. The test opens a conversation from the lobby's players
 * dialog and checks the sent and received text bubbles. It also checks that a tell from a second
 * player raises a toast and is reached with the forward and back buttons, and that a tell split
 * across two socket reads arrives whole. Each assertion reads the views through the small helpers
 * `pick`, `name` and `bubbles`.
 */
package cc.chess.activity;

import static cc.chess.activity.Online.*;
import static cc.chess.activity.OnlineLoginTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.fics.StandInServer;
import cc.chess.fics.communication.FICSCommunicationImpl;
import cc.chess.fics.communication.FICSReaderThread;
import cc.chess.manager.ChatManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * The server is started once per class, before any test connects or logs in.
	 */
	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	/** Opens the players dialog's row for name by touching it. */
	private static void pick(Activity a, String name) {
		// The loop has no upper bound, so the named player must be listed in the dialog.
		ListView list = dialog(a, R.string.players).findViewById(R.id.list_players);
		for (int i = 0;; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Matching on the name plus a space keeps one name from matching a longer name that
			// starts with it.
			if (((TextView) row.findViewById(R.id.fics_player_name)).getText().toString().startsWith(name + " ")) {
				// A touch down and a touch up are dispatched rather than a click, so the row's
				// touch handling runs as it does on a device.
				row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
				row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
				return;
			}
		}
	}

	/**
	 * Returns the name shown as the other party of the conversation on screen.
	 */
	private static String name(ChatActivity a) {
		return ((TextView) a.findViewById(R.id.text_chatter_name)).getText().toString();
	}

	/**
	 * Each bubble holds either a left or a right text view, and the texts are joined with a '|'
	 * after each one, e.g. "me: hi|Bob: yo|".
	 */
	private static String bubbles(ChatActivity a) {
		ViewGroup c = a.findViewById(R.id.conversation_container);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < c.getChildCount(); i++) {
			TextView t = c.getChildAt(i).findViewById(R.id.chat_text_left);
			b.append((t != null ? t : (TextView) c.getChildAt(i).findViewById(R.id.chat_text_right)).getText()).append('|');
		}
		return b.toString();
	}

	@Test
	public void tellsBothWaysBetweenConversations() throws Exception {
		try (StandInServer.Client x = new StandInServer.Client(); StandInServer.Client y = new StandInServer.Client()) {
			FICSActivity lobby = logIn("guest", "");
			lobby.findViewById(R.id.button_chat).performClick();
			pick(lobby, x.name);
			ChatActivity a = next(lobby, ChatActivity.class);
			assertEquals(x.name, name(a));

			((EditText) a.findViewById(R.id.chat_input)).setText("h\u00e9llo <b>");
			a.findViewById(R.id.button_chat_send).performClick();
			String me = ((TextView) lobby.findViewById(R.id.text_header)).getText().toString();
			x.waitFor(me + "(U) tells you: h\\u00e9llo <b>", 5000);
			x.send("tell " + me + " hi \\u00fc");
			// The escape sent by x comes back as ü in the bubble, so escaping is undone on the way
			// in.
			await(() -> bubbles(a).equals(me + ": h\u00e9llo <b>|" + x.name + ": hi \u00fc|"));
			// Sending clears the input field.
			assertEquals("", ((EditText) a.findViewById(R.id.chat_input)).getText().toString());

			// a tell from someone else: a toast, and forward leads to that conversation
			y.send("tell " + me + " yo");
			await(() -> (y.name + ": yo").equals(ShadowToast.getTextOfLatestToast()));
			a.findViewById(R.id.button_forward).performClick();
			assertEquals(y.name, name(a));
			a.findViewById(R.id.button_back).performClick();
			assertEquals(x.name, name(a));
			// Once back on the first conversation, the back button is hidden.
			assertEquals(View.GONE, a.findViewById(R.id.button_back).getVisibility());

			// a tell that reaches the app in two reads, the first cut just after a prompt
			Iterator<String> reads = Arrays.asList("fics% \n\r" + x.name + "(U) tells you: sp", "lit\n\rfics% ").iterator();
			// The activity's private connection is read by reflection so a reader thread can feed
			// it scripted input.
			Field connection = ChatActivity.class.getDeclaredField("ficsCommunication");
			connection.setAccessible(true);
			// `run` is called on the test thread, so the two reads are processed before the next
			// line runs; once both are used, `read` throws.
			new FICSReaderThread(new InputStream() {
				public int read() {
					return -1;
				}

				public int read(byte[] b) throws IOException {
					if (!reads.hasNext())
						throw new IOException("no more reads");
					byte[] r = reads.next().getBytes();
					// Each chunk is copied to the start of the caller's buffer, and its length is
					// returned as the byte count.
					System.arraycopy(r, 0, b, 0, r.length);
					return r.length;
				}
			}, null, (FICSCommunicationImpl) connection.get(a)).run();
			await(() -> bubbles(a).endsWith(x.name + ": split|"));

			// invite: the players list opens the chosen player's conversation
			a.findViewById(R.id.button_invite).performClick();
			pick(a, y.name);
			assertEquals(y.name, name(a));
			assertTrue(bubbles(a).endsWith(y.name + ": yo|"));
			// Selecting context item 213 leaves y's conversation, after which x's is shown and a
			// single conversation remains.
			a.onContextItemSelected(new RoboMenuItem(213));
			assertEquals(x.name, name(a));
			assertEquals(1, ChatManager.getInstance().getNumberOfOngoingConversations());
			logOut(lobby);
		}
	}
}
