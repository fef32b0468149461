/*
 * Displays one-to-one chat conversations stored in the ChatManager singleton, sends typed messages
 * through the shared communication object, and receives incoming tells through the callback
 * interface. onCreate picks the conversation from the intent extras, and showConversation redraws
 * the bubble container from the stored messages. The forward and back buttons step through ongoing
 * conversations; at either end each arrow is swapped for a disabled placeholder view. The invite
 * button requests the online player list, playerList fills the adapter and opens the players
 * dialog, and choosing a player there switches to an existing conversation or starts a new one.
 * onResume must run before any send or player request, because it creates the handler and fetches
 * the communication object.
 */
package cc.chess.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cc.chess.R;
import cc.chess.fics.communication.FICSCommunicationCallback;
import cc.chess.fics.communication.FICSCommunicationImpl;
import cc.chess.fics.communication.FICSCommuntication;
import cc.chess.fics.communication.GameEnded;
import cc.chess.fics.communication.Style12Data;
import cc.chess.fics.data.ChatMessage;
import cc.chess.fics.data.FICSConversation;
import cc.chess.fics.data.FICSPlayer;
import cc.chess.fics.data.FingerData;
import cc.chess.fics.data.GameOffer;
import cc.chess.fics.data.HistoryItem;
import cc.chess.fics.data.ViewableGame;
import cc.chess.fics.handler.FICSHandler;
import cc.chess.manager.ChatManager;
import cc.chess.util.GameUtil;
import cc.chess.util.Logger;
import cc.chess.util.PlayerListAdapter;
import cc.chess.util.PlayerListListener;
import cc.chess.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the click listener for its own buttons, the server callback receiver and the
 * player-selection listener of the list adapter; only the chat, player-list and not-logged-in
 * callbacks do anything here.
 */
public class ChatActivity extends Activity implements OnClickListener,
		FICSCommunicationCallback, PlayerListListener {

	/**
	 * Name of the logged-in user, from the "username" extra; it labels own bubbles and is stored
	 * as sayer of outgoing and receiver of incoming messages.
	 */
	private String playerName;

	/**
	 * Null until onResume runs; the send branch of onClick and showPlayersDialog both call through
	 * it.
	 */
	private FICSCommuntication ficsCommunication;

	/**
	 * Shown while the player list is requested; playerList dismisses it, and cancelling it clears
	 * showPlayers.
	 */
	private ProgressDialog loadPlayersProgress;

	private PlayerListAdapter playerListAdapter;

	/**
	 * The list currently bound to the adapter; it points at either allPlayersList or
	 * filteredPlayerList, depending on the filter checkbox.
	 */
	private List<FICSPlayer> playerList;

	private List<FICSPlayer> allPlayersList;

	private List<FICSPlayer> filteredPlayerList;

	private FICSHandler handler;

	private static final int CLOSE_CONVERSATION_ID = 213;

	/**
	 * Gate for the playerList callback: set true on each request and false when the progress
	 * dialog is cancelled, so a reply arriving after cancellation does not open the dialog.
	 */
	private boolean showPlayers = true;

	private static final int DIALOG_PLAYERS = 0;

	/**
	 * Kept so that playerPressed can dismiss the dialog once a player is chosen.
	 */
	private Dialog playersDialog = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);

		playerListAdapter = new PlayerListAdapter(this, this);
		// The "newConversation" extra takes precedence; only when it is absent is "createOrShow"
		// read. The displayed name is the text before "(", e.g. "alice(C)" gives "alice".
		String createParam = getIntent().getStringExtra("newConversation");
		boolean createNew = (createParam != null);
		if (!createNew) {
			createParam = getIntent().getStringExtra("createOrShow");
		}
		
		TextView chatName = (TextView) findViewById(R.id.text_chatter_name);
		String name = StringUtils.substringBefore(createParam, "(");
		chatName.setText(name);

		playerName = getIntent().getStringExtra("username");

		Button sendMessage = (Button) findViewById(R.id.button_chat_send);
		sendMessage.setOnClickListener(this);

		View invite = findViewById(R.id.button_invite);
		invite.setOnClickListener(this);

		registerForContextMenu(findViewById(R.id.clickable_name_in_chat));

		// With no name and no new conversation requested, the most recent conversation is shown;
		// otherwise a conversation under the name is created if missing and then fetched back from
		// the manager.
		if (name == null && !createNew) {
			FICSConversation conversation = ChatManager.getInstance().getMostRecentConversation();
			showConversation(conversation);
		} else {
			if (ChatManager.getInstance().getConversation(name) == null) {
				ChatManager.getInstance().startNewConversation(name);
			}
			FICSConversation conversation = ChatManager.getInstance().getConversation(name);
			showConversation(conversation);
		}
		// Button state is computed from the conversation just shown.
		showForwardBackButtons(ChatManager.getInstance().getConversation(chatName.getText().toString()));
	}

	/**
	 * Each arrow toggles between an active ImageButton, which gets this activity as click
	 * listener, and a disabled placeholder. When there are no ongoing conversations nothing is
	 * changed, so both keep their layout defaults.
	 */
	private void showForwardBackButtons(final FICSConversation conversation) {
		ChatManager chatManager = ChatManager.getInstance();
		if (chatManager.getNumberOfOngoingConversations() > 0) {
			if (chatManager.hasPrevious(conversation)) {
				ImageButton b = (ImageButton) findViewById(R.id.button_back);
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(this);
				findViewById(R.id.back_disabled).setVisibility(View.GONE);
			} else {
				ImageButton b = (ImageButton) findViewById(R.id.button_back);
				b.setVisibility(View.GONE);
				findViewById(R.id.back_disabled).setVisibility(View.VISIBLE);
			}
			if (chatManager.hasNext(conversation)) {
				ImageButton b = (ImageButton) findViewById(R.id.button_forward);
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(this);
				findViewById(R.id.forward_disabled).setVisibility(View.GONE);
			} else {
				ImageButton b = (ImageButton) findViewById(R.id.button_forward);
				b.setVisibility(View.GONE);
				findViewById(R.id.forward_disabled).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenuInfo menuinfo) {
		menu.setHeaderTitle(R.string.select_action);
		// The menu is opened from the partner's name view registered in onCreate, and offers only
		// the close action.
		menu.add(Menu.NONE, CLOSE_CONVERSATION_ID, Menu.NONE, R.string.close_conversation);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The next conversation is preferred, then the previous one. The neighbour is looked up
		// and shown before closeConversation removes the current one, because the lookups are
		// keyed by the current partner's name. With no neighbour, the header and bubbles are
		// cleared and both arrows disabled. Any item returns true.
		if (item.getItemId() == CLOSE_CONVERSATION_ID) {
			ChatManager chatManager = ChatManager.getInstance();
			TextView name = (TextView) findViewById(R.id.text_chatter_name);
			String chatWith = name.getText().toString();
			FICSConversation conversation = chatManager.getNextConversation(chatWith);
			if (conversation != null) {
				showConversation(conversation);
				chatManager.closeConversation(chatWith);
				showForwardBackButtons(conversation);
			} else {
				conversation = chatManager.getPreviousConversation(chatWith);
				if (conversation != null) {
					showConversation(conversation);
					chatManager.closeConversation(chatWith);
					showForwardBackButtons(conversation);
				} else {
					name = (TextView) findViewById(R.id.text_chatter_name);
					name.setText("");
					LinearLayout layout = (LinearLayout) findViewById(R.id.conversation_container);
					layout.removeAllViews();
					findViewById(R.id.button_forward).setVisibility(View.GONE);
					findViewById(R.id.forward_disabled).setVisibility(View.VISIBLE);
					findViewById(R.id.button_back).setVisibility(View.GONE);
					findViewById(R.id.back_disabled).setVisibility(View.VISIBLE);
					chatManager.closeConversation(chatWith);
				}
			}
		}
		return true;
	}

	/**
	 * A null conversation leaves the screen untouched. A message counts as own when its
	 * other-person name equals its receiver: outgoing messages set both to the partner, while
	 * incoming ones set receiver to playerName and other-person to the sayer.
	 */
	private void showConversation(final FICSConversation conversation) {
		if (conversation != null) {
			TextView name = (TextView) findViewById(R.id.text_chatter_name);
			name.setText(conversation.getParticipant());
			LinearLayout layout = (LinearLayout) findViewById(R.id.conversation_container);
			layout.removeAllViews();
			for (ChatMessage m : conversation.getConversation()) {
				boolean isMyMessage = m.getOtherPersonName().equals(m.getReceiver());
				addBubble(m.getMessage(), isMyMessage, m.getTimeStamp());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume so that a change made in the settings applies on return to this
		// screen.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean fullScreen = settings.getBoolean("fullscreen", false);
		if (fullScreen) {
			GameUtil.hideStatusBar(this);
		} else {
			GameUtil.showStatusBar(this);
		}
		// The handler is created once and reused; the communication instance is fetched with it on
		// each resume.
		if (handler == null) {
			handler = new FICSHandler(this);
		}
		ficsCommunication = FICSCommunicationImpl.getInstance(handler);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Creates the players dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_PLAYERS:
			LayoutInflater factory = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = factory.inflate(R.layout.playerlist,
					(ViewGroup) findViewById(R.id.player_container));
			ListView listView = (ListView) view.findViewById(R.id.list_players);
			listView.setAdapter(playerListAdapter);
			CheckBox check = (CheckBox) view.findViewById(R.id.check_filter_players);
			// The listener reads the playerListAdapter field at event time, so it updates
			// whichever adapter onPrepareDialog bound last.
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					if (isChecked) {
						playerList = filteredPlayerList;
					} else {
						playerList = allPlayersList;
					}
					playerListAdapter.setPlayerList(playerList);
					playerListAdapter.notifyDataSetChanged();
				}
			});
			builder = new AlertDialog.Builder(this);
			builder.setView(view);
			builder.setTitle(getString(R.string.players));
			builder.setCancelable(true).setNegativeButton(getString(R.string.cancel), null);
			dialog = builder.create();
			// Stored so that playerPressed can dismiss the dialog.
			playersDialog = dialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Binds the current player list to a fresh adapter each time the dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		if (id == DIALOG_PLAYERS) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			ListView listView = (ListView) alertDialog.findViewById(R.id.list_players);
			// The checkbox listener pushes its list to this field, so replacing the adapter here
			// keeps filtering tied to the visible list.
			playerListAdapter = new PlayerListAdapter(this, this);
			playerListAdapter.setPlayerList(playerList);
			listView.setAdapter(playerListAdapter);
			playersDialog = alertDialog;
		}
	}

	/**
	 * Binds the current player list to a fresh adapter each time the dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		if (id == DIALOG_PLAYERS) {
			ListView listView = (ListView) ((AlertDialog) dialog)
					.findViewById(R.id.list_players);
			playerListAdapter = new PlayerListAdapter(this, this);
			playerListAdapter.setPlayerList(playerList);
			listView.setAdapter(playerListAdapter);
			playersDialog = dialog;
		}
	}

	/**
	 * Sorts the received list in place. The adapter is first given the full list, but showDialog
	 * runs onPrepareDialog, which binds a fresh adapter to playerList, so the dialog opens on the
	 * filtered list.
	 */
	public void playerList(final List<FICSPlayer> players) {
		Logger.log("Got a list of " + players.size() + " players");
		if (!showPlayers) {
			return;
		}
		this.allPlayersList = players;
		Collections.sort(this.allPlayersList);
		createFilteredPlayerList();
		playerList = filteredPlayerList;
		playerListAdapter.setPlayerList(players);
		if (loadPlayersProgress != null && loadPlayersProgress.isShowing()) {
			loadPlayersProgress.dismiss();
		}
		// The reply can arrive after the activity has begun finishing, and showing a dialog at
		// that point is skipped.
		if (!isFinishing()) {
			showDialog(DIALOG_PLAYERS);
		}
	}

	/**
	 * Filters the player list to only contain players whose current state is blank.
	 */
	private void createFilteredPlayerList() {
		filteredPlayerList = new ArrayList<FICSPlayer>();
		if (allPlayersList != null) {
			for (FICSPlayer player : allPlayersList) {
				// Only a state equal to exactly one space passes; null states and any other value
				// are left out.
				if (player.getCurrentState() != null && player.getCurrentState().equals(" ")) {
					filteredPlayerList.add(player);
				}
			}
		}
	}

	public void onClick(final View v) {
		if (v.getId() == R.id.button_chat_send) {
			String chatWith = getChatterName();
			EditText input = (EditText) findViewById(R.id.chat_input);
			String message = input.getText().toString();
			// Whitespace-only input is ignored. An accepted message is shown as a bubble and
			// stored unencoded before the encoded form is sent to the partner.
			if (message != null && message.trim().equals("")) {
				return;
			}
			int length = getMessageLength(message);
			// Weighted limit of 200. For example, "hi é" counts 3 for "hi " plus 3 for "é", giving
			// 6; 67 non-ASCII characters give 201 and are rejected, while 66 give 198 and pass.
			if (getMessageLength(message) > 200) {
				showMessage(getString(R.string.message_is_too_long) + " " + getString(R.string.length) + ": " + length);
				return;
			}
			// A zero time stamp makes the bubble show the current time.
			addBubble(message, true, 0);
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setMessage(message);
			chatMessage.setSayer(playerName);
			chatMessage.setReceiver(chatWith);
			chatMessage.setOtherPersonName(chatWith);
			chatMessage.setTimeStamp(System.currentTimeMillis());
			ChatManager.getInstance().addToConversation(chatMessage);
			scrollToBottom();
			((EditText) findViewById(R.id.chat_input)).setText("");
			
			// Encode the message before telling it.
			String encodedMessage = ChatManager.encode(message);
			Logger.log("tell " + chatWith + " " + encodedMessage);
			ficsCommunication.tell(chatWith, encodedMessage);
		} else if (v.getId() == R.id.button_forward) {
			FICSConversation conversation = ChatManager.getInstance().getNextConversation(getChatterName());
			showConversation(conversation);
			scrollToBottom();
			if (!ChatManager.getInstance().hasNext(conversation)) {
				findViewById(R.id.button_forward).setVisibility(View.GONE);
				findViewById(R.id.forward_disabled).setVisibility(View.VISIBLE);
			}
			ImageButton b = (ImageButton) findViewById(R.id.button_back);
			findViewById(R.id.back_disabled).setVisibility(View.GONE);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(this);
		} else if (v.getId() == R.id.button_back) {
			FICSConversation conversation = ChatManager.getInstance().getPreviousConversation(getChatterName());
			showConversation(conversation);
			scrollToBottom();
			if (!ChatManager.getInstance().hasPrevious(conversation)) {
				findViewById(R.id.button_back).setVisibility(View.GONE);
				findViewById(R.id.back_disabled).setVisibility(View.VISIBLE);
			}
			ImageButton b = (ImageButton) findViewById(R.id.button_forward);
			findViewById(R.id.forward_disabled).setVisibility(View.GONE);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(this);
		} else if (v.getId() == R.id.button_invite) {
			showPlayersDialog();
		}
	}

	/**
	 * Printable ASCII characters count as one, everything else as three.
	 */
	private int getMessageLength(final String message) {
		// Characters from space (32) to '~' (126) count as one; tabs, newlines and each UTF-16
		// unit of other characters count three, so a surrogate pair costs 6. A null message gives
		// 0.
		int length = 0;
		if (message != null) {
			for (int i = 0; i < message.length(); i++) {
				char c = message.charAt(i);
				Logger.log("" + (int) c);
				if (c >= ' ' && c <= '~') {
					length++;
				} else {
					length = length + 3;
				}
			}
		}
		Logger.log("Length of message is: " + length);
		return length;
	}

	private String getChatterName() {
		TextView name = (TextView) findViewById(R.id.text_chatter_name);
		// Keeps the header text before "(" and trims it, e.g. "bob (2)" gives "bob".
		String participant = (String) name.getText();
		return StringUtils.substringBefore(participant, "(").trim();
	}

	/**
	 * Own messages use the left bubble layout labelled with playerName; others use the right
	 * layout labelled with the header name. The message text is HTML-escaped before it is
	 * embedded, so markup typed in chat is shown literally. The inflated view is appended at the
	 * bottom of the container.
	 */
	private void addBubble(final String message, final boolean me, final long timeStamp) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.conversation_container);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View res = null;
		TextView date = null;
		if (me) {
			res = inflater.inflate(R.layout.chatbubbleleft, null);
			TextView m = (TextView) res.findViewById(R.id.chat_text_left);
			m.setText(Html.fromHtml("<big><font color='#222222'><b>" + playerName + ": </b></font>"
					+ TextUtils.htmlEncode(message) + "</big>"));
			date = (TextView) res.findViewById(R.id.date1);
		} else {
			TextView name = (TextView) findViewById(R.id.text_chatter_name);
			res = inflater.inflate(R.layout.chatbubbleright, null);
			TextView m = (TextView) res.findViewById(R.id.chat_text_right);
			m.setText(Html.fromHtml("<big><font color='#222222'><b>" + name.getText() + ": </b></font>"
					+ TextUtils.htmlEncode(message) + "</big>"));
			date = (TextView) res.findViewById(R.id.date2);
		}
		// getTimeString treats 0 as the current time.
		if (timeStamp == 0) {
			date.setText(getTimeString(0));
		} else {
			date.setText(getTimeString(timeStamp));
		}
		layout.addView(res);
	}

	/**
	 * Hours and minutes are zero-padded to two digits. In 12-hour mode, 13:05 gives "01:05 pm",
	 * 12:30 gives "12:30 pm" and 00:07 gives "12:07 am"; in 24-hour mode, 9:05 gives "09:05".
	 */
	private String getTimeString(final long timeStamp) {
		String res = "";
		Calendar c = Calendar.getInstance();
		if (timeStamp != 0) {
			c.setTimeInMillis(timeStamp);
		}
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		if (!DateFormat.is24HourFormat(this)) {
			if (hour >= 12) {
				// noon is shown as 12, not 00
				int hour12 = (hour == 12 ? 12 : hour - 12);
				res = res + (hour12 < 10 ? ("0" + hour12) : hour12) + ":"
						+ (minute < 10 ? ("0" + minute) : minute) + " pm";
			} else {
				// midnight is shown as 12, not 00
				int hour12 = (hour == 0 ? 12 : hour);
				res = res + (hour12 < 10 ? ("0" + hour12) : hour12) + ":"
						+ (minute < 10 ? ("0" + minute) : minute) + " am";
			}
		} else {
			res = res + (hour < 10 ? ("0" + hour) : hour) + ":"
					+ (minute < 10 ? ("0" + minute) : minute);
		}
		return res;
	}

	/**
	 * Shows a progress dialog and requests the list of online players.
	 */
	private void showPlayersDialog() {
		// Reset on each request so that an earlier cancellation does not suppress this reply.
		showPlayers = true;
		// Indeterminate and cancelable; cancelling it drops a later playerList reply through
		// showPlayers.
		loadPlayersProgress = ProgressDialog.show(this, "", getString(R.string.loading_online_players), true, true);
		loadPlayersProgress.setOnCancelListener(new OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				if (loadPlayersProgress != null) {
					showPlayers = false;
				}
			}
		});
		ficsCommunication.getListOfAllPlayers();
	}

	@Override
	protected void onStart() {
		super.onStart();
		scrollToBottom();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Posted so that the scroll runs after the layout pass has measured newly added bubbles;
	 * scrolling at once could stop short of the last one.
	 */
	private void scrollToBottom() {
		final ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollview));
		scrollview.post(new Runnable() {
			public void run() {
				scrollview.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	private void showMessage(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Called by the adapter with a raw player entry; the name before "(" keys the conversation.
	 */
	public void playerPressed(final String player) {
		Logger.log("Player was pressed: " + player);
		String chatWith = StringUtils.substringBefore(player, "(");
		ChatManager chatManager = ChatManager.getInstance();
		FICSConversation conversation = chatManager.getConversation(chatWith);
		// For a new conversation, the header is set and the bubbles are cleared. Back is enabled
		// only when other conversations exist, and forward is disabled, so the code treats the new
		// conversation as having no next one.
		if (conversation == null) {
			chatManager.startNewConversation(chatWith);
			TextView chatterName =  (TextView) findViewById(R.id.text_chatter_name);
			chatterName.setText(chatWith);
			LinearLayout layout = (LinearLayout) findViewById(R.id.conversation_container);
			layout.removeAllViews();
			if (chatManager.getNumberOfOngoingConversations() > 1) {
				ImageButton b = (ImageButton) findViewById(R.id.button_back);
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(this);
				findViewById(R.id.back_disabled).setVisibility(View.GONE);
			}
			ImageButton b = (ImageButton) findViewById(R.id.button_forward);
			b.setVisibility(View.GONE);
			findViewById(R.id.forward_disabled).setVisibility(View.VISIBLE);
		} else {
			showConversation(conversation);
			showForwardBackButtons(conversation);
		}
		// The players dialog is dismissed after either branch.
		if (playersDialog != null && playersDialog.isShowing()) {
			playersDialog.dismiss();
		}
	}

	/**
	 * This screen ignores game, match, login and history events; these empty bodies only satisfy
	 * the callback interface.
	 */
	public void gameEnded(final GameEnded gameEnded) {
	}

	public void matchOffer(final String offer) {
	}

	public void matchOfferAccepted() {
	}

	public void matchOfferDeclined() {
	}

	public void matchOfferDeclinedWithCounterProposal(final String counterProposal) {
	}

	public void matchOfferWithdrawn() {
	}

	public void newGameMove(final Style12Data data) {
	}

	public void communicationError() {
	}

	/**
	 * parts[0] is the raw sayer and parts[1] the text, which is decoded with the counterpart of
	 * the encoding used when sending.
	 */
	public void chatMessage(final String[] parts) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean chatEnabled = settings.getBoolean("chatEnabled", true);
		// With chat disabled, the message is dropped entirely and not stored.
		if (!chatEnabled) {
			return;
		}
		String sayerRaw = parts[0];
		String message = parts[1];
		String sayer = StringUtils.substringBefore(sayerRaw, "(");
		message = ChatManager.decode(message);
		TextView chatterName = (TextView) findViewById(R.id.text_chatter_name);

		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setMessage(message);
		chatMessage.setSayer(sayer);
		chatMessage.setReceiver(playerName);
		chatMessage.setOtherPersonName(sayer);
		chatMessage.setTimeStamp(System.currentTimeMillis());
		// The message is stored whichever conversation is on screen, so switching to it later
		// shows the message.
		ChatManager.getInstance().addToConversation(chatMessage);

		// A message from the shown partner becomes a bubble. Others raise a toast, and the forward
		// arrow is enabled when more than one conversation exists.
		if (sayer.equals(chatterName.getText())) {
			addBubble(message, false, 0);
			scrollToBottom();
		} else {
			String cleanName = StringUtils.cleanUpPlayerName(sayer);
			Toast.makeText(this, cleanName + ": " + message, Toast.LENGTH_LONG).show();
			if (ChatManager.getInstance().getNumberOfOngoingConversations() > 1) {
				ImageButton b = (ImageButton) findViewById(R.id.button_forward);
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(this);
				findViewById(R.id.forward_disabled).setVisibility(View.GONE);
			}
		}
	}
	
	public void historyForUser(final List<HistoryItem> historyItems) {
	}

	public void connectedToFICS() {
	}
	
	public void chatUserNotLoggedIn() {
		// The current partner's name is inserted into the localized format string.
		showMessage(String.format(getString(R.string.user_not_logged_in), getChatterName()));
	}

	public void opponantSays(final String[] parts) {
		// An opponent's message goes through the same path as a tell.
		chatMessage(parts);
	}

	public void loggedIn(final String name, final String password) {
	}

	public void seekNotAvailable() {
	}

	public void noRatingHistoryForType() {
	}

	public void incorrectUserName() {
	}

	public void userAlreadyLoggedIn() {
	}

	public void invalidPassword() {
	}

	public void passwordChanged() {
	}

	public void userBanned() {
	}

	public void userNotLoggedIn() {
	}

	public void alreadyRegistered(final String userName) {
	}

	public void abortDeclined() {
	}

	public void abortRequested() {
	}

	public void blockSet() {
	}

	public void drawDeclined() {
	}

	public void drawRequested() {
	}

	public void gameOffers(final List<GameOffer> offers) {
	}

	public void newObserveMove(final Style12Data data) {
	}

	public void ratingHistory(final List<String> ratings) {
	}

	public void fingerData(final FingerData data) {
	}

	public void viewableGames(final List<ViewableGame> games) {
	}

	public void newGameWithUserRank(final String userRank) {
	}
}
