/*
 * Runs the signed-in lobby screen. Button presses become requests on the shared FICSCommuntication
 * object, and the replies come back through the FICSCommunicationCallback methods, which fill
 * lists and open numbered dialogs. Dialogs are built once in onCreateDialog and refreshed in
 * onPrepareDialog from fields such as viewableGamesList, playableGamesList, newProposal and
 * lastChallengee, so those fields must be set before showDialog is called. Two Handler loops run
 * alongside: one re-requests the game offers every six seconds while that list is open, and the
 * other logs the user out after thirty minutes without a click. A game starts only once both the
 * rating line and the first board update have arrived.
 */
package cc.chess.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.chess.R;
import cc.chess.fics.communication.FICSCommunicationCallback;
import cc.chess.fics.communication.FICSCommunicationImpl;
import cc.chess.fics.communication.FICSCommuntication;
import cc.chess.fics.communication.GameEnded;
import cc.chess.fics.communication.Style12Data;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own click listener, dialog-cancel listener and player-list listener, so the lobby
 * buttons, the list-loading progress dialogs and PlayerListAdapter all call back into this one
 * instance.
 */
public class FICSActivity extends Activity implements View.OnClickListener, FICSCommunicationCallback, DialogInterface.OnCancelListener, PlayerListListener
{

    /**
     * Dialog ids only have to differ from each other, and the two menu ids only from each other.
     * showDialog keeps one managed dialog per id, so the view and listeners built for an id are
     * reused on every later showing.
     */
    private static final int DIALOG_PLAY_GAME = 7;
    private static final int DIALOG_INACTIVITY = 5;
    private static final int MENU_PROBLEM = 2;
    private static final int MENU_CHAT = 1;
    private static final int DIALOG_CONNECTION_LOST = 4;
    private static final int DIALOG_PLAYABLE_GAMES = 3;
    private static final int DIALOG_VIEWABLE_GAMES = 2;
    private static final int DIALOG_USER_ALREADY_LOGGED_IN = 6;
    private static final int DIALOG_PLAYERS = 14;
    private static final int DIALOG_CREATE_GAME = 8;
    private static final int DIALOG_USER_NOT_LOGGED_IN = 9;
    /**
     * Like the other dialog ids, this value only matters in that no other dialog uses it.
     */
    private static final int DIALOG_LOG_OUT = 42378;
    private static final int DIALOG_MATCH_OFFER_DECLINED = 10;
    private static final int DIALOG_MATCH_OFFER_DECLINED_NEW_PROPOSAL = 11;
    private static final int DIALOG_MATCH_OFFER = 12;
    private static final int DIALOG_MATCH_OFFER_WITHDRAWN = 13;
    private Button listGames;
    private Button watchGames;
    private Button logout;
    private Button playGame;
    private Button profile;
    private Button quickGame;
    private Button createGame;
    private ImageButton chat;
    private ImageButton help;
    /**
     * Holds the play-game chooser so that the offers, quick-game and create-game paths can dismiss
     * it before their own progress or list dialog appears.
     */
    private Dialog startGameDialog;
    /**
     * Taken from the launching intent. newGameWithUserRank may replace it with the spelling the
     * server uses for the same name.
     */
    private String username;
    /**
     * An empty or null password hides the rated option in the create-game dialog. The value is
     * also passed on to ProfileActivity.
     */
    private String password;
    /**
     * Index of the single expanded row in the watch list, or -1 when no row is expanded. It is
     * reset to -1 whenever a new adapter is set on that list.
     */
    private int previousExpandedIndex = -1;
    /**
     * Same as previousExpandedIndex, but for the offer list. reinitList also clears it when a
     * refreshed list arrives.
     */
    private int previousExpandedIndexOffers = -1;
    /**
     * Replaced wholesale by each server reply. Each adapter sizes its expansion flags from its
     * list when it is constructed, so the list must be assigned before the adapter is built.
     */
    private List<ViewableGame> viewableGamesList;
    private List<GameOffer> playableGamesList;
    private PlayableGameListAdapter allGameOffersListAdapter;
    private ViewableGameListAdapter allGamesListAdapter;
    private ProgressDialog progressDialog;
    private ProgressDialog createGameProgressDialog;
    private FICSCommuntication ficsCommunication;
    private FICSHandler handler;
    /**
     * Set when the watch dialog is built. onPrepareDialog skips rebuilding the adapter within two
     * seconds of this, because onCreateDialog has just installed one for the same list.
     */
    private long gamesListCreatedTime;
    private long gamesListCreatedTimeOffers;
    private Dialog viewableGamesDialog = null;
    private Dialog playableGamesDialog = null;
    private Dialog matchOfferDialog = null;
    /**
     * False from the moment the offers button requests a list until gameOffers answers. gameOffers
     * reads it to tell a button request, which opens the dialog, from a timed refresh, which only
     * updates the rows. The refresh loop ticks only while it is true.
     */
    private boolean joinGameEnabled = true;
    /**
     * Blocks a second watch-list request until viewableGames, a cancel, or a connection error sets
     * it back to true.
     */
    private boolean viewGameEnabled = true;
    /**
     * Board state saved by newGameMove; startGame reads it once the rating line has also arrived.
     */
    private Style12Data dataToStartGameWith = null;
    /**
     * One of two halves of the start condition in startGame. Both halves are cleared in onResume,
     * so a game can start again after returning to this screen.
     */
    private boolean gameDataRecieved = false;
    private boolean rankRecieved = false;
    private String userRank = "";
    private String opponentRank = "";
    /**
     * Set while the user has an offer row expanded. gameOffers then drops incoming lists, so the
     * row being read is not replaced.
     */
    private boolean updateGamesPaused = false;
    /**
     * Keeps startGame from launching OnlineGameActivity a second time when later board updates
     * arrive for the same game.
     */
    private boolean gameStarted = false;
    /**
     * Set by the inactivity task after it logs out. Back and log out then simply finish, and a
     * later connection error shows the inactivity message instead of the generic one.
     */
    private boolean loggedOutInactivity = false;
    /**
     * Once set, back and log out close the screen without asking for confirmation.
     */
    private boolean alreadyLoggedIn = false;
    private long createTime = System.currentTimeMillis();
    /**
     * Name given in the last sendMatch. It fills the declined and not-logged-in messages, both
     * when those dialogs are built and when they are prepared again.
     */
    private String lastChallengee = null;
    /**
     * Raw server text of the latest incoming challenge or counter-proposal. It is parsed by the
     * message builders each time the matching dialog is built or prepared.
     */
    private String newProposal = null;
    /**
     * True between sendSeek and either a game start or a cancel of the waiting dialog. While it is
     * set, matchOfferDeclined is ignored.
     */
    private boolean seekOngoing = false;
    /** The last lastInteraction time */
    private long lastInteraction;
    private int lastYHelpButton = 0;
    /**
     * Ring image in the offers dialog. It is looked up once, when that dialog is first built, and
     * showProgress needs it to be non-null.
     */
    protected ImageView progressView;
    /**
     * Kept so reinitList can show or hide the empty-list text after a timed refresh, without
     * looking the view up again.
     */
    private TextView textViewNoAvailablePlayGames;
    /**
     * Points at either filteredPlayerList or allPlayersList, depending on the filter checkbox in
     * the players dialog.
     */
    private List<FICSPlayer> playerList;
    private List<FICSPlayer> allPlayersList;
    private List<FICSPlayer> filteredPlayerList;
    private ProgressDialog loadPlayersProgress;
    private PlayerListAdapter playerListAdapter;
    private Dialog playersDialog = null;
    /**
     * Cleared when the user cancels the players loading dialog, so the next playerList reply is
     * dropped. Dropping it sets the flag back to true.
     */
    private boolean showPlayers = true;
    /**
     * Time of the last accepted chat press. Presses within one second of it are ignored.
     */
    private long lastPressChat = 0;
    private long lastPressHelp = 0;
    /**
     * Read from the showads preference in onCreate, default true. When false the ad view stays
     * hidden.
     */
    private boolean showAds = true;
    /**
     * Chat choice from the create-game dialog. It is passed to OnlineGameActivity as the
     * chatEnabled extra.
     */
    private boolean isChatEnabled = true;

    /**
     * Row click handler for the watch list. It keeps the row position from bind time and toggles
     * that row's detail panel.
     */
    private class OnItemClickListener implements View.OnClickListener
    {

        private int mPosition;

        OnItemClickListener(int position)
        {
            mPosition = position;
        }

        @Override
        public void onClick(View v)
        {
            allGamesListAdapter.toggle(mPosition);
        }
    }

    /**
     * Row click handler for the offer list. Besides toggling the row, it pauses the timed refresh
     * while a row is open and restarts it when the row closes.
     */
    private class GameOfferOnItemClickListener implements View.OnClickListener
    {

        private int mPosition;

        GameOfferOnItemClickListener(int position)
        {
            mPosition = position;
        }

        @Override
        public void onClick(View v)
        {
            // to prevent from opening to many dialogs (and crashes) we keep
            // track of the progress. During the update, the
            // user can't expand the games
            if (updateCounter >= UPDATE_DELAY_SEC)
            {
                // updateCounter reaches UPDATE_DELAY_SEC when a refresh is requested, and it stays
                // at or above that value until gameOffers resets it to zero. Clicks in that window
                // are dropped.
                return;
            }

            // isExpanded is read before toggle runs, so true here means this click collapses the
            // row. The refresh is then rescheduled one second out; otherwise the pending refresh
            // is removed.
            if (allGameOffersListAdapter.isExpanded(mPosition))
            {
                // continue updating if previously nothing was set to be exppand
                updateGamesPaused = false;
                updateGamesHandler.removeCallbacks(mUpdateGamesTask);
                updateGamesHandler.postDelayed(mUpdateGamesTask, 1000);
            }
            else
            {
                // pause updating since the user expanded something
                updateGamesHandler.removeCallbacks(mUpdateGamesTask);
                updateGamesPaused = true;
            }
            allGameOffersListAdapter.toggle(mPosition);
        }
    }

    /**
     * Watch-list adapter showing one expandable detail panel at a time. mExpanded is sized from
     * viewableGamesList at construction, so both onCreateDialog and onPrepareDialog build a fresh
     * adapter whenever they show a new list.
     */
    private class ViewableGameListAdapter extends BaseAdapter implements View.OnClickListener
    {

        private Context mContext;
        /**
         * One flag per row. Its length is fixed when the adapter is built, so positions must stay
         * below the list size at that time.
         */
        private boolean[] mExpanded = new boolean[viewableGamesList.size()];

        public ViewableGameListAdapter(Context context)
        {
            mContext = context;
        }

        public int getCount()
        {
            return viewableGamesList.size();
        }

        /**
         * Returns the position itself. The button and row handlers read the game straight from
         * viewableGamesList instead.
         */
        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView when given one. Every field, the panel visibility and the background
         * are set on each call, because a recycled row still carries another game's text and
         * state.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ViewableGame item = viewableGamesList.get(position);

            View view = convertView;
            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.game_list_item2, null);
            }

            Button watchButton = (Button) view.findViewById(R.id.watch_button);
            // The position is stored in the tag so the single shared onClick can find which game's
            // button was pressed. The adapter itself is the listener for every button.
            watchButton.setTag(position);
            watchButton.setOnClickListener(this);

            ((TextView) view.findViewById(R.id.white_player)).setText(item.getWhitePlayerName());
            ((TextView) view.findViewById(R.id.black_player)).setText(item.getBlackPlayerName());
            ((TextView) view.findViewById(R.id.game_type)).setText(GameUtil.getGameType(item.getGameType()));

            ((TextView) view.findViewById(R.id.item_rating)).setText(getString(R.string.rating) + ": " + item.getWhiteRating() + "/"
                    + item.getBlackRating());
            ((TextView) view.findViewById(R.id.item_time_left)).setText(getString(R.string.time_left) + ": " + item.getTimeLeftWhite()
                    + "/" + item.getTimeLeftBlack());
            ((TextView) view.findViewById(R.id.item_strength)).setText(getString(R.string.material_strength) + ": "
                    + item.getMaterialStrengthWhite() + "/" + item.getMaterialStrengthBlack());
            ((TextView) view.findViewById(R.id.item_move_number)).setText(getString(R.string.move_number) + ": " + item.getMoveNumber());

            // The bottom panel holds the rating, clock, material and move-number lines, which are
            // visible only for the expanded row.
            if (mExpanded[position])
            {
                view.findViewById(R.id.bottom_part).setVisibility(View.VISIBLE);
            }
            else
            {
                view.findViewById(R.id.bottom_part).setVisibility(View.GONE);
            }
            // The highlight applies only when the row root has the game_item id. Non-expanded rows
            // are reset to transparent so that a recycled row loses an old highlight.
            if ((view.getId() == R.id.game_item) && mExpanded[position])
            {
                view.setBackgroundColor(0xff333333);
            }
            else
            {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            // A new listener is created on each bind so it carries the current position, not the
            // one the recycled view was first built for.
            OnItemClickListener listener = new OnItemClickListener(position);
            view.setOnClickListener(listener);

            return view;
        }

        /**
         * Keeps at most one row open. Example with row 2 open and a click on row 5: row 2's flag
         * is cleared, previousExpandedIndex becomes 5, and row 5 opens. A second click on row 5
         * skips the first branch, leaves the index at 5, and closes the row.
         */
        public void toggle(int position)
        {
            // if another item was clicked, remove the expansion from it
            if ((previousExpandedIndex != -1) && (previousExpandedIndex != position))
            {
                if (mExpanded[previousExpandedIndex])
                {
                    mExpanded[previousExpandedIndex] = false;
                }
            }
            // set new value and collapse or so, previous ones
            if (!mExpanded[position])
            {
                previousExpandedIndex = position;
            }
            mExpanded[position] = !mExpanded[position];
            notifyDataSetChanged();
        }

        /**
         * Handles only the watch buttons. It closes the list and opens WatchGameActivity with the
         * selected game and the username.
         */
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.watch_button)
            {
                int pos = (Integer) ((Button) v).getTag();
                ViewableGame data = viewableGamesList.get(pos);

                // cancel rather than dismiss runs the dialog's cancel listener, which sets both
                // list buttons back to enabled before the watch screen opens.
                if ((viewableGamesDialog != null) && viewableGamesDialog.isShowing())
                {
                    viewableGamesDialog.cancel();
                }

                Intent intent = new Intent(getApplicationContext(), WatchGameActivity.class);
                intent.putExtra("gameData", data);
                intent.putExtra("username", username);
                startActivity(intent);
            }
        }
    }

    /**
     * Offer-list adapter with the same one-open-row behaviour as the watch list. Unlike that list,
     * it can be reused across timed refreshes by calling reinitList after playableGamesList is
     * replaced.
     */
    private class PlayableGameListAdapter extends BaseAdapter implements View.OnClickListener
    {

        private Context mContext;
        private boolean[] mExpanded = new boolean[playableGamesList.size()];

        public PlayableGameListAdapter(Context context)
        {
            mContext = context;
        }

        public int getCount()
        {
            return playableGamesList.size();
        }

        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            final GameOffer item = playableGamesList.get(position);

            View view = convertView;
            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.game_offer_item, null);
            }

            // The summary line below is built from the time, an optional increment and the type.
            // Time 5 with increment 0 gives 5, the minutes suffix, a blank in place of the
            // increment, then the type. Increment 2 inserts +2 and the seconds suffix instead.
            Button playButton = (Button) view.findViewById(R.id.play_button);
            playButton.setTag(position);
            playButton.setOnClickListener(this);

            ((TextView) view.findViewById(R.id.player)).setText(item.getPlayerName());
            ((TextView) view.findViewById(R.id.rating)).setText(item.getPlayerRating());

            ((TextView) view.findViewById(R.id.game_type)).setText(item.getTimeAtStart() + getString(R.string.minutes_short) + " "
                    + (item.getIncrementPerMove().equals("0") ? " " : "+" + item.getIncrementPerMove() + getString(R.string.seconds_short) + " ")
                    + item.getGameType());

            ((TextView) view.findViewById(R.id.rated)).setText(getString(R.string.rated) + " "
                    + (item.getRated().equals("rated") ? getString(R.string.yes) : getString(R.string.no)));

            // Colour rule: an empty value shows random, a value containing black shows black, and
            // any other value shows white.
            String color = getString(R.string.color) + ": ";
            if (StringUtils.isEmpty(item.getColor()))
            {
                color += getString(R.string.random);
            }
            else if (item.getColor().contains("black"))
            {
                color += getString(R.string.black);
            }
            else
            {
                color += getString(R.string.white);
            }
            ((TextView) view.findViewById(R.id.your_color)).setText(color);
            ((TextView) view.findViewById(R.id.rating_range)).setText(getString(R.string.rating_range) + ": " + item.getRatingRange());

            if (mExpanded[position])
            {
                view.findViewById(R.id.bottom_part).setVisibility(View.VISIBLE);
            }
            else
            {
                view.findViewById(R.id.bottom_part).setVisibility(View.GONE);
            }
            // Same highlight rule as the watch list: a dark background only on an expanded row
            // whose root is game_item.
            if ((view.getId() == R.id.game_item) && mExpanded[position])
            {
                view.setBackgroundColor(0xff333333);
            }
            else
            {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            // A listener bound to the current position. It also pauses or resumes the refresh
            // timer as the row opens or closes.
            GameOfferOnItemClickListener listener = new GameOfferOnItemClickListener(position);
            view.setOnClickListener(listener);
            return view;
        }

        /**
         * Same single-open-row rule as the watch list's toggle, tracked in
         * previousExpandedIndexOffers.
         */
        public void toggle(int position)
        {
            // if another item was clicked, remove the expansion from it
            if ((previousExpandedIndexOffers != -1) && (previousExpandedIndexOffers != position))
            {
                if (mExpanded[previousExpandedIndexOffers])
                {
                    mExpanded[previousExpandedIndexOffers] = false;
                }
            }
            // set new value and collapse or so, previous ones
            if (!mExpanded[position])
            {
                previousExpandedIndexOffers = position;
            }
            mExpanded[position] = !mExpanded[position];
            notifyDataSetChanged();
        }

        /**
         * A position past the flag array logs an error and reports true. The row click handler
         * then treats the click as a collapse and restarts the refresh timer.
         */
        public boolean isExpanded(int position)
        {
            boolean result = true;
            try
            {
                result = mExpanded[position];
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                Log.e("ERROR", "ArrayIndexOutOfBounds!");
            }
            return result;
        }

        /**
         * Called after a timed refresh replaces playableGamesList. It reallocates the flags to the
         * new size, which closes every row, and toggles the empty-list text. The caller must still
         * call notifyDataSetChanged.
         */
        public void reinitList()
        {
            mExpanded = new boolean[playableGamesList.size()];
            previousExpandedIndexOffers = -1;

            if (textViewNoAvailablePlayGames != null)
            {
                if (playableGamesList.size() == 0)
                {
                    textViewNoAvailablePlayGames.setVisibility(View.VISIBLE);
                }
                else
                {
                    textViewNoAvailablePlayGames.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Sends the offer's ad number to the server. No local state changes here; the outcome
         * arrives later through the callback methods.
         */
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.play_button)
            {
                int pos = (Integer) ((Button) v).getTag();
                GameOffer data = playableGamesList.get(pos);

                String id = data.getGameAdNumber();
                ficsCommunication.play(id);
            }
        }
    }

    /**
     * Sizes the layout from the screen width, reads the credentials from the intent, and resets
     * chat state. The connection is fetched and refreshed in onResume instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fics_main);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The showads preference defaults to true. Turning it off also shows a short notice.
        if (!sharedPref.getBoolean("showads", true))
        {
            showAds = false;
            Toast.makeText(FICSActivity.this, "Ads disabled", Toast.LENGTH_SHORT).show();
        }

        // Published so the connection-lost and inactivity dialogs can finish this screen.
        instance = this;
        createTime = System.currentTimeMillis();

        int menuHeight;

        int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        TextView header = (TextView) findViewById(R.id.text_header);

        // Header sizes follow the pixel width. At 720 px the text is 45 px and the header 90 px
        // tall, and the help and chat buttons become 90 by 90 squares.
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 16);

        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = menuHeight = width / 8;
        header.setLayoutParams(params);

        adjustSize(findViewById(R.id.button_help), menuHeight, menuHeight);

        adjustSize(findViewById(R.id.button_chat), menuHeight, menuHeight);

        Intent intent = getIntent();
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");

        ((TextView) findViewById(R.id.text_header)).setText(username);

        logout = (Button) findViewById(R.id.button_log_out);
        logout.setOnClickListener(this);

        // Main buttons take half the width and a quarter of that as height. At 720 px they are 360
        // by 90.
        int buttonsWidth = width / 2;
        int buttonsHeight = buttonsWidth / 4;
        // The division is done in integers before conversion to float. A 90 px button gives 30 px
        // text, and an 80 px one gives 26.
        float buttonsTextSize = (buttonsHeight / 3) * 1;

        adjustSize(logout, buttonsWidth, buttonsHeight);
        logout.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsTextSize);

        playGame = (Button) findViewById(R.id.button_play_game);
        playGame.setOnClickListener(this);
        adjustSize(playGame, buttonsWidth, buttonsHeight);
        playGame.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsTextSize);

        watchGames = (Button) findViewById(R.id.button_all_games);
        watchGames.setOnClickListener(this);
        adjustSize(watchGames, buttonsWidth, buttonsHeight);
        watchGames.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsTextSize);

        profile = (Button) findViewById(R.id.button_profile);
        profile.setOnClickListener(this);
        adjustSize(profile, buttonsWidth, buttonsHeight);
        profile.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsTextSize);

        help = (ImageButton) findViewById(R.id.button_help);
        help.setOnClickListener(this);

        // An adapter exists from the start so the players dialog always has one. onPrepareDialog
        // swaps in a new adapter each time that dialog opens.
        playerListAdapter = new PlayerListAdapter(this, this);

        chat = (ImageButton) findViewById(R.id.button_chat);
        chat.setOnClickListener(this);
        lastInteraction = System.currentTimeMillis();

        // Conversations kept by the chat singleton are cleared at the start of each lobby session.
        ChatManager.getInstance().reset();

        // The ad is requested only once, here. loadAd in onResume only makes the view visible
        // again.
        if (showAds)
        {
            AdView adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        else
        {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }

    /**
     * A zero width or height means wrap content; any other value is used as an exact pixel size.
     */
    private void adjustSize(View button, int buttonsWidth, int buttonsHeight)
    {
        ViewGroup.LayoutParams bparams = button.getLayoutParams();
        if (buttonsHeight == 0)
        {
            bparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        else
        {
            bparams.height = buttonsHeight;
        }
        if (buttonsWidth == 0)
        {
            bparams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        else
        {
            bparams.width = buttonsWidth;
        }

        button.setLayoutParams(bparams);

    };

    @Override
    public void onConfigurationChanged(Configuration newConfiguration)
    {
        super.onConfigurationChanged(newConfiguration);
    }

    /**
     * Stops both Handler loops so that no list request or inactivity logout fires while the screen
     * is hidden. onResume schedules the inactivity check again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        updateGamesHandler.removeCallbacks(mUpdateGamesTask);
        mHandler.removeCallbacks(checkForInactivityTask);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    };

    /**
     * Reapplies the full-screen preference, binds to the shared connection, and clears the
     * game-start flags, so a new game can start after returning from an earlier one.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean fullscreen = sharedPref.getBoolean("fullscreen", false);
        if (fullscreen)
        {
            GameUtil.hideStatusBar(this);
        }
        else
        {
            GameUtil.showStatusBar(this);
        }

        // The handler is created once and reused on later resumes.
        if (handler == null)
        {
            handler = new FICSHandler(this);
        }
        ficsCommunication = FICSCommunicationImpl.getInstance(handler);
        joinGameEnabled = true;
        viewGameEnabled = true;
        gameDataRecieved = false;
        rankRecieved = false;
        gameStarted = false;
        showPlayers = true;
        lastInteraction = System.currentTimeMillis();
        mHandler.removeCallbacks(checkForInactivityTask);
        // The first inactivity check runs 1,900,000 ms later, about 31.7 minutes. Any earlier
        // pending check is removed first so only one is ever queued.
        mHandler.postAtTime(checkForInactivityTask, SystemClock.uptimeMillis() + 1900000);
        // Asks the connection to refresh its state now that this screen is in front again.
        ficsCommunication.refresh();
        loadAd();
    }

    /**
     * Re-shows the ad view only. The ad request itself was made in onCreate.
     */
    private void loadAd()
    {
        if (showAds)
        {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back behaves like the log-out button: after an inactivity logout or a duplicate login it
     * closes at once, and otherwise it asks for confirmation. Other keys are reported as
     * unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            if (loggedOutInactivity || alreadyLoggedIn)
            {
                finish();
            }
            else
            {
                if (!isFinishing())
                {
                    showDialog(DIALOG_LOG_OUT);
                }
            }

            return true;
        }
        return false;
    };

    /**
     * Tells the server to log out and shows a notice. The caller is responsible for finishing the
     * screen.
     */
    private void logOut()
    {
        ficsCommunication.logOut();
        Toast.makeText(FICSActivity.this, getString(R.string.logged_out) + " " + username, Toast.LENGTH_SHORT).show();

    }

    /**
     * Every destruction of this screen logs out of the shared connection.
     */
    @Override
    protected void onDestroy()
    {
        if (ficsCommunication != null)
        {
            if (ficsCommunication != null)
            {
                ficsCommunication.logOut();
            }
        }
        super.onDestroy();
    }

    /**
     * Every click counts as activity for the thirty-minute inactivity check. Log out returns
     * early; the other buttons fall through to the checks below.
     */
    @Override
    public void onClick(View v)
    {
        lastInteraction = System.currentTimeMillis();
        if (v.getId() == R.id.button_log_out)
        {
            if (loggedOutInactivity || alreadyLoggedIn)
            {
                finish();
            }
            else
            {
                if (!isFinishing())
                {
                    showDialog(DIALOG_LOG_OUT);
                }
            }
            return;
        }
        else if (v.getId() == R.id.button_help)
        {
            // ignore repeated presses within a second
            if (System.currentTimeMillis() - lastPressHelp >= 1000)
            {
                lastPressHelp = System.currentTimeMillis();
                Intent helpactivity = new Intent(getApplicationContext(), FICSHelpActivity.class);
                helpactivity.putExtra("username", username);
                startActivity(helpactivity);
            }
        }
        // Diagnostic timing logs, written for every click that gets past the log-out branch.
        Logger.log("Current time millis " + System.currentTimeMillis());
        Logger.log("createTime " + createTime);
        Logger.log("diff " + (System.currentTimeMillis() - createTime));

        {

            if (v.getId() == R.id.button_chat)
            {
                // ignore repeated presses within a second
                if (System.currentTimeMillis() - lastPressChat >= 1000)
                {
                    lastPressChat = System.currentTimeMillis();
                    // With ongoing conversations, chat opens directly. Otherwise the online
                    // players list is fetched first so the user can pick someone to talk to.
                    if (ChatManager.getInstance().isOngoingConversations())
                    {
                        Intent chatActivity = new Intent(getApplicationContext(), ChatActivity.class);
                        chatActivity.putExtra("username", username);
                        startActivity(chatActivity);
                    }
                    else
                    {
                        showPlayersDialog();
                    }
                }

            }
            else if (v.getId() == R.id.button_offers)
            {
                if (joinGameEnabled)
                {

                    // The offers button lives inside the play-game chooser, so the chooser is
                    // closed before the list is requested.
                    if ((startGameDialog != null) && startGameDialog.isShowing())
                    {
                        startGameDialog.dismiss();
                    }
                    previousExpandedIndexOffers = -1;

                    // The progress dialog can be cancelled, and its cancel listener is this
                    // activity's onCancel, which sends an unseek.
                    progressDialog = ProgressDialog.show(FICSActivity.this, "", getString(R.string.getting_games), true, true, this);

                    ficsCommunication.listGames();
                    // Clearing joinGameEnabled makes the next gameOffers open the list dialog and
                    // start the refresh loop. Clearing the pause makes sure that reply is not
                    // dropped.
                    joinGameEnabled = false;
                    updateGamesPaused = false;
                }
            }
            else if (v.getId() == R.id.button_all_games)
            {
                if (viewGameEnabled)
                {
                    previousExpandedIndex = -1;

                    progressDialog = ProgressDialog.show(FICSActivity.this, "", getString(R.string.getting_games), true, true, this);

                    // The reply arrives in viewableGames, which opens the watch dialog and sets
                    // viewGameEnabled back to true.
                    ficsCommunication.listAllGames();
                    viewGameEnabled = false;
                }
            }
            else if (v.getId() == R.id.button_profile)
            {
                Intent profileactivity = new Intent(getApplicationContext(), ProfileActivity.class);
                profileactivity.putExtra("username", username);
                profileactivity.putExtra("password", password);
                startActivity(profileactivity);
            }
            else if (v.getId() == R.id.button_quick_game)
            {
                if ((startGameDialog != null) && startGameDialog.isShowing())
                {
                    startGameDialog.dismiss();
                }
                // Quick game asks the server to find a game. A match then arrives through
                // newGameMove and newGameWithUserRank, which close this progress dialog.
                ficsCommunication.getGame();
                progressDialog = ProgressDialog.show(FICSActivity.this, "", getString(R.string.finding_game), true, true, this);
            }
            else if (v.getId() == R.id.button_play_game)
            {
                if (!isFinishing())
                {
                    showDialog(DIALOG_PLAY_GAME);
                }
            }
            else if (v.getId() == R.id.button_create_game)
            {
                if (!isFinishing())
                {
                    showDialog(DIALOG_CREATE_GAME);
                }
            }

        }
    }

    /**
     * Same refresh steps as the three-argument form below, except that there is no case for the
     * not-logged-in message.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        if (id == DIALOG_PLAYERS)
        {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView lv = (ListView) alertDialog.findViewById(R.id.list_players);

            CheckBox check = (CheckBox) alertDialog.findViewById(R.id.check_filter_players);
            check.setChecked(true);

            playerListAdapter = new PlayerListAdapter(this, this);
            playerListAdapter.setPlayerList(playerList);
            lv.setAdapter(playerListAdapter);

            playersDialog = dialog;
        }
        else if ((id == DIALOG_VIEWABLE_GAMES) && (System.currentTimeMillis() - gamesListCreatedTime > 2000))
        {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView lv = (ListView) alertDialog.findViewById(android.R.id.list);
            TextView noGamesText = (TextView) alertDialog.findViewById(R.id.text_no_available_games);
            if (viewableGamesList.size() == 0)
            {
                noGamesText.setVisibility(View.VISIBLE);
            }
            else
            {
                noGamesText.setVisibility(View.GONE);
            }
            previousExpandedIndex = -1;
            allGamesListAdapter = new ViewableGameListAdapter(this);
            lv.setAdapter(allGamesListAdapter);
        }
        else if ((id == DIALOG_PLAYABLE_GAMES) && (System.currentTimeMillis() - gamesListCreatedTimeOffers > 2000))
        {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView lv = (ListView) alertDialog.findViewById(android.R.id.list);
            TextView noGamesText = (TextView) alertDialog.findViewById(R.id.text_no_available_games);
            if (playableGamesList.size() == 0)
            {
                noGamesText.setVisibility(View.VISIBLE);
            }
            else
            {
                noGamesText.setVisibility(View.GONE);
            }
            previousExpandedIndexOffers = -1;

            allGameOffersListAdapter = new PlayableGameListAdapter(this);
            lv.setAdapter(allGameOffersListAdapter);
        }
        else if (id == DIALOG_MATCH_OFFER)
        {
            AlertDialog alerdialog = (AlertDialog) dialog;
            alerdialog.setMessage(constructChallengeMessage(getString(R.string.challenge_message), newProposal));
        }
        else if (id == DIALOG_MATCH_OFFER_DECLINED_NEW_PROPOSAL)
        {
            AlertDialog alerdialog = (AlertDialog) dialog;
            alerdialog.setMessage(constructNewProposalMessage(
                    String.format(getString(R.string.user_declined_new_offer), lastChallengee), newProposal));
        }
        else if (id == DIALOG_MATCH_OFFER_DECLINED)
        {
            AlertDialog alerdialog = (AlertDialog) dialog;
            alerdialog.setMessage(String.format(getString(R.string.user_declined_match_offer), lastChallengee));
        }

    }

    /**
     * Runs before every display of a managed dialog, including the first one right after
     * onCreateDialog. It rewrites the parts that depend on fields changed since the dialog was
     * built.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        // Each opening of the players dialog starts filtered: the box is checked and a new adapter
        // shows playerList. Checking the box can itself fire its listener and switch playerList to
        // the filtered list.
        if (id == DIALOG_PLAYERS)
        {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView lv = (ListView) alertDialog.findViewById(R.id.list_players);

            CheckBox check = (CheckBox) alertDialog.findViewById(R.id.check_filter_players);
            check.setChecked(true);

            playerListAdapter = new PlayerListAdapter(this, this);
            playerListAdapter.setPlayerList(playerList);
            lv.setAdapter(playerListAdapter);

            playersDialog = dialog;
        }
        else if ((id == DIALOG_VIEWABLE_GAMES) && (System.currentTimeMillis() - gamesListCreatedTime > 2000))
        {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView lv = (ListView) alertDialog.findViewById(android.R.id.list);
            TextView noGamesText = (TextView) alertDialog.findViewById(R.id.text_no_available_games);
            if (viewableGamesList.size() == 0)
            {
                noGamesText.setVisibility(View.VISIBLE);
            }
            else
            {
                noGamesText.setVisibility(View.GONE);
            }
            previousExpandedIndex = -1;
            allGamesListAdapter = new ViewableGameListAdapter(this);
            lv.setAdapter(allGamesListAdapter);
        }
        else if ((id == DIALOG_PLAYABLE_GAMES) && (System.currentTimeMillis() - gamesListCreatedTimeOffers > 2000))
        {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView lv = (ListView) alertDialog.findViewById(android.R.id.list);
            TextView noGamesText = (TextView) alertDialog.findViewById(R.id.text_no_available_games);
            if (playableGamesList.size() == 0)
            {
                noGamesText.setVisibility(View.VISIBLE);
            }
            else
            {
                noGamesText.setVisibility(View.GONE);
            }
            previousExpandedIndexOffers = -1;

            allGameOffersListAdapter = new PlayableGameListAdapter(this);
            lv.setAdapter(allGameOffersListAdapter);
        }
        else if (id == DIALOG_MATCH_OFFER)
        {
            AlertDialog alerdialog = (AlertDialog) dialog;
            alerdialog.setMessage(constructChallengeMessage(getString(R.string.challenge_message), newProposal));
        }
        else if (id == DIALOG_MATCH_OFFER_DECLINED_NEW_PROPOSAL)
        {
            AlertDialog alerdialog = (AlertDialog) dialog;
            alerdialog.setMessage(constructNewProposalMessage(
                    String.format(getString(R.string.user_declined_new_offer), lastChallengee), newProposal));
        }
        else if (id == DIALOG_MATCH_OFFER_DECLINED)
        {
            AlertDialog alerdialog = (AlertDialog) dialog;
            alerdialog.setMessage(String.format(getString(R.string.user_declined_match_offer), lastChallengee));
        }
        else if (id == DIALOG_USER_NOT_LOGGED_IN)
        {
            ((AlertDialog) dialog).setMessage(String.format(getString(R.string.user_not_logged_in), new Object[] { lastChallengee }));
        }
    }

    /**
     * Builds a dialog the first time each id is shown. A list dialog returns null while its list
     * is still unset, and then nothing is displayed.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog dialog = null;
        // Default builder; the list and players cases replace it with their own.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id)
        {
        // Confirming cancels the prompt, logs out and closes this screen. Declining only closes
        // the prompt.
        case DIALOG_LOG_OUT:
            dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.really_log_out_title)).setMessage(getString(R.string.really_log_out))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            logOut();
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    }).create();

            break;
        // Watch list: the view, empty-list text and adapter are set up here. onPrepareDialog
        // repeats them on later openings.
        case DIALOG_VIEWABLE_GAMES:
            if (viewableGamesList == null)
            {
                return null;
            }
            LayoutInflater li = LayoutInflater.from(this);
            View viewableGamesView = li.inflate(R.layout.dialog_view_game, null);
            ListView lv = (ListView) viewableGamesView.findViewById(android.R.id.list);
            TextView noGamesText = (TextView) viewableGamesView.findViewById(R.id.text_no_available_games);
            if (viewableGamesList.size() == 0)
            {
                noGamesText.setVisibility(View.VISIBLE);
            }
            else
            {
                noGamesText.setVisibility(View.GONE);
            }
            previousExpandedIndex = -1;
            allGamesListAdapter = new ViewableGameListAdapter(this);
            lv.setAdapter(allGamesListAdapter);
            // Both the back button and a cancel from outside re-enable both list buttons, so a new
            // request can be made.
            builder = new AlertDialog.Builder(this).setTitle(getString(R.string.ongoing_games)).setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            joinGameEnabled = true;
                            viewGameEnabled = true;
                        }
                    }).setView(viewableGamesView).setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            joinGameEnabled = true;
                            viewGameEnabled = true;
                        }
                    });
            // Lets onPrepareDialog skip the rebuild it would otherwise repeat right after this
            // creation.
            gamesListCreatedTime = System.currentTimeMillis();
            dialog = builder.create();

            // Kept so a watch button can close the list before opening the game.
            viewableGamesDialog = dialog;
            break;
        // Offers list. Besides the rows, it owns the countdown ring and the empty-list text used
        // by the timed refresh.
        case DIALOG_PLAYABLE_GAMES:
            if (playableGamesList == null)
            {
                return null;
            }
            LayoutInflater li1 = LayoutInflater.from(this);
            View gameOffersView = li1.inflate(R.layout.dialog_game_offer, null);

            // Found only on the first build. The dialog is cached per id, so this remains the ring
            // shown on every later opening.
            if (progressView == null)
            {
                progressView = (ImageView) gameOffersView.findViewById(R.id.progress_circle_join_game);
            }

            ListView lv1 = (ListView) gameOffersView.findViewById(android.R.id.list);
            textViewNoAvailablePlayGames = (TextView) gameOffersView.findViewById(R.id.text_no_available_games);
            if (playableGamesList.size() == 0)
            {
                textViewNoAvailablePlayGames.setVisibility(View.VISIBLE);
            }
            else
            {
                textViewNoAvailablePlayGames.setVisibility(View.GONE);
            }
            previousExpandedIndexOffers = -1;

            allGameOffersListAdapter = new PlayableGameListAdapter(this);
            lv1.setAdapter(allGameOffersListAdapter);
            // Closing the list by back or by cancel also removes the pending refresh, so no more
            // list requests are sent.
            builder = new AlertDialog.Builder(this).setTitle(getString(R.string.game_offers)).setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            joinGameEnabled = true;
                            viewGameEnabled = true;
                            updateGamesHandler.removeCallbacks(mUpdateGamesTask);
                        }
                    }).setView(gameOffersView).setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            joinGameEnabled = true;
                            viewGameEnabled = true;
                            updateGamesHandler.removeCallbacks(mUpdateGamesTask);
                            dialog.dismiss();

                        }
                    });
            gamesListCreatedTimeOffers = System.currentTimeMillis();
            dialog = builder.create();
            playableGamesDialog = dialog;
            break;
        // Not cancellable, so the user must press OK, which closes the screen through the static
        // instance.
        case DIALOG_CONNECTION_LOST:
            String connErrorMessage = getString(R.string.connection_lost_error);
            dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.connection_lost_title)).setCancelable(false)
                    .setMessage(connErrorMessage).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            instance.finish();
                        }
                    }).create();

            break;
        // Shown instead of the connection-lost message when the inactivity task has already logged
        // out.
        case DIALOG_INACTIVITY:
            String connErrorMessage1 = getString(R.string.connection_lost_inactivity);
            dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.connection_lost_title)).setCancelable(false)
                    .setMessage(connErrorMessage1).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            instance.finish();
                        }
                    }).create();

            break;
        // Also reused by userBanned, with the already-logged-in text.
        case DIALOG_USER_ALREADY_LOGGED_IN:
            String message = String.format(getString(R.string.already_logged_in), new Object[] { username });
            dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.login_error)).setMessage(message)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    }).create();

            break;
        // Built with the challengee known at creation; onPrepareDialog updates the name on later
        // showings.
        case DIALOG_USER_NOT_LOGGED_IN:
            String message1 = String.format(getString(R.string.user_not_logged_in), new Object[] { lastChallengee });
            dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.error)).setMessage(message1)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    }).create();

            break;
        // Create-game form. Leaving the player field empty or entering * sends a seek; any other
        // name sends a direct challenge.
        case DIALOG_CREATE_GAME:
            LayoutInflater factory2 = LayoutInflater.from(this);
            final View createGameView = factory2.inflate(R.layout.dialog_create_game, null);

            final Spinner timeSpinner = (Spinner) createGameView.findViewById(R.id.spinner_time);
            final Spinner incrementSpinner = (Spinner) createGameView.findViewById(R.id.spinner_increment);
            final Spinner yourColor = (Spinner) createGameView.findViewById(R.id.spinner_your_color);

            // Minutes for the time spinner and seconds for the increment spinner. Selection index
            // 4 makes five minutes the default.
            String[] time = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "15", "20", "25", "30", "40", "60" };
            String[] increment = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "15", "20", "25", "30", "40", "60" };
            String[] colors = { getString(R.string.random), getString(R.string.white), getString(R.string.black) };

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, time);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            timeSpinner.setAdapter(adapter);
            timeSpinner.setSelection(4);

            incrementSpinner.setSelection(0);
            yourColor.setSelection(0);

            // Without a password the rated checkbox and its label are hidden.
            if ((password == null) || password.equals(""))
            {
                createGameView.findViewById(R.id.checkbox_rated).setVisibility(View.GONE);
                createGameView.findViewById(R.id.checkbox_rated_text).setVisibility(View.GONE);
            }

            CheckBox chatEnabled = (CheckBox) createGameView.findViewById(R.id.checkbox_chat_enabled);
            chatEnabled.setChecked(true);

            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, increment);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            incrementSpinner.setAdapter(adapter1);

            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, colors);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            yourColor.setAdapter(adapter2);

            dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.create_game)).setCancelable(true).setView(createGameView)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        // Reads the whole form when OK is pressed, sends the seek or the
                        // challenge, then closes both this form and the chooser behind it.
                        public void onClick(DialogInterface dialog, int id)
                        {
                            EditText playerText = (EditText) createGameView.findViewById(R.id.text_player_to_challenge);
                            String playerToChallenge = playerText.getText().toString();

                            String chosenTime = (String) timeSpinner.getSelectedItem();
                            String chosenInc = (String) incrementSpinner.getSelectedItem();

                            // Position 0, random, leaves the colour null, so no colour word is
                            // sent. Positions 1 and 2 send White and Black.
                            String chosenColor = null;
                            int colorPos = yourColor.getSelectedItemPosition();
                            if (colorPos == 1)
                            {
                                chosenColor = "White";
                            }
                            else if (colorPos == 2)
                            {
                                chosenColor = "Black";
                            }

                            EditText rangeText = (EditText) createGameView.findViewById(R.id.text_rating_interval);

                            CheckBox chackBoxRated = (CheckBox) createGameView.findViewById(R.id.checkbox_rated);
                            CheckBox chackBoxChat = (CheckBox) createGameView.findViewById(R.id.checkbox_chat_enabled);
                            boolean rated = chackBoxRated.isChecked();
                            isChatEnabled = chackBoxChat.isChecked();
                            boolean startMatch = true;

                            // A blank or * player name means an open seek rather than a challenge
                            // to one player.
                            if ((playerToChallenge != null) && (playerToChallenge.trim().equals("") || playerToChallenge.trim().equals("*")))
                            {
                                startMatch = false;
                            }

                            // The rating range applies only to seeks. An invalid range shows a
                            // notice and returns before anything is sent, leaving the form open.
                            if (!startMatch)
                            {
                                // validate range
                                if (!ratingRangeIsValid(rangeText.getText().toString()))
                                {
                                    messageToast(getString(R.string.invalid_rating_range));
                                    return;
                                }
                            }

                            if (startMatch)
                            {
                                sendMatch(playerToChallenge.trim(), rated, chosenTime, chosenInc, chosenColor);
                            }
                            else
                            {
                                sendSeek(chosenTime, chosenInc, rated, chosenColor, rangeText.getText().toString());
                            }
                            if ((startGameDialog != null) && startGameDialog.isShowing())
                            {
                                startGameDialog.dismiss();
                            }
                            dialog.dismiss();
                        }
                    }).create();
            break;
        // The three buttons inside this chooser all route to this activity's onClick. The dialog
        // is kept in startGameDialog so those paths can close it.
        case DIALOG_PLAY_GAME:
            LayoutInflater factory1 = LayoutInflater.from(FICSActivity.this);
            final View startGameView = factory1.inflate(R.layout.dialog_start_game, null);

            listGames = (Button) startGameView.findViewById(R.id.button_offers);
            listGames.setOnClickListener(this);
            createGame = (Button) startGameView.findViewById(R.id.button_create_game);
            createGame.setOnClickListener(this);
            quickGame = (Button) startGameView.findViewById(R.id.button_quick_game);
            quickGame.setOnClickListener(this);

            dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.play_game)).setCancelable(true).setView(startGameView)
                    .setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    }).create();

            startGameDialog = dialog;
            break;
        // Shows the opponent's counter-proposal. Accept and decline send the matching reply to the
        // server.
        case DIALOG_MATCH_OFFER_DECLINED_NEW_PROPOSAL:
            String message4 = constructNewProposalMessage(String.format(getString(R.string.user_declined_new_offer), new Object[] { lastChallengee }),
                    newProposal);

            dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.offer_declined)).setMessage(message4)
                    .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            ficsCommunication.sendAccept();
                        }
                    }).setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            ficsCommunication.sendDecline();
                        }
                    }).create();

            break;
        case DIALOG_MATCH_OFFER_DECLINED:
            String message3 = String.format(getString(R.string.user_declined_match_offer), new Object[] { lastChallengee });

            dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.offer_declined)).setMessage(message3)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    }).create();

            break;
        // Incoming challenge. The message is built from newProposal, and the buttons answer the
        // server.
        case DIALOG_MATCH_OFFER:
            String message2 = constructChallengeMessage(getString(R.string.challenge_message), newProposal);

            dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.challenge_title)).setMessage(message2)
                    .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            ficsCommunication.sendAccept();
                        }
                    }).setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            ficsCommunication.sendDecline();
                        }
                    }).create();

            // Kept so that matchOfferWithdrawn can close it if the challenger takes the offer
            // back.
            matchOfferDialog = dialog;
            break;
        case DIALOG_MATCH_OFFER_WITHDRAWN:
            String message5 = getString(R.string.offer_withdrawn_message);

            dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.offer_withdrawn)).setMessage(message5)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    }).create();

            break;
        // Players list with a filter checkbox. The list data comes from playerList, which has
        // already arrived before this dialog is shown.
        case DIALOG_PLAYERS:
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.playerlist, (ViewGroup) findViewById(R.id.player_container));
            final ListView playersListView = (ListView) view.findViewById(R.id.list_players);

            playersListView.setAdapter(playerListAdapter);

            final CheckBox box = (CheckBox) view.findViewById(R.id.check_filter_players);

            // Switches between the filtered and the full list. It uses the playerListAdapter
            // field, which is the adapter onPrepareDialog last installed.
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        playerList = filteredPlayerList;
                    }
                    else
                    {
                        playerList = allPlayersList;
                    }

                    playerListAdapter.setPlayerList(playerList);
                    playerListAdapter.notifyDataSetChanged();
                }
            });

            builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setTitle(getString(R.string.players));
            // A null listener means cancel just closes the dialog.
            builder.setCancelable(true).setNegativeButton(getString(R.string.cancel), null);
            dialog = builder.create();
            playersDialog = dialog;
            break;
        }

        return dialog;
    }

    /**
     * Shows a cancellable loading dialog and requests all players. The list arrives in playerList,
     * which opens the players dialog unless the user cancelled first.
     */
    private void showPlayersDialog()
    {
        showPlayers = true;
        loadPlayersProgress = ProgressDialog.show(this, "", getString(R.string.loading_online_players), true, true);
        loadPlayersProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialogInterface)
            {
                if (loadPlayersProgress != null)
                {
                    showPlayers = false;
                }
            }
        });
        ficsCommunication.getListOfAllPlayers();
    }

    /**
     * Builds the seek text in the order time, increment, rated word, optional colour, then range.
     * For example, "5 0 rated White 1000-1500", or "5 0 unrated 1000-1500" for a random colour.
     */
    protected void sendSeek(String time, String inc, boolean rated, String color, String seekRange)
    {
        seekOngoing = true;
        String ratedText = "unrated";
        if (rated)
        {
            ratedText = "rated";
        }
        if (color == null)
        {
            ficsCommunication.sendSeek(time + " " + inc + " " + ratedText + " " + seekRange);
        }
        else
        {
            ficsCommunication.sendSeek(time + " " + inc + " " + ratedText + " " + color + " " + seekRange);
        }
        showCreateGameProgress(getString(R.string.create_game_message_seek));
    }

    /**
     * Turns a counter-proposal line into readable text by the position of its space-separated
     * tokens. Index errors inside the try fall back to the raw text.
     */
    private String constructNewProposalMessage(String start, String msg)
    {
        String text = start;

        // Removes up to two spaces after an opening bracket: "(  1500" becomes "( 1500" after the
        // first pass and "(1500" after the second. This keeps bracketed values in a single token.
        if (msg.contains("( "))
        {
            msg = msg.replace("( ", "(");
            if (msg.contains("( "))
            {
                msg = msg.replace("( ", "(");
            }
        }
        // A colour token at index 3 or 4 means one or two extra tokens before the rest, so offset
        // becomes 1 or 2. These checks sit outside the try and need enough tokens to index.
        String[] splitted = msg.split(" ");
        int offset = 0;
        if (splitted[3].equals("[white]") || splitted[3].equals("[black]"))
        {
            offset = 1;
        }
        else if (splitted[4].equals("[white]") || splitted[4].equals("[black]"))
        {
            offset = 2;
        }
        try
        {
            // The shown colour is the opposite of the bracketed one: a [white] token displays
            // black as the user's colour.
            if (splitted[offset + 2].equals("[white]") || splitted[offset + 2].equals("[black]"))
            {
                String color = splitted[offset + 2].equals("[white]")
                            ? getString(R.string.black)
                            :  getString(R.string.white);
                text = text + "\n\n" + getString(R.string.your_color) + ": " + color;
            }
            // A lone bracket token at index 5 or 6 shifts the remaining fields one more place.
            if (splitted[5].equals("(") || splitted[6].equals("("))
            {
                offset += 1;
            }
            // With offset 0 the type comes from tokens 5 and 6, the minutes from 7 and the
            // increment from 8. Each step of offset moves all of them one place to the right.
            text += "\n" + getString(R.string.game_type) + ": " + splitted[offset + 5] + " " + splitted[offset + 6];
            text += "\n" + getString(R.string.time_min) + ": " + splitted[offset + 7];
            text += "\n" + getString(R.string.time_increment_sec) + ": " + splitted[offset + 8];

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // fall back to the raw proposal
            text = msg;
        }

        return text;
    }

    /**
     * Builds the challenge text the same way as the counter-proposal, but also names the other
     * player.
     */
    private String constructChallengeMessage(String start, String msg)
    {
        String text = start;

        if (msg.contains("( "))
        {
            msg = msg.replace("( ", "(");
            if (msg.contains("( "))
            {
                msg = msg.replace("( ", "(");
            }
        }

        String[] splitted = msg.split(" ");
        int offset = 0;
        if (splitted[3].equals("[white]") || splitted[3].equals("[black]"))
        {
            offset = 1;
        }
        else if (splitted[4].equals("[white]") || splitted[4].equals("[black]"))
        {
            offset = 2;
        }
        try
        {
            // its your challenge
            if (splitted[1].equals(username))
            {
                // When the user is the first name, the other name sits two tokens later, shifted
                // by offset.
                text = text + " " + splitted[3 + offset];
            }
            else
            {
                text = text + " " + splitted[1];
            }

            if (splitted[2 + offset].equals("[white]") || splitted[2 + offset].equals("[black]"))
            {
                String color = splitted[offset + 2].equals("[white]")
                            ?  getString(R.string.black)
                            : getString(R.string.white);
                text = text + "\n" + getString(R.string.your_color) + ": " + color;
            }
            if (splitted[5].equals("(") || splitted[6].equals("("))
            {
                offset += 1;
            }
            text += "\n" + getString(R.string.game_type) + ": " + splitted[offset + 5] + " " + splitted[offset + 6];
            text += "\n" + getString(R.string.time_min) + ": " + splitted[offset + 7];
            text += "\n" + getString(R.string.time_increment_sec) + ": " + splitted[offset + 8];

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // fall back to the raw offer
            text = msg;
        }

        return text;
    }

    /**
     * Builds the challenge text as name, rated word, time, increment and optional colour, for
     * example "opponent unrated 3 2 Black". The name is remembered for the reply dialogs.
     */
    protected void sendMatch(String playerName, boolean rated, String time, String inc, String color)
    {
        String ratedText = "unrated";
        if (rated)
        {
            ratedText = "rated";
        }
        lastChallengee = playerName;
        if (color == null)
        {
            ficsCommunication.sendMatch(playerName + " " + ratedText + " " + time + " " + inc);
        }
        else
        {
            ficsCommunication.sendMatch(playerName + " " + ratedText + " " + time + " " + inc + " " + color);
        }
        showCreateGameProgress(String.format(getString(R.string.create_game_message_match), new Object[] { playerName }));
    }

    private void messageToast(String message)
    {
        Toast.makeText(FICSActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Parses two integers around a dash. "1000-1500" passes, while "1500-1000", a missing number
     * or text that is not a number returns false, because the catch leaves the result false.
     */
    private boolean ratingRangeIsValid(String range)
    {
        boolean result = false;
        try
        {
            String first = StringUtils.substringBefore(range, "-");
            String second = StringUtils.substringAfter(range, "-");

            first = first.trim();
            second = second.trim();

            int low = Integer.parseInt(first);
            int high = Integer.parseInt(second);

            // The low value must be 0 to 9998 and the high value at least 1 and not below low. No
            // upper limit is set on high.
            if ((low >= 0) && (low <= (9999 - 1)) && (high >= 1) && (low <= high))
            {
                result = true;
            }
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Adds two items. Chat behaves like the chat button but without the one-second press guard.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_CHAT, Menu.NONE, getString(R.string.chat)).setIcon(R.drawable.ic_menu_start_conversation);
        menu.add(Menu.NONE, MENU_PROBLEM, Menu.NONE, getString(R.string.report_problem)).setIcon(android.R.drawable.ic_menu_send);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case MENU_CHAT:
            if (ChatManager.getInstance().isOngoingConversations())
            {
                Intent chatActivity = new Intent(getApplicationContext(), ChatActivity.class);
                chatActivity.putExtra("username", username);
                startActivity(chatActivity);
            }
            else
            {
                showPlayersDialog();
            }
            break;
        case MENU_PROBLEM:
            // Opens a share chooser for a problem report. The subject carries the app version,
            // device model and SDK version, and the body is empty.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("plain/text");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.problem_found) + " v" + GameUtil.getApplicationVersionFromAndroidMarket() + ", Phone:" + Build.MODEL
                            + ", Android:" + GameUtil.getSDKversion());
            sendIntent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.report_problem)));
            break;
        }

        return true;
    }

    /**
     * Removes offers in place from the caller's list. It drops those whose start mode contains m,
     * those with a type other than blitz, standard or lightning, and those with range 0-. A null
     * type or range keeps the offer.
     */
    private void filterOffers(List<GameOffer> offers)
    {
        if (offers == null)
        {
            return;
        }
        if (offers.size() == 0)
        {
            return;
        }

        List<GameOffer> toBeRemoved = new ArrayList<GameOffer>();
        for (GameOffer item : offers)
        {
            if ((item.getStartMode() != null) && item.getStartMode().contains("m"))
            {
                toBeRemoved.add(item);
                continue;
            }
            if ((item.getGameType() != null) && !(item.getGameType().contains("blitz") || item.getGameType().contains("standard") || item
                    .getGameType().contains("lightning")))
            {
                toBeRemoved.add(item);
                continue;
            }
            if ((item.getRatingRange() != null) && item.getRatingRange().equals("0-"))
            {
                toBeRemoved.add(item);
            }
        }

        // Removal happens after the scan, because removing inside the for-each loop would throw a
        // ConcurrentModificationException.
        for (GameOffer item : toBeRemoved)
        {
            offers.remove(item);
        }
    }

    /**
     * Any connection failure re-enables both list buttons, stops the refresh loop and closes the
     * loading dialog before the error message is shown.
     */
    @Override
    public void communicationError()
    {
        joinGameEnabled = true;
        viewGameEnabled = true;
        updateGamesHandler.removeCallbacks(mUpdateGamesTask);

        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        if (!loggedOutInactivity)
        {
            if (!isFinishing())
            {
                showDialog(DIALOG_CONNECTION_LOST);
            }
        }
        else
        {
            if (!isFinishing())
            {
                showDialog(DIALOG_INACTIVITY);
            }
        }

    }

    @Override
    public void abortDeclined()
    {
    }

    @Override
    public void abortRequested()
    {
    }

    @Override
    public void blockSet()
    {
    }

    /**
     * Incoming chat is dropped when the chatEnabled preference, default true, is off. Otherwise it
     * goes to the chat singleton with this user's name.
     */
    @Override
    public void chatMessage(String[] message)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sharedPref.getBoolean("chatEnabled", true))
        {
            return;
        }
        ChatManager.getInstance().messageReceived(message, username, getApplicationContext());

    }

    @Override
    public void connectedToFICS()
    {
    }

    @Override
    public void drawDeclined()
    {
    }

    @Override
    public void drawRequested()
    {
    }

    @Override
    public void fingerData(FingerData data)
    {
    }

    @Override
    public void gameEnded(GameEnded gameEnded)
    {
    }

    /**
     * Takes every offer list, from the button or the timer. It is ignored while a row is open, and
     * otherwise restarts the countdown from zero before filtering and storing the list.
     */
    @Override
    public void gameOffers(List<GameOffer> offers)
    {
        if (updateGamesPaused)
        {
            return;
        }
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        resetProgress();

        filterOffers(offers);
        playableGamesList = offers;

        if (playableGamesList == null)
        {
            playableGamesList = new ArrayList<GameOffer>();
        }

        // A button request opens the dialog and starts the one-second loop. A timed refresh only
        // resets the flags and redraws the open list.
        if (!joinGameEnabled)
        {
            if (!isFinishing())
            {
                showDialog(DIALOG_PLAYABLE_GAMES);
            }
            updateGamesHandler.removeCallbacks(mUpdateGamesTask);
            updateGamesHandler.postDelayed(mUpdateGamesTask, 1000);
        }
        else
        {
            if (allGameOffersListAdapter != null)
            {
                allGameOffersListAdapter.reinitList();
                allGameOffersListAdapter.notifyDataSetChanged();
            }
        }
        // Left true afterwards, so the refresh loop keeps ticking and later replies take the
        // refresh branch.
        joinGameEnabled = true;
    }

    /**
     * Cancel listener for the list-loading and quick-game progress dialogs. It re-enables both
     * list buttons and withdraws any seek on the server.
     */
    public void onCancel(DialogInterface dialogInterface)
    {
        progressDialog.dismiss();
        joinGameEnabled = true;
        viewGameEnabled = true;

        ficsCommunication.unseek();
    }

    @Override
    public void historyForUser(List<HistoryItem> history)
    {
    }

    @Override
    public void incorrectUserName()
    {
    }

    @Override
    public void invalidPassword()
    {
    }

    @Override
    public void loggedIn(String username, String password)
    {
    }

    @Override
    public void matchOfferAccepted()
    {
    }

    @Override
    public void newObserveMove(Style12Data data)
    {
    }

    @Override
    public void noRatingHistoryForType()
    {
    }

    @Override
    public void opponantSays(String[] message)
    {
    }

    @Override
    public void ratingHistory(List<String> list)
    {
    }

    /**
     * Assigns the watch list, substituting an empty list for null, then opens the dialog and
     * allows further requests.
     */
    @Override
    public void viewableGames(List<ViewableGame> games)
    {
        progressDialog.dismiss();

        viewableGamesList = games;
        if (viewableGamesList == null)
        {
            viewableGamesList = new ArrayList<ViewableGame>();
        }
        if (!isFinishing())
        {
            showDialog(DIALOG_VIEWABLE_GAMES);
        }
        viewGameEnabled = true;
    }

    @Override
    public void passwordChanged()
    {
    }

    /**
     * Reports that the offer is gone and resumes the paused refresh one second later, so the list
     * catches up with the server.
     */
    @Override
    public void seekNotAvailable()
    {
        Toast.makeText(FICSActivity.this, getString(R.string.game_not_available), Toast.LENGTH_SHORT).show();
        updateGamesPaused = false;
        updateGamesHandler.removeCallbacks(mUpdateGamesTask);
        updateGamesHandler.postDelayed(mUpdateGamesTask, 1000);
    }

    /**
     * The first board update of a new game. It is stored and counts as the data half of the start
     * condition.
     */
    @Override
    public void newGameMove(Style12Data value)
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        dataToStartGameWith = value;

        startGame(false, true, value);
    }

    /**
     * Passed to OnlineGameActivity as the autoflag extra.
     */
    private boolean isAutoflag;

    /**
     * Starts the online game once both the game data and the ratings have arrived.
     */
    private synchronized void startGame(boolean rankArrived, boolean gameDataArrived, Style12Data value)
    {

        // Any arriving half of the game start ends the create-game wait.
        if ((createGameProgressDialog != null) && createGameProgressDialog.isShowing())
        {
            createGameProgressDialog.dismiss();
        }

        // Each caller sets only its own half: the rating line passes true first, and the board
        // update passes true second.
        if (rankArrived)
        {
            rankRecieved = rankArrived;
        }
        else if (gameDataArrived)
        {
            gameDataRecieved = gameDataArrived;
        }

        // Both halves are needed, in either order. gameStarted keeps later board updates from
        // launching a second game screen.
        if (rankRecieved && gameDataRecieved && !gameStarted)
        {
            gameStarted = true;

            // Closing the offers list with cancel also stops its refresh loop through the cancel
            // listener.
            if ((playableGamesDialog != null) && playableGamesDialog.isShowing())
            {
                playableGamesDialog.cancel();
            }

            // Names are compared ignoring case. If neither side matches the user, the user is
            // treated as black.
            boolean userIsWhite = false;
            if (dataToStartGameWith.getBlackName().toLowerCase().equals(username.toLowerCase()))
            {
                userIsWhite = false;
            }
            else if (dataToStartGameWith.getWhiteName().toLowerCase().equals(username.toLowerCase()))
            {
                userIsWhite = true;
            }
            seekOngoing = false;
            // The game screen receives the saved board, both ratings, the chat and autoflag
            // choices, the side, and the clock settings read from the board data.
            Intent intent = new Intent(getApplicationContext(), OnlineGameActivity.class);
            intent.putExtra("gameData", dataToStartGameWith);
            intent.putExtra("userRank", userRank);
            intent.putExtra("autoflag", isAutoflag);
            intent.putExtra("chatEnabled", isChatEnabled);
            
            intent.putExtra("userIsWhite", userIsWhite);
            intent.putExtra("username", username);
            intent.putExtra("increment", "" + dataToStartGameWith.getIncrement());
            intent.putExtra("timeAtStart", "" + dataToStartGameWith.getInitialTime());
            intent.putExtra("opponentRating", opponentRank);
            startActivity(intent);
        }
    }

    /**
     * Extracts both names and ratings from a line shaped like "userA (1500) userB (1400)". The
     * second rating is found after the first bracket is removed with replaceFirst.
     */
    @Override
    public void newGameWithUserRank(String data)
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        String ratingFirst = StringUtils.substringBefore(StringUtils.substringAfter(data, "("), ")").trim();
        String ratingSecond = StringUtils.substringBefore(StringUtils.substringAfter(data.replaceFirst("\\(", ""), "("), ")").trim();
        String usernameSecond = StringUtils.substringBefore(StringUtils.substringAfter(data, ")"), "(").trim();
        String usernameFirst = StringUtils.substringBefore(data, "(").trim();
        // Matching ignores case. The user's rating, the opponent's rating and the server spelling
        // of the user's name are taken from whichever side matches.
        if (usernameFirst.toLowerCase().equals(username.toLowerCase()))
        {
            userRank = ratingFirst;
            opponentRank = ratingSecond;
            username = usernameFirst;
        }
        else
        {
            userRank = ratingSecond;
            opponentRank = ratingFirst;
            username = usernameSecond;
        }
        startGame(true, false, null);
    }

    /**
     * Restarts the refresh countdown at zero and draws an empty grey ring in a 200 by 200 picture.
     * The ring is inset 20 px, with a 20 px stroke.
     */
    private void resetProgress()
    {
        updateCounter = 0;

        if (progressView == null)
        {
            return;
        }
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(200, 200);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x88ff0000);

        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(20);
        strokePaint.setColor(0xaa555555);
        RectF oval = new RectF(20, 20, 200 - 20, 200 - 20);

        canvas.drawArc(oval, 0, 360, false, strokePaint);

        picture.endRecording();
        PictureDrawable drawable = new PictureDrawable(picture);
        progressView.setImageDrawable(drawable);
    }

    /**
     * Draws the grey ring, then a light arc starting at the top. Progress 3 of 6 sweeps 180
     * degrees clockwise from -90.
     */
    private void drawProgress(Canvas canvas, int progress, int total)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x88ff0000);

        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(20);
        strokePaint.setColor(0xaa555555);
        RectF oval = new RectF(20, 20, 200 - 20, 200 - 20);

        canvas.drawArc(oval, 0, 360, false, strokePaint);

        strokePaint.setColor(0xbbcccccc);
        canvas.drawArc(oval, -90, (int) (((double) progress / (double) total) * 360.0), false, strokePaint);
    }

    /**
     * Seconds since the last offer list. The refresh is requested when it reaches
     * UPDATE_DELAY_SEC.
     */
    private int updateCounter = 0;
    private Handler updateGamesHandler = new Handler();
    private static final int UPDATE_DELAY_SEC = 6;

    /**
     * Needs progressView, which is set when the offers dialog is first built. The loop that calls
     * this only starts after that dialog has been shown.
     */
    protected void showProgress(int progress, int total)
    {
        progressView.setVisibility(View.VISIBLE);
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(200, 200);

        drawProgress(canvas, progress, total);

        picture.endRecording();
        PictureDrawable drawable = new PictureDrawable(picture);
        progressView.setImageDrawable(drawable);
    }

    /**
     * Thirty minutes in milliseconds, 1,800,000.
     */
    private long logoutDueToIncativityTime = 1000 * 60 * 30;

    private Handler mHandler = new Handler();

    /**
     * Logs out when the last click is more than thirty minutes old. For a click 1,900,000 ms
     * before the check, the test holds and the check is not rescheduled; otherwise the next check
     * is set 1,900,000 ms out.
     */
    private Runnable checkForInactivityTask = new Runnable()
    {
        public void run()
        {
            if ((System.currentTimeMillis() - logoutDueToIncativityTime) > lastInteraction)
            {
                ficsCommunication.logOut();
                loggedOutInactivity = true;
            }
            else
            {
                mHandler.removeCallbacks(checkForInactivityTask);
                mHandler.postAtTime(checkForInactivityTask, SystemClock.uptimeMillis() + 1900000);
            }
        }
    };

    /**
     * Ticks once a second while the offers list is in use, advancing the ring and asking for a new
     * list on the sixth tick.
     */
    private Runnable mUpdateGamesTask = new Runnable()
    {
        public void run()
        {
            updateCounter++;
            // Stops rescheduling itself while joinGameEnabled is false, that is, while a button
            // request is waiting for its reply.
            if (joinGameEnabled)
            {
                showProgress(updateCounter, UPDATE_DELAY_SEC);

                // Requests only when the counter equals the limit. It then keeps counting past 6
                // until gameOffers resets it, which also blocks row clicks in the meantime.
                if (updateCounter == UPDATE_DELAY_SEC)
                {
                    ficsCommunication.listGames();
                }
                updateGamesHandler.postDelayed(mUpdateGamesTask, 1000);
            }
        }
    };

    /**
     * Logs out and reuses the already-logged-in dialog. Unlike userAlreadyLoggedIn, it does not
     * set alreadyLoggedIn.
     */
    @Override
    public void userBanned()
    {
        ficsCommunication.logOut();
        try
        {
            if (!isFinishing())
            {
                showDialog(DIALOG_USER_ALREADY_LOGGED_IN);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Marks the session as duplicate before logging out, so back and log out then close the screen
     * directly.
     */
    @Override
    public void userAlreadyLoggedIn()
    {
        alreadyLoggedIn = true;
        ficsCommunication.logOut();
        try
        {
            if (!isFinishing())
            {
                showDialog(DIALOG_USER_ALREADY_LOGGED_IN);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes the challenge wait and reports that lastChallengee is not online.
     */
    @Override
    public void userNotLoggedIn()
    {
        if ((createGameProgressDialog != null) && createGameProgressDialog.isShowing())
        {
            createGameProgressDialog.dismiss();
        }
        if (!isFinishing())
        {
            showDialog(DIALOG_USER_NOT_LOGGED_IN);
        }
    }

    /**
     * Ignored while a seek is pending. Otherwise it closes the wait and shows the decline message
     * for lastChallengee.
     */
    @Override
    public void matchOfferDeclined()
    {
        if (seekOngoing)
        {
            return;
        }
        if ((createGameProgressDialog != null) && createGameProgressDialog.isShowing())
        {
            createGameProgressDialog.dismiss();
        }
        if (!isFinishing())
        {
            showDialog(DIALOG_MATCH_OFFER_DECLINED);
        }
    }

    /**
     * Waiting dialog for a seek or a challenge. Cancelling it withdraws the challenge, removes the
     * seek, and clears seekOngoing.
     */
    private void showCreateGameProgress(String text)
    {
        createGameProgressDialog = ProgressDialog.show(FICSActivity.this, "", text, true, true, this);
        // A dialog holds one cancel listener, so this one replaces the activity listener passed to
        // show, and onCancel is not called for this dialog.
        createGameProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialogInterface)
            {
                if (createGameProgressDialog != null)
                {
                    ficsCommunication.sendWithdraw();
                    ficsCommunication.sendUnseek();
                }
                seekOngoing = false;
            }
        });
    }

    /**
     * Stores the counter-proposal so the dialog is built or refreshed from it, then closes the
     * wait.
     */
    @Override
    public void matchOfferDeclinedWithCounterProposal(String newProposal)
    {
        if ((createGameProgressDialog != null) && createGameProgressDialog.isShowing())
        {
            createGameProgressDialog.dismiss();
        }
        this.newProposal = newProposal;
        if (!isFinishing())
        {
            showDialog(DIALOG_MATCH_OFFER_DECLINED_NEW_PROPOSAL);
        }
    }

    /**
     * Challenges whose text names none of blitz, lightning or standard are dropped without any
     * reply.
     */
    @Override
    public void matchOffer(String message)
    {
        if (!message.contains("blitz") && !message.contains("lightning") && !message.contains("standard"))
        {
            return;
        }

        newProposal = message;
        if (!isFinishing())
        {
            showDialog(DIALOG_MATCH_OFFER);
        }
    }

    /**
     * Acts only while the challenge dialog is visible: it closes that dialog and explains that the
     * offer was withdrawn.
     */
    @Override
    public void matchOfferWithdrawn()
    {
        if ((matchOfferDialog != null) && matchOfferDialog.isShowing())
        {
            matchOfferDialog.dismiss();
            if (!isFinishing())
            {
                showDialog(DIALOG_MATCH_OFFER_WITHDRAWN);
            }
        }
    }

    /**
     * Drops one reply when the user cancelled loading. Otherwise it sorts the full list, builds
     * the filtered list, and opens the players dialog.
     */
    @Override
    public void playerList(List<FICSPlayer> playerList)
    {
        Logger.log("Got a list of " + playerList.size() + " players");
        if (!showPlayers)
        {
            showPlayers = true;
            return;
        }
        showPlayers = true;

        this.allPlayersList = playerList;
        Collections.sort(this.allPlayersList);

        createFilteredPlayerList();

        this.playerList = filteredPlayerList;

        // The field adapter gets the full list here. onPrepareDialog then installs a new adapter
        // showing playerList, which is the filtered list.
        playerListAdapter.setPlayerList(allPlayersList);

        if ((loadPlayersProgress != null) && loadPlayersProgress.isShowing())
        {
            loadPlayersProgress.dismiss();
        }

        if (!isFinishing())
        {
            showDialog(DIALOG_PLAYERS);
        }
    }

    /**
     * Keeps only players whose state is exactly a single space. Players with a null state are left
     * out.
     */
    private void createFilteredPlayerList()
    {
        filteredPlayerList = new ArrayList<FICSPlayer>();
        if (allPlayersList != null)
        {
            for (FICSPlayer player : allPlayersList)
            {
                if ((player.getCurrentState() != null) && player.getCurrentState().equals(" "))
                {
                    filteredPlayerList.add(player);
                }
            }
        }
    }

    /**
     * Starts a new conversation with the chosen player, then closes the players list.
     */
    @Override
    public void playerPressed(String player)
    {
        Logger.log("Player was pressed: " + player);
        Intent chatActivity = new Intent(getApplicationContext(), ChatActivity.class);
        chatActivity.putExtra("newConversation", player);
        chatActivity.putExtra("username", username);
        startActivity(chatActivity);

        if ((playersDialog != null) && playersDialog.isShowing())
        {
            playersDialog.dismiss();
        }
    }

    /**
     * Set in onCreate to the latest instance. The not-cancellable error dialogs use it to close
     * the screen.
     */
    public static FICSActivity instance;

    @Override
    public void chatUserNotLoggedIn()
    {

    }

    @Override
    public void alreadyRegistered(String name)
    {

    }
}
