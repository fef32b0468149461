/*
 * Plays a one-player chess game against the computer, keeping a local Game model in step with
 * either a built-in engine (MONKEY and CHILD) or a static DroidChessController (all higher
 * levels). Square taps go through onClick and movePiece into doAfterHumanMove, whose background
 * task checks openings, draws and mate and then starts the computer's reply. That reply returns
 * through DoComputerMoveTask or through the controller's movePlayed callback, and both paths end
 * in DoAfterMoveTaskComputer. Progress is saved as PGN plus an encoded controller state in onPause
 * and onSaveInstanceState and restored in onCreate; a win can raise a stored rank and offer the
 * next level.
 */
package cc.chess.activity;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.ai.AIProgress;
import cc.chess.ai.Engine;
import cc.chess.ai.NegaScoutEngine;
import cc.chess.ai.RandomEngine;
import cc.chess.core.Game;
import cc.chess.core.Move;
import cc.chess.core.PGNUtils;
import cc.chess.core.Piece;
import cc.chess.core.Player;
import cc.chess.core.Square;
import cc.chess.helper.AnimatableView;
import cc.chess.opening.OpeningHandler;
import cc.chess.state.GameStateHandler;
import cc.chess.util.AdMobFullScreenAdHelper;
import cc.chess.util.CrashData;
import cc.chess.util.GameUtil;
import cc.chess.util.Logger;
import cc.chess.util.MovesAdapter2;
import cc.chess.util.StringUtils;
import cc.chess.util.ToastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

import org.petero.droidfish.GUIInterface;
import org.petero.droidfish.GameMode;
import org.petero.droidfish.PGNOptions;
import org.petero.droidfish.Util;
import org.petero.droidfish.book.BookOptions;
import org.petero.droidfish.gamelogic.DroidChessController;
import org.petero.droidfish.gamelogic.GameTree;
import org.petero.droidfish.gamelogic.PgnToken;
import org.petero.droidfish.gamelogic.TextIO;
import org.petero.droidfish.gamelogic.TimeControlData;

/**
 * Serves at once as the board screen, the click listener for its buttons and squares, the progress
 * sink of the built-in engines and the GUI callback target of the controller, so all four roles
 * share the fields below. Fields used but not declared here, such as game, theLevel, imageViews
 * and the last-move views, come from ChessGameActivity.
 */
public class AIGameActivity2 extends ChessGameActivity implements View.OnClickListener, AIProgress, GUIInterface {

    /**
     * Static, so the controller outlives one activity instance and is reachable from the static
     * MoveLink span. It is null whenever the current level uses the built-in engines, and much of
     * the code branches on that.
     */
    public static DroidChessController ctrl;

    /**
     * The four tables hold one entry per controller-driven level, indexed by theLevel.ordinal() -
     * 2 and read only when the ordinal is at least BEGINNER's, so the eight entries cover ordinals
     * 2 to 9. This table is passed as the time argument of setTimeControl.
     */
    int levelMoveTimes[] = {1, 100, 150, 200, 300, 400, 3000, 10000};

    /**
     * Passed to ctrl.setStrength with the same index as levelMoveTimes, so entry 0 goes together
     * with time 1 and depth 1.
     */
    int levelStrength[] = {0, 100, 200, 300, 400, 600, 800, 1000};

    /**
     * Passed to ctrl.setMultiPVMode; the first level gets 100, the top five levels get 1.
     */
    int levelPvMode[] = {100, 3, 2, 1, 1, 1, 1, 1};

    /**
     * Passed to ctrl.setEngineDepth; the depth grows from 1 at the first indexed level to 22 at
     * the last.
     */
    int levelDepth[] = {1, 1, 1, 2, 3, 5, 13, 22};

    /**
     * Receives the controller's PGN tokens and builds the styled move text; replaced by a new
     * instance on every droidChessInit.
     */
    PgnScreenText gameTextListener;
    /**
     * Configured in droidChessInit before the controller is built; the same object goes to
     * PgnScreenText and to the controller.
     */
    private PGNOptions pgnOptions = new PGNOptions();
    private BookOptions bookOptions = new BookOptions();
    /**
     * Built in droidChessInit from playerIsWhite and handed to ctrl.newGame.
     */
    private GameMode gameMode;

    /**
     * Loads and stores the one-player PGN; cleared whenever a fresh game starts or an ended game
     * is paused.
     */
    protected GameStateHandler gameStateHandler;

    /**
     * Set true when a legal human move is accepted and consumed by DoAfterMoveTaskHuman, which
     * starts the built-in engine only if no end state cleared it first; a pending promotion holds
     * it false until a piece is picked.
     */
    private boolean doComputerMove = true;

    /**
     * True from a human move until the computer's reply has been shown; while it is set, undo,
     * hint and restart are refused.
     */
    private boolean onGoingComputerMove = false;
    /**
     * Lets inner tasks and listeners reach the activity for sounds, vibration and system services.
     */
    private AIGameActivity2 instance;
    /**
     * Dialog ids for showDialog; the promotion and restart dialogs use DIALOG_PROMOTION_PIECE_ID
     * and DIALOG_RESTART from ChessGameActivity.
     */
    private final static int DIALOG_NEW_RANK = 5;
    private final static int DIALOG_RESIGN = 6;
    /**
     * Set by updateRank when the top rank is reached; switches the new-rank dialog to its
     * game-completed form.
     */
    private boolean dudeFinishedTheGame = false;
    /**
     * End state of the last gameEnded call, null before any end; lets gameEnded move a statistics
     * count when the result of the same game changes.
     */
    private EndState lastEndState = null;

    /**
     * Reset on restart; while true, updateRank never raises the stored rank.
     */
    private boolean newRankOppertunityLost = false;

    /**
     * Milliseconds after the human's last move attempt during which the not-your-turn message
     * stays silent.
     */
    private final static long NOT_YOUR_TURN_TIME = 1000;

    /**
     * Time of the last move attempt made with a piece selected; compared with NOT_YOUR_TURN_TIME
     * in onClick.
     */
    private long lastHumanMove;

    /**
     * Holds the last status pushed by the controller through setStatus.
     */
    private GUIInterface.GameStatus latestStatus;

    /**
     * Progress sink handed to the built-in engine's getMoveFor; set to this in restart and
     * onResume.
     */
    private AIProgress aiProgress = null;

    /**
     * If analyzing a move takes longer than this, the phone counts as slow
     */
    private static final long THRESHOLD_FOR_SLOW_PHONE = 2000;

    /**
     * Sticky until restart: once one analysis runs past THRESHOLD_FOR_SLOW_PHONE, the progress
     * ring is shown at ADEPT, EXPERT and MASTER.
     */
    private boolean phoneIsSlow = false;
    /**
     * Start time of the current built-in engine move, the reference for the slow-phone check in
     * moveAnalyzed.
     */
    private long computerMoveStarted;

    /**
     * Half-moves taken back since the last played move; undo subtracts it from the move count so
     * the parity of repeated undos follows the shown position.
     */
    private int movesUndone = 0;

    private final static int DIALOG_TOO_OLD_PHONE_WARNING = 4;

    /**
     * The side the human plays; drives player setup, undo parity, the name labels and the initial
     * board orientation.
     */
    private boolean playerIsWhite;

    /**
     * Set by the resign dialog; hides the resign menu item and drops the end reason from the
     * game-ended message.
     */
    private boolean resigned = false;

    /**
     * Minimum milliseconds between the previous move and a computer move being applied; both
     * computer paths sleep in 100 ms steps until it has passed.
     */
    private static final long MIN_TIME_BETWEEN_MOVES = 250;

    /**
     * Raised at the end of onCreate and consumed once by onResume, which then starts the computer
     * move after a short delay.
     */
    private boolean pendingTriggerComputerMove = false;

    /**
     * Record how onCreate brought the game back; restart clears both.
     */
    boolean restoredFromPGN = false;
    boolean restoredFromInstanceState = false;

    /**
     * Start a new game at the current level
     */
    private void restart() {
        // The order matters: a new Game and cleared highlight views come before setUpViews redraws
        // the board, and the players are set up before the computer may be asked to move.
        initApplication();
        game = new Game();
        aiProgress = this;
        instance = this;
        movesUndone = 0;
        restoredFromPGN = false;
        restoredFromInstanceState = false;
        gameTimeStart = System.currentTimeMillis();
        phoneIsSlow = false;
        newRankOppertunityLost = false;
        gameFinishedOnce = false;
        takenWhitePieces = null;
        takenBlackPieces = null;
        gameEnded = false;
        pieceSelected = false;
        gameEndedReason = null;
        lastEndState = null;

        // A new adapter over the same moves_list layout, cleared so no moves of the previous game
        // remain.
        movesAdapter = new MovesAdapter2(this, (LinearLayout) findViewById(R.id.moves_list));
        movesAdapter.clearMoves();

        resigned = false;
        findViewById(R.id.button_undo).setEnabled(true);
        findViewById(R.id.button_hint).setEnabled(true);

        // The previous last-move and selection squares get their normal backgrounds back before
        // the references are dropped, otherwise their highlight colours would stay on the new
        // board.
        if (lastMoveFrom != null) {
            setCorrectBackground(lastMoveFrom);
        }
        if (lastMoveTo != null) {
            setCorrectBackground(lastMoveTo);
        }
        if (lastView != null) {
            setCorrectBackground(lastView);
        }
        lastMoveFrom = null;
        lastMoveTo = null;

        deselectPossibleMoves();

        // Removes the saved PGN so a relaunch does not resume the abandoned game.
        gameStateHandler.clearOnePlayerState();

        setUpViews(-1, -1, -1, -1);

        // Records when this game at the current level started.
        SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();
        editor.putLong("state_level_started1", System.currentTimeMillis());
        editor.commit();

        // The argument is true when the computer plays white.
        setUpPlayers(!playerIsWhite);

        if (openingHandler != null) {
            openingHandler.reset();
        }

        setPlayerNames();

        // For controller levels a new controller replaces the old one, so a level change from
        // CHILD to BEGINNER gets its engine here, before the built-in one could start below.
        if (useDroidFishEngine(theLevel)) {
            droidChessInit(null);
        }

        // With the human on black the computer opens: hourglass and progress ring appear, and with
        // no controller the built-in engine starts at once.
        if (!playerIsWhite) {
            doComputerMove = false;
            showHourGlass();
            if (progressView != null) {
                resetProgress();
                showProgress();
            }

            if (ctrl == null) {
                doComputerMove();
            }
        }

        // Pausing and then unpausing leaves the controller's GUI unpaused, whatever its earlier
        // state, before startGame begins play.
        if (ctrl != null) {
            ctrl.setGuiPaused(true);
            ctrl.setGuiPaused(false);
            ctrl.startGame();
        }
    }

    /**
     * Shows the hourglass and restarts its fade from full alpha; nothing happens when the layout
     * has no hourglass view.
     */
    private void showHourGlass() {
        Logger.log("show hour glass");
        if (hourGlassImage != null) {
            hourGlassImage.setVisibility(View.VISIBLE);
            hourGlassImage.resetAlpha();
            hourGlassImage.startAlphaAnimation();
        }
    }

    private void stopHourglassAnimation() {
        if (hourGlassImage != null) {
            hourGlassImage.stopAlphaAnimation();
        }
    }

    /**
     * Resumes the fade only when the hourglass was visible at pause time, so an idle board does
     * not show it again.
     */
    private void resumeHourglassAnimation() {
        if (hourGlassImage != null && hourGlassImage.getVisibility() == View.VISIBLE) {
            hourGlassImage.resetAlpha();
            hourGlassImage.startAlphaAnimation();
        }
    }

    /**
     * Hides the hourglass; the fade is stopped first only at EXPERT, MASTER and GRANDMASTER, other
     * levels just hide the view.
     */
    private void removeHourGlass() {
        if (hourGlassImage != null) {
            if (theLevel == Level.EXPERT || theLevel == Level.MASTER
                    || theLevel == Level.GRANDMASTER) {
                hourGlassImage.stopAlphaAnimation();
            }
            hourGlassImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, decides the human's colour and whether to resume a saved game,
        // creates the controller for higher levels and restores its state, and leaves the first
        // computer move to onResume through pendingTriggerComputerMove.
        super.onCreate(savedInstanceState);
        initApplication();

        // Sets the letters TextIO uses for pawn, knight, bishop, rook, queen and king.
        TextIO.setPieceNames("P N B R Q K");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.game);

        instance = this;

        movesAdapter = new MovesAdapter2(this, (LinearLayout) findViewById(R.id.moves_list));
        imageViews = new Vector<ImageView>();

        dudeFinishedTheGame = false;

        // A screen-bright wake lock, acquired in onResume and released in onPause, keeps the
        // display on while playing.
        wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "cc.chess:DoNotDimScreen");

        gameStateHandler = new GameStateHandler(this);

        ((Button) findViewById(R.id.button_undo)).setOnClickListener(this);
        ((Button) findViewById(R.id.button_restart)).setOnClickListener(this);
        ((Button) findViewById(R.id.button_hint)).setOnClickListener(this);

        // Read again in onResume, since the options screen can change it.
        showPossibleMoves = getDefaultSharedPrefs().getBoolean("show_possible_moves", true);

        findViewById(R.id.white_player_time).setVisibility(View.GONE);
        findViewById(R.id.black_player_time).setVisibility(View.GONE);

        Button optionsButton = (Button) findViewById(R.id.button_options);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }
        });

        String levelString = getIntent().getStringExtra("level");

        // A missing or unknown level string falls back to MONKEY.
        theLevel = levelStringToEnum(levelString);

        // Drops a controller left in the static field by an earlier instance when this level uses
        // the built-in engines.
        if (!useDroidFishEngine(theLevel)) {
            ctrl = null;
        }

        hourGlassImage = (AnimatableView) findViewById(R.id.timeglass_anim);

        // Null when no one-player game has been saved.
        String pgn = gameStateHandler.getPGNOnePlayer();

        boolean clean = getIntent().getBooleanExtra("cleanStart", false);

        // A resume was asked for but nothing was saved, so the user is told and a new game starts
        // instead.
        if (pgn == null && !clean) {
            showShortMessage(getString(R.string.failed_to_load_saved_game));
            clean = true;
        }

        if (!clean && pgn != null) {
            // It's ugly to read the saved game just to get the player color,
            // but
            // it is the simplest solution...
            playerIsWhite = pgn.contains("White \"" + "Player" + "\"");
        } else {
            // For a new game the launching intent picks the colour, white by default.
            playerIsWhite = getIntent().getBooleanExtra("playerIsWhite", true);
        }

        // Must run after playerIsWhite is known, because the controller's game mode is built from
        // it.
        droidChessInit(savedInstanceState);

        SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();
        // The board is oriented from the human's side at start, and the choice is stored so
        // onResume does not see it as a perspective change and redraw.
        if (playerIsWhite) {
            viewFromWhite = true;
            editor.putBoolean("view_from_white", true);
        } else {
            viewFromWhite = false;
            editor.putBoolean("view_from_white", false);
        }
        editor.commit();

        // Restores when a saved PGN is used, or when the activity is recreated with a live
        // controller.
        if ((pgn != null && !clean) || (savedInstanceState != null && ctrl != null)) {
            try {
                restoredFromPGN = (pgn != null && !clean);

                restoredFromInstanceState = (savedInstanceState != null && ctrl != null);

                restoreGame(pgn);

                if (ctrl != null) {

                    // The controller state stored in preferences is applied after the bundle state
                    // loaded in droidChessInit.
                    String encodedGameState = getDefaultSharedPrefs().getString("gameState", null);

                    byte[] state = strToByteArr(encodedGameState);

                    if (state != null) {
                        ctrl.fromByteArray(state, 4);
                    }
                }
            } catch (Exception e) {
                // Any failure while restoring falls back to an empty board and treats the launch
                // as clean, so the saved state is wiped just below.
                showShortMessage(getString(R.string.failed_to_load_saved_game));
                game = new Game();
                setUpViews(-1, -1, -1, -1);
                clean = true;
            }
        } else {
            game = new Game();
            setUpViews(-1, -1, -1, -1);
        }

        // If starting a new game, remove any saved state.
        if (clean) {
            gameStateHandler.clearOnePlayerState();

            editor = getDefaultSharedPrefs().edit();
            editor.remove("gameState");
            editor.putLong("state_level_started1", System.currentTimeMillis());
            editor.commit();
        }

        // Players are set up again because the restore or its fallback may have replaced the game
        // object.
        setUpPlayers(!playerIsWhite);

        setPlayerNames();

        // The opening matcher is reached through a shared instance, so its tracking is reset for
        // this game.
        if (OpeningHandler.isInited()) {
            OpeningHandler.getInstance().reset();
        }

        // The full-screen ad is loaded only when the activity is not being recreated from saved
        // state.
        if (savedInstanceState == null) {
            loadAdMobAd();
        }

        adjustLayoutSizes();

        // The banner is requested only when ads are enabled.
        if (showAds) {
            AdView adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // Any computer move due now is deferred to onResume, which runs it through DelayedTask.
        pendingTriggerComputerMove = true;
    }

    /**
     * Move piece with the computer if it's his turn
     */
    private void triggerComputerMoveIfComputersTurn() {
        // Start the computer move if it's the computer's turn.
        if ((!playerIsWhite && game.getBoard().isWhiteActive())
                || (playerIsWhite && !game.getBoard().isWhiteActive())) {
            doComputerMove = false;
            showHourGlass();
            if (progressView != null) {
                resetProgress();
                showProgress();
            }

            // Only the built-in engine is started here; with a controller, the controller is
            // restarted below on every call whichever side is to move.
            if (ctrl == null) {
                doComputerMove();
            }
        }
        if (ctrl != null) {
            ctrl.setGuiPaused(true);
            ctrl.setGuiPaused(false);
            ctrl.startGame();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void droidChessInit(Bundle savedInstanceState) {
        // Does nothing for MONKEY and CHILD. Otherwise sets PGN display and export options, shuts
        // down the engine of any previous controller, builds a new controller with a new
        // PgnScreenText, applies time control, book and the level tables, starts a new game and
        // finally applies any bundle state.
        if (useDroidFishEngine(theLevel)) {
            pgnOptions.view.variations = true;
            pgnOptions.view.comments = true;
            pgnOptions.view.nag = true;
            // Headers are left out of the move text, so PgnScreenText clears its buffer when the
            // header block ends.
            pgnOptions.view.headers = false;
            pgnOptions.view.pieceType = 0;

            pgnOptions.imp.variations = true;
            pgnOptions.imp.nag = true;

            pgnOptions.exp.variations = true;
            pgnOptions.exp.comments = true;
            pgnOptions.exp.nag = true;
            pgnOptions.exp.playerAction = false;
            pgnOptions.exp.clockInfo = false;

            PgnScreenText gt = new PgnScreenText(pgnOptions);
            gameTextListener = gt;

            if (ctrl != null) {
                ctrl.shutdownEngine();
            }
            ctrl = new DroidChessController(this, gt, pgnOptions);

            TimeControlData tc = new TimeControlData();
            // The guard keeps the index ordinal - 2 from going negative; a level with ordinal 4,
            // for example, gets levelMoveTimes[2], which is 150.
            if (theLevel.ordinal() >= Level.BEGINNER.ordinal()) {
                tc.setTimeControl(levelMoveTimes[theLevel.ordinal() - 2], 1, 0);
            }

            bookOptions.filename = getDefaultSharedPrefs().getString("bookFile", "");
            bookOptions.maxLength = 1000000;
            bookOptions.preferMainLines = getDefaultSharedPrefs()
                    .getBoolean("bookPreferMainLines", false);
            bookOptions.tournamentMode = getDefaultSharedPrefs().getBoolean("bookTournamentMode",
                    false);
            // Shifts the stored value by 500 and scales it: the default 500 gives 0, 1000 gives
            // 3.0 and 0 gives -3.0.
            bookOptions.random = (getDefaultSharedPrefs().getInt("bookRandom", 500) - 500) * 0.006;
            setBookOptions();

            // The controller's game mode puts the human on the side chosen for this game.
            this.gameMode = new GameMode(playerIsWhite ? GameMode.PLAYER_WHITE : GameMode.PLAYER_BLACK);

            // Strength settings and any saved state are applied only after newGame, so the saved
            // state replaces the fresh game rather than being replaced by it.
            ctrl.newGame(this.gameMode, tc);

            if (theLevel.ordinal() >= Level.BEGINNER.ordinal()) {
                ctrl.setStrength(true, this.levelStrength[theLevel.ordinal() - 2]);
                ctrl.setMultiPVMode(this.levelPvMode[theLevel.ordinal() - 2]);
                ctrl.setEngineDepth(this.levelDepth[theLevel.ordinal() - 2]);
            }

            if (savedInstanceState != null) {
                byte[] state = savedInstanceState.getByteArray("gameState");

                ctrl.fromByteArray(state, 4);
            }
        }
    }

    /**
     * Parse opening book options and send them to engine.
     */
    private final void setBookOptions() {
        // Works on a new BookOptions built from bookOptions, so only the object sent to the engine
        // gets the rewritten file name.
        BookOptions engineOptions = new BookOptions(bookOptions);
        // An empty name selects the internal book; any other name, for example book.bin, becomes
        // <external storage>/DroidFish/book.bin.
        if (engineOptions.filename.isEmpty()) {
            engineOptions.filename = "internal:";
        } else if (engineOptions.filename.length() > 0) {
            File rootDir = Environment.getExternalStorageDirectory();
            engineOptions.filename = rootDir.getAbsolutePath() + File.separator + "DroidFish"
                    + File.separator + engineOptions.filename;
        }
        ctrl.setBookOptions(engineOptions);
    }

    /**
     * Determine which engine to use. The lowest levels use the app's own
     * engines, all others the DroidFish engine.
     *
     * @param level Game level
     * @return True if using the DroidFish engine, false otherwise
     */
    private boolean useDroidFishEngine(Level level) {
        // Every level from BEGINNER up therefore has a non-null ctrl after droidChessInit.
        return level != Level.MONKEY && level != Level.CHILD;
    }

    /**
     * Writes the two player labels: whitePlayerLabel holds the white_player_name view and
     * blackPlayerLabel the black_player_name view.
     */
    private void setPlayerNames() {
        TextView blackPlayerLabel = ((TextView) findViewById(R.id.black_player_name));
        TextView whitePlayerLabel = ((TextView) findViewById(R.id.white_player_name));
        String humanChessLevelString;
        String levelString = theLevel.levelStr;
        // Capitalises the first letter of the level string: a levelStr of "adept" shows as the cpu
        // string followed by " - Adept".
        String firstLetter = (levelString.charAt(0) + "").toUpperCase();
        humanChessLevelString = firstLetter + levelString.substring(1);
        String computerName = (getString(R.string.cpu) + " - " + (humanChessLevelString));
        String humanName = (getString(R.string.player));
        // With the human on white and the board seen from white, the white_player_name view shows
        // the human and black_player_name the computer; flipping either the side or the view swaps
        // the two texts.
        if (playerIsWhite) {
            if (viewFromWhite) {
                whitePlayerLabel.setText(humanName);
                blackPlayerLabel.setText(computerName);
            } else {
                whitePlayerLabel.setText(computerName);
                blackPlayerLabel.setText(humanName);
            }
        } else {
            if (viewFromWhite) {
                whitePlayerLabel.setText(computerName);
                blackPlayerLabel.setText(humanName);
            } else {
                whitePlayerLabel.setText(humanName);
                blackPlayerLabel.setText(computerName);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Initiate players in the model
     *
     * @param otherGoesFirst true if the computer plays white
     */
    private void setUpPlayers(boolean otherGoesFirst) {
        // MONKEY gets random moves and renames the computer; every other level builds a
        // NegaScoutEngine even when a controller will play.
        Engine otherMoves = null;
        if (theLevel == Level.MONKEY) {
            otherMoves = new RandomEngine();
            COMPUTER = "Random";
        } else {
            otherMoves = new NegaScoutEngine();
        }

        // CHILD limits the built-in search depth to 1.
        if (theLevel == Level.CHILD) {
            otherMoves.setSearchDepthLimit(1);
        }

        // The human is always named "Player"; isHumanWhite, isPlayersTurn, playerName and the PGN
        // colour check in onCreate all depend on that exact name.
        if (otherGoesFirst) {
            Player player = game.getPlayer(true);
            player.setName(COMPUTER);
            player.setEngine(otherMoves);
            player = game.getPlayer(false);
            player.setName("Player");
            player.setEngine(null);
        } else {
            Player player = game.getPlayer(true);
            player.setName("Player");
            player.setEngine(null);
            player = game.getPlayer(false);
            player.setName(COMPUTER);
            // With a controller, a computer playing black gets no built-in engine, so only the
            // controller moves for it; a computer playing white keeps its engine either way.
            if (ctrl != null) {
                player.setEngine(null);
            } else {
                player.setEngine(otherMoves);
            }
        }
    }

    /**
     * Starts a built-in engine move: marks the computer busy, resets the undo counter, waits for
     * the opening book, then runs DoComputerMoveTask.
     */
    private void doComputerMove() {
        onGoingComputerMove = true;
        movesUndone = 0;

        // Polls every 100 ms, with no timeout, until the opening handler exists and reports itself
        // initialised; the calling thread is blocked meanwhile.
        if (openingHandler == null || !OpeningHandler.isInited()) {
            // wait until the opening book is ready
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (openingHandler == null || !OpeningHandler.isInited());
        }

        try {
            computerMoveStarted = System.currentTimeMillis();
            final DoComputerMoveTask doComputerMoveTask = new DoComputerMoveTask();

            // If the executor rejects the task, no move is started and only a log line remains.
            doComputerMoveTask.execute(getApplicationContext());
        } catch (RejectedExecutionException e) {
            Logger.log("Could not show message.");
        }
    }

    /**
     * Case-insensitive match of the intent's level name; null or any unmatched text yields MONKEY.
     */
    private Level levelStringToEnum(String levelString) {
        Level level = Level.MONKEY;
        if (levelString != null) {
            if (levelString.equalsIgnoreCase("monkey")) {
                level = Level.MONKEY;
            } else if (levelString.equalsIgnoreCase("child")) {
                level = Level.CHILD;
            } else if (levelString.equalsIgnoreCase("adept")) {
                level = Level.ADEPT;
            } else if (levelString.equalsIgnoreCase("master")) {
                level = Level.MASTER;
            } else if (levelString.equalsIgnoreCase("apprentice")) {
                level = Level.APPRENTICE;
            } else if (levelString.equalsIgnoreCase("expert")) {
                level = Level.EXPERT;
            } else if (levelString.equalsIgnoreCase("beginner")) {
                level = Level.BEGINNER;
            } else if (levelString.equalsIgnoreCase("grandmaster")) {
                level = Level.GRANDMASTER;
            } else if (levelString.equalsIgnoreCase("recruit")) {
                level = Level.RECRUIT;
            } else if (levelString.equalsIgnoreCase("veteran")) {
                level = Level.VETERAN;
            }
        }
        return level;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Makes every square view visible again each time the activity comes to the front.
        for (ImageView imageView : imageViews) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes button and square taps. Square taps form a small state machine over pieceSelected:
     * select an own piece, deselect it by tapping it again, switch to another piece of the side to
     * move, or try a move to the tapped square.
     */
    @Override
    public void onClick(View v) {
        Logger.log("onClick(" + v + ")");
        // Clears any toast still on screen so the reply to this tap is not queued behind it.
        ToastManager.getInstance().cancelPreviousToast();

        if (v.getId() == R.id.button_undo) {
            if (!onGoingComputerMove) {
                undo();
            } else {
                showShortMessage(getString(R.string.wait_for_computer_until_undo));
            }
        } else if (v.getId() == R.id.button_restart) {
            // Restart is offered only when no computer move is running, at least one move has been
            // played and the activity is not closing.
            if (onGoingComputerMove || game.getCurrentMoveIndex() <= -1 || isFinishing()) {
                return;
            }
            showDialog(DIALOG_RESTART);
        } else if (v.getId() == R.id.button_hint) {
            if (!onGoingComputerMove) {
                // Hints come only from the controller, so on built-in levels the tap does nothing;
                // the button stays disabled until AnimateHintTask enables it at the end of its
                // blink.
                if (ctrl != null) {
                    Button hintButton = (Button) findViewById(R.id.button_hint);
                    if (hintButton != null) {
                        hintButton.setEnabled(false);
                    }
                    ctrl.getHint();
                }
            } else {
                showShortMessage(getString(R.string.wait_for_computer_until_undo));
            }
        } else if (v instanceof ImageView) {
            // After the game has ended, square taps only show the end message, at most once per
            // two seconds since the last message; after a resignation the reason is left out.
            if (gameEnded) {
                // when game.ended and the dude presses a wrong piece
                if (System.currentTimeMillis() - lastMessage > MESSAGE_TIME) {
                    String msg = getString(R.string.game_ended);
                    if (!resigned) {
                        msg += " - " + gameEndedReason;
                    }
                    showShortMessage(msg);
                }
                return;

            }

            // Each square view carries its board coordinates in a SquareView tag.
            SquareView selectedView = (SquareView) v.getTag();
            Logger.log("x=" + selectedView.x);
            Logger.log("y=" + selectedView.y);
            // An empty square tapped with nothing selected is ignored.
            if (!pieceSelected && game.getBoard().getPieceAt(selectedView.x, selectedView.y) == null) {
                // do nothing, no piece is currently selected and no piece is
                // located at the place you pressed
            } else if (!pieceSelected) {
                boolean isHumanWhite = isHumanWhite();
                // A piece may be selected only when it is the human's colour and that colour is to
                // move, e.g. a white piece while white is active for a white human.
                if ((isHumanWhite && game.getBoard().isWhiteActive() && game.getBoard().getPieceAt(
                        selectedView.x, selectedView.y).isWhite())
                        || (!isHumanWhite && !game.getBoard().getPieceAt(selectedView.x, selectedView.y).isWhite() && !game
                        .getBoard().isWhiteActive())) {
                    v.setBackgroundDrawable(GameUtil.getSelectedBackground(selectedBoardGraphics,
                            getApplicationContext()));
                    pieceSelectedX = selectedView.x;
                    pieceSelectedY = selectedView.y;
                    pieceSelected = true;
                    this.lastView = (ImageView) v;
                    showPossibleMoves();
                } else if (!onGoingComputerMove) {
                    if (System.currentTimeMillis() - lastMessage > MESSAGE_TIME) {
                        if (isPlayersTurn()) {
                            if (isHumanWhite) {
                                showShortMessage(getString(R.string.play_with_white_pieces));
                            } else {
                                showShortMessage(getString(R.string.play_with_black_pieces));
                            }
                        } else if (!isPlayersTurn()) {
                            if (isHumanWhite) {
                                showShortMessage(getString(R.string.play_with_white_pieces));
                            } else {
                                showShortMessage(getString(R.string.play_with_black_pieces));
                            }
                        }
                    }
                } else {
                    if (System.currentTimeMillis() - lastMessage > MESSAGE_TIME && System.currentTimeMillis() - lastHumanMove > NOT_YOUR_TURN_TIME) {
                        showShortMessage(getString(R.string.not_your_turn));
                    }
                }
            } else if (pieceSelected && selectedView.x == pieceSelectedX
                    && selectedView.y == pieceSelectedY
                    && game.getBoard().getPieceAt(selectedView.x, selectedView.y) != null) {
                // deselect
                ImageView view = (ImageView) v;

                // Tapping the selected piece again clears the selection and brings back the
                // last-move highlights.
                setCorrectBackground(view);
                pieceSelected = false;
                pieceSelectedX = -1;
                pieceSelectedY = -1;
                lastView = view;
                deselectPossibleMoves();
                setLastMove(true);
            } else if (pieceSelected
                    && game.getBoard().getPieceAt(selectedView.x, selectedView.y) != null
                    && ((game.getBoard().getPieceAt(selectedView.x, selectedView.y).isWhite() && game
                    .getBoard().isWhiteActive()) || (!game.getBoard()
                    .getPieceAt(selectedView.x, selectedView.y).isWhite() && !game.getBoard()
                    .isWhiteActive()))) {
                // switch selected piece
                v.setBackgroundDrawable(GameUtil.getSelectedBackground(selectedBoardGraphics,
                        getApplicationContext()));
                // The old square's normal background is restored before lastView points at the
                // newly selected square.
                setCorrectBackground(lastView);
                pieceSelectedX = selectedView.x;
                pieceSelectedY = selectedView.y;
                lastView = (ImageView) v;
                deselectPossibleMoves();
                setLastMove(true);
                showPossibleMoves();
            } else if (pieceSelected) {
                // Any other tap with a piece selected is a move attempt; its time feeds the
                // not-your-turn throttle.
                lastHumanMove = System.currentTimeMillis();
                int fromX = pieceSelectedX;
                int fromY = pieceSelectedY;
                int toX = selectedView.x;
                int toY = selectedView.y;
                ImageView toView = (ImageView) v;
                // On a legal move the previous last-move pair loses its highlight, the from and to
                // squares of this move become the new pair, and the undo counter restarts.
                if (movePiece(fromX, fromY, toX, toY, toView)) {
                    deselectPossibleMoves();

                    if (lastMoveFrom != null) {
                        setCorrectBackground(lastMoveFrom);
                    }
                    if (lastMoveTo != null) {
                        setCorrectBackground(lastMoveTo);
                    }

                    lastMoveFrom = lastView;
                    lastMoveTo = toView;

                    setLastMoveBackground(lastView);

                    setLastMoveBackground(toView);

                    movesUndone = 0;
                } else {
                    // An illegal target is painted in the illegal-move colour and handed to
                    // ShowIllegalMoveTask; the selected square gets its normal background back.
                    deselectPossibleMoves();
                    setLastMove(true);
                    toView.setBackgroundColor(GameUtil.illegalMove);

                    try {
                        final ShowIllegalMoveTask task = new ShowIllegalMoveTask();

                        task.execute(toView);
                    } catch (RejectedExecutionException e) {
                        Logger.log("Could not color illegal move.");
                    }
                    setCorrectBackground(lastView);
                }
                // The selection ends after every move attempt, legal or not.
                pieceSelected = false;
            }
        }
    }

    /**
     * Undo last move
     */
    private void undo() {
        // Takes back one or two half-moves so the human is to move again, in the local game, the
        // move list, the captured-piece display and the controller, then redraws and marks the
        // move that is now last.
        removeHourGlass();

        // Half-moves in the game minus those already undone since the last move.
        int moveNr = game.getMovesCount() - movesUndone;

        // If it's white players turn, the last move was the computers move and
        // only that one shall be removed
        //
        //
        // If it's black's players turn, the computer has moved and the player
        // has moved. both of these moves should be removed (if possible)
        boolean undoHalfMoveOnly = false;

        // Parity picks the count. Human on white: moveNr 3 is odd and takes one half-move, moveNr
        // 4 takes two. Human on black: moveNr 2 takes one, moveNr 3 takes two.
        if (playerIsWhite) {
            if (moveNr % 2 != 0) {
                undoHalfMoveOnly = true;
            }
        } else {
            if (moveNr % 2 == 0) {
                undoHalfMoveOnly = true;
            }
        }

        Logger.log("undoHalfMoveOnly " + undoHalfMoveOnly);

        Logger.log("undoHalfMoveOnly2 " + undoHalfMoveOnly);

        // A lone half-move can only be taken back by itself, whichever side played it.
        if (moveNr == 1) {
            undoHalfMoveOnly = true;
        }

        // Each step back is mirrored in the captured pieces and the move list so all three stay in
        // step.
        game.goPrevious();

        removeFromTakenPiecesForUndoLatest();
        movesAdapter.removeLatestMove();

        // The counter only rises while moves remain, so undoing to the start leaves no count
        // behind.
        if (game.getMovesCount() != 0) {
            movesUndone++;
        }

        if (!undoHalfMoveOnly) {
            game.goPrevious();
            removeFromTakenPiecesForUndoLatest();
            movesAdapter.removeLatestMove();
            // After the second step the counter rises only when at least two half-moves remain.
            if (game.getMovesCount() != 0 && game.getMovesCount() != 1) {
                movesUndone++;
            }
        }

        // The controller gets one undoMove call per undo, whether one or two local half-moves were
        // taken back.
        if (ctrl != null) {
            ctrl.undoMove();
        }

        // The opening matcher is reset because the position it followed has been taken back.
        if (openingHandler != null) {
            openingHandler.reset();
        }

        setUpPiecesOnBoard();

        setCorrectBackground(lastView);
        updateTakenPiecesInUI(this);

        // Any end state is cleared, so an undone mate or draw lets play continue.
        gameEnded = false;

        if (lastMoveFrom != null) {
            setCorrectBackground(lastMoveFrom);
        }

        if (lastMoveTo != null) {
            setCorrectBackground(lastMoveTo);
        }

        lastMoveTo = null;
        lastMoveFrom = null;

        Move move = game.getCurrentMove();

        deselectPossibleMoves();

        // The now-current move is marked as last move. Seen from white the view index is (7 -
        // rank) * 8 + file, so e2 (rank 1, file 4) gives 52; seen from black it is rank * 8 + (7 -
        // file), giving 11.
        if (move != null) {
            ImageView to;
            ImageView from;

            if (viewFromWhite) {
                to = imageViews.get(((7 - move.getTo().getRank()) * 8) + move.getTo().getFile());
                from = imageViews.get(((7 - move.getFrom().getRank()) * 8) + move.getFrom().getFile());
            } else {
                to = imageViews.get((move.getTo().getRank() * 8) + (7 - move.getTo().getFile()));
                from = imageViews.get(((move.getFrom().getRank()) * 8) + (7 - move.getFrom().getFile()));
            }

            setLastMoveBackground(to);
            setLastMoveBackground(from);

            lastMoveTo = to;
            lastMoveFrom = from;
        }

        // Undoing the only half-move while the human plays black hands the first move back to the
        // computer, through the controller or the built-in engine.
        if (moveNr == 1 && !playerIsWhite) {
            if (ctrl != null) {
                ctrl.setGuiPaused(true);
                ctrl.setGuiPaused(false);
                ctrl.startGame();
            } else {
                doComputerMove();
            }
        }
    }

    /**
     * True when white's player carries the name setUpPlayers gives the human.
     */
    private boolean isHumanWhite() {
        return game.getPlayer(true).getName().equals("Player");
    }

    /**
     * The human is to move when white is active and white is the human, or black is active and
     * white is not the human.
     */
    private boolean isPlayersTurn() {
        return (game.getBoard().isWhiteActive() && game.getPlayer(true).getName().equals("Player"))
                || (!game.getBoard().isWhiteActive() && !game.getPlayer(true).getName()
                .equals("Player"));
    }

    /**
     * Move a piece
     *
     * @param fromX
     * @param fromY
     * @param toX
     * @param toY
     * @param toview view of the target square
     * @return True if the move was valid, otherwise false
     */
    private boolean movePiece(int fromX, int fromY, int toX, int toY, ImageView toview) {
        // Piece on the target before the move, handed on as the captured piece.
        Piece piece = game.getBoard().getPieceAt(toX, toY);
        Boolean checkImposibilityToMate = true;
        // availableTargets is refreshed for the selected square before checkIfMoveValid judges the
        // target.
        availableTargets = game.getBoard().getValidTargets(Square.valueOf(fromX, fromY));

        boolean legalMoveShown = checkIfMoveValid(toX, toY);

        Square from = Square.valueOf(fromX, fromY);
        Square to = Square.valueOf(toX, toY);

        boolean otherGoesFirst = !game.getPlayer(true).equals("Player");

        // An invalid target only produces a throttled message; the caller then paints the square
        // as illegal.
        if (!legalMoveShown) {
            if (System.currentTimeMillis() - lastMessage > MESSAGE_TIME) {
                showShortMessage(getString(R.string.invalid_move));
            }
        } else {
            // Any hint highlight is cleared before the move is played.
            if (lastHintFrom != null) {
                setCorrectBackground(lastHintFrom);
                setCorrectBackground(lastHintTo);
            }
            doComputerMove = true;

            Piece originalPiece = game.getBoard().getPieceAt(from);

            Move move = new Move(game.getBoard().getPieceAt(from), from, to,
                    game.getBoard().getPieceAt(to));

            // Ranks are zero-based, so a white pawn leaving rank 6 or a black pawn leaving rank 1
            // lands on the last rank and promotes.
            boolean whitePromotion = originalPiece == Piece.WHITE_PAWN
                    && move.getFrom().getRank() == 6;

            boolean blackPromotion = originalPiece == Piece.BLACK_PAWN
                    && move.getFrom().getRank() == 1;

            boolean promotion = whitePromotion || blackPromotion;

            // A promotion parks the move in the promotionParam fields and opens dialog 1, which
            // finishes it through doAfterHumanMove once a piece is chosen; doComputerMove stays
            // false until then.
            if (promotion) {
                // secondLastView keeps the from square so the dialog can clear its image and mark
                // it as last move.
                secondLastView = lastView;
                if (lastView != null) {
                    lastView = toview;
                }

                checkImposibilityToMate = false;

                doComputerMove = false;

                promotionParamPieceOnTarget = piece;

                promotionParamMove = move;
                promotionParamCheckImpossibilityToMate = checkImposibilityToMate;
                promotionParamOtherPersonsColor = otherGoesFirst ? 1 : 0;

                if (!isFinishing()) {
                    showDialog(DIALOG_PROMOTION_PIECE_ID);
                }
            } else {
                doAfterHumanMove(piece, checkImposibilityToMate, move, otherGoesFirst ? 1 : 0);
            }
        }
        return legalMoveShown;
    }

    /**
     * Plays a controller move on the local game: builds a Move from the local board, with the
     * promotion piece if there is one, applies it and hands the result to
     * DoAfterDroidFishComputerMoveTask.
     */
    private void movePieceForDroidFish(int fromX, int fromY, int toX, int toY,
                                       Piece promotionPiece, org.petero.droidfish.gamelogic.Game.GameState gameState) {
        Piece piece = game.getBoard().getPieceAt(toX, toY);

        Square from = Square.valueOf(fromX, fromY);
        Square to = Square.valueOf(toX, toY);

        Move move = null;

        if (promotionPiece == null) {
            move = new Move(game.getBoard().getPieceAt(from), from, to,
                    game.getBoard().getPieceAt(to));
        } else {
            move = new Move(game.getBoard().getPieceAt(from), from, to,
                    game.getBoard().getPieceAt(to), promotionPiece);
        }

        // With no piece on the from square the move is not played, but DoAfterMoveTaskComputer
        // still runs so the end-of-move checks and hourglass removal happen.
        if (move.getPiece() != null) {
            try {
                game.moveFromCurrent(move);
                new DoAfterDroidFishComputerMoveTask().execute(
                        getApplicationContext(), piece, move);
            } catch (NullPointerException exp) {
            }
        } else {
            Logger.log("WARNING! COMPUTER MOVE COULD NOT BE EXECUTED: " + move);
            try {
                int computer = isHumanWhite() ? 0 : 1;
                new DoAfterMoveTaskComputer().execute(computer,
                        getApplicationContext(), null, true);
            } catch (RejectedExecutionException e) {
                Logger.log("Could not show message.");
            }
        }
    }

    /**
     * Carries progress and total from the engine thread to the UI thread, where a 200 by 200
     * picture with the grey ring and a green arc replaces the progress image.
     */
    private class DoUpdateProgressTask extends AsyncTask<Object, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Object... params) {
            return new Object[]{params[0], params[1]};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            progressView.setVisibility(View.VISIBLE);
            Picture picture = new Picture();
            Canvas canvas = picture.beginRecording(200, 200);

            drawProgress(canvas, (Integer) result[0], (Integer) result[1]);

            picture.endRecording();
            PictureDrawable pictureDrawable = new PictureDrawable(picture);
            progressView.setImageDrawable(pictureDrawable);

            if (((Integer) result[0] == (Integer) result[1])) {
                hideProgress();
            }
        }
    }

    /**
     * Finishes a controller move on the UI thread: sound, vibration, hourglass and ring removal,
     * SAN text, en passant capture, highlight swap and redraw, then the shared checks in
     * DoAfterMoveTaskComputer.
     */
    private class DoAfterDroidFishComputerMoveTask extends AsyncTask<Object, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Object... params) {
            Context context = (Context) params[0];
            Piece piece = (Piece) params[1];
            // lastMove is the inherited field, written here on the background thread and passed
            // back through the result array.
            lastMove = (Move) params[2];

            return new Object[]{lastMove, piece, context};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // The move sound plays before the closing check, so it is heard even while the
            // activity finishes.
            if (soundEnabled) {
                GameUtil.playMoveSound(instance.getApplicationContext());
            }

            if (isFinishing()) {
                return;
            }

            if (vibrateWhenDone) {
                vibrator = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
            }

            removeHourGlass();
            hideProgress();
            updateLatestMoveSANNotation();

            Move lastMove = (Move) result[0];
            Piece piece = (Piece) result[1];
            Context context = (Context) result[2];

            Piece capturedPiece = checkForEnPassant(piece);

            if (capturedPiece != null) {
                addToTakenPieces(capturedPiece, context, game.getCurrentMoveIndex());
            }

            // Same view mapping as in undo: a to-square of a8 (rank 7, file 0) is view 0 seen from
            // white and view 63 seen from black.
            if (lastMove != null) {
                int x = lastMove.getTo().getFile();
                int y = lastMove.getTo().getRank();
                int fromX = lastMove.getFrom().getFile();
                int fromY = lastMove.getFrom().getRank();
                ImageView to;
                ImageView from;
                if (viewFromWhite) {
                    to = imageViews.get(((7 - y) * 8) + x);
                    from = imageViews.get(((7 - fromY) * 8) + fromX);
                } else {
                    to = imageViews.get((y * 8) + (7 - x));
                    from = imageViews.get(((fromY) * 8) + (7 - fromX));
                }

                // Hint and previous last-move highlights are cleared before the new pair is drawn.
                if (lastHintFrom != null) {
                    setCorrectBackground(lastHintFrom);
                    lastHintFrom = null;
                }

                if (lastHintTo != null) {
                    setCorrectBackground(lastHintTo);
                    lastHintTo = null;
                }
                if (lastMoveFrom != null) {
                    setCorrectBackground(lastMoveFrom);
                }
                if (lastMoveTo != null) {
                    setCorrectBackground(lastMoveTo);
                }

                // setLastMoveBackGround takes board coordinates, while lastMoveFrom and lastMoveTo
                // keep the views so they can be cleared later.
                setLastMoveBackGround(x, y);
                setLastMoveBackGround(fromX, fromY);
                lastMoveFrom = from;
                lastMoveTo = to;
            }
            setUpPiecesOnBoard();

            try {
                int computer = isHumanWhite() ? 0 : 1;
                new DoAfterMoveTaskComputer().execute(computer,
                        getApplicationContext(), null, true);
            } catch (RejectedExecutionException e) {
                Logger.log("Could not show message.");
            }

            // Cleared last, after the end-of-move task is queued, which lets undo, hint and
            // restart work again.
            onGoingComputerMove = false;
        }
    }

    /**
     * Plays the human move and starts the checks that follow it.
     */
    private void doAfterHumanMove(Piece piece, Boolean checkImposibilityToMate, Move move,
                                  int otherGoesFirst) {
        // The move is applied to the local game first, so the state read next already reflects it.
        game.moveFromCurrent(move);
        Game.State state = game.getState();
        Logger.log("State:" + state.name());
        if (state == Game.State.DRAWN_BY_50_MOVE_RULE) {
            Logger.log("DRAWN_BY_50_MOVE_RULE!!");
        }

        // lastMoveTime starts the MIN_TIME_BETWEEN_MOVES gap that the computer's reply waits out.
        lastMoveTime = System.currentTimeMillis();

        if (soundEnabled) {
            GameUtil.playMoveSound(instance.getApplicationContext());
        }

        if (vibrateWhenDone) {
            vibrator = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }

        updateLatestMoveSANNotation();

        // The en passant piece, if any, goes to DoAfterMoveTaskHuman, which adds it to the
        // captured pieces.
        Piece capturedPiece = checkForEnPassant(piece);

        setUpPiecesOnBoard();

        // Set before the background checks start so undo and hint are refused while the reply is
        // prepared.
        onGoingComputerMove = true;

        try {
            if (progressView != null) {
                resetProgress();
                showProgress();
            }
            showHourGlass();

            // Arguments by position: side flag, context, en passant piece, mate-check flag and
            // move; the task reads positions 1, 2 and 4.
            new DoAfterMoveTaskHuman().execute(otherGoesFirst, getApplicationContext(), capturedPiece,
                    checkImposibilityToMate, move);
        } catch (RejectedExecutionException e) {
            Logger.log("Could not show message.");
        }
    }

    /**
     * Runs the post-move checks off the UI thread in priority order: opening name, repetition,
     * fifty-move rule, stalemate, mate, insufficient material. Any end state clears both computer
     * flags; otherwise a built-in engine move starts. On the UI thread it shows the message,
     * records captures, may open the rank dialog and forwards the move to the controller.
     */
    private class DoAfterMoveTaskHuman extends AsyncTask<Object, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Object... params) {
            Context context = (Context) params[1];
            Piece piece = (Piece) params[2];
            String alert = null;

            boolean levelIncreased = false;

            Game.State state = game.getState();
            // An opening match wins over every end state, since the checks form one else-if chain.
            String openingNameMatch = OpeningHandler.getInstance().getMatchingOpeningByName(game);

            if (openingNameMatch != null && !openingNameMatch.trim().equals("")) {
                // Opening messages default to on here, while the check after computer moves
                // defaults to off.
                if (getDefaultSharedPrefs().getBoolean("show_opening_toasts", true)) {
                    alert = getString(R.string.opening) + " - " + openingNameMatch;
                }
            } else if (state == Game.State.DRAWN_BY_TRIPLE_REPETITION) {
                alert = getString(R.string.threefold_rep_complete);
                gameEnded(getString(R.string.threfold_repetition), EndState.DRAW);
                doComputerMove = false;
                onGoingComputerMove = false;
            } else if (state == Game.State.DRAWN_BY_50_MOVE_RULE) {
                alert = getString(R.string.draw_fifty_move);
                gameEnded(getString(R.string.fifty_move), EndState.DRAW);
                doComputerMove = false;
                onGoingComputerMove = false;
            } else if (state == Game.State.STALEMATE) {
                alert = getString(R.string.stale_mate);
                gameEnded(getString(R.string.stale_mate), EndState.DRAW);
                doComputerMove = false;
                onGoingComputerMove = false;
            } else if (state == Game.State.WHITE_MATES || state == Game.State.BLACK_MATES) {
                EndState myEndState = EndState.PLAYER_LOST;
                if ((Game.State.WHITE_MATES == state && playerIsWhite)
                        || (Game.State.BLACK_MATES == state && !playerIsWhite)) {
                    myEndState = EndState.PLAYER_WON;
                    if (soundEnabled) {
                        // Sounds are posted to the UI thread because this code runs on a
                        // background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GameUtil.playApplauseSound(instance.getApplicationContext());
                            }
                        });
                    }
                }
                gameEnded(getString(R.string.mate), myEndState);
                levelIncreased = updateRank();
                // For a player win levelIncreased is forced true, so the new-rank dialog opens
                // even when updateRank left the stored rank unchanged.
                if (myEndState == EndState.PLAYER_WON) {
                    levelIncreased = true;
                }
                doComputerMove = false;
                onGoingComputerMove = false;
            } else if (game.getBoard().isDrawByImpossibilityOfCheckmate()) {
                alert = getString(R.string.insufficient_to_mate);

                gameEnded(getString(R.string.insufficient_to_mate), EndState.DRAW);

                doComputerMove = false;
                onGoingComputerMove = false;
            }

            // Only the built-in engine is started here; with a controller, the move is forwarded
            // in onPostExecute instead.
            if (doComputerMove) {
                doComputerMove = false;
                if (ctrl == null) {
                    doComputerMove();
                }
            }

            return new Object[]{context, alert, piece, levelIncreased,
                    params[4] /* move */};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // Once the game has ended no reply comes, so the hourglass and ring are removed here.
            if (gameEnded) {
                removeHourGlass();
                hideProgress();
            }

            Context context = (Context) result[0];
            String alert = (String) result[1];
            if (alert != null) {
                showShortMessage(alert);
            }
            Piece piece = (Piece) result[2];

            if (piece != null) {
                addToTakenPieces(piece, context, game.getCurrentMoveIndex());
            }
            boolean levelIncreased = (Boolean) result[3];
            if (levelIncreased) {
                if (!isFinishing()) {
                    showDialog(DIALOG_NEW_RANK);
                }
            }

            // Stores the time of this move as the level's latest activity.
            registerMove();

            /*
             * DROID FISH
             */
            if (ctrl != null) {
                // Converts the move to the controller's form: square indexes from getIndex and a
                // promotion code that is 0 when there is no promotion.
                Move move = (Move) result[4];
                int prom = 0;
                if (move.getPromotion() != null) {
                    prom = GameUtil.jChecsPieceToDroidPiece(move.getPromotion());
                }
                org.petero.droidfish.gamelogic.Move droidMove = new org.petero.droidfish.gamelogic.Move(
                        move.getFrom().getIndex(), move.getTo().getIndex(), prom);

                ctrl.makeHumanMove(droidMove, false);
            }
            /*
             * !DROID FISH
             */
        }
    }

    /**
     * Post-move checks after a computer move, used for both built-in and controller moves; it
     * reads only the context and captured piece from its parameters. Besides end states it reports
     * check and shows short en passant and castling tips a limited number of times.
     */
    private class DoAfterMoveTaskComputer extends AsyncTask<Object, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Object... params) {
            Context context = (Context) params[1];
            Piece piece = (Piece) params[2];

            String alert = null;

            if (!isFinishing()) {
                Game.State state = game.getState();
                String openingNameMatch = OpeningHandler.getInstance().getMatchingOpeningByName(
                        game);
                String[] sans = game.getSANStrings();
                if (openingNameMatch != null && !openingNameMatch.trim().equals("")) {
                    if (getDefaultSharedPrefs().getBoolean("show_opening_toasts", false)) {
                        alert = getString(R.string.opening) + " - " + openingNameMatch;
                    }
                } else if (state == Game.State.DRAWN_BY_TRIPLE_REPETITION) {
                    alert = getString(R.string.threefold_rep_complete);
                    gameEnded(getString(R.string.threfold_repetition), EndState.DRAW);
                } else if (state == Game.State.DRAWN_BY_50_MOVE_RULE) {
                    alert = getString(R.string.draw_fifty_move);
                    gameEnded(getString(R.string.fifty_move), EndState.DRAW);
                } else if (state == Game.State.STALEMATE) {
                    alert = getString(R.string.stale_mate);
                    gameEnded(getString(R.string.stale_mate), EndState.DRAW);
                } else if (state == Game.State.WHITE_MATES || state == Game.State.BLACK_MATES) {
                    EndState myEndState = EndState.PLAYER_LOST;
                    if ((Game.State.WHITE_MATES == state && playerIsWhite)
                            || (Game.State.BLACK_MATES == state && !playerIsWhite)) {
                        myEndState = EndState.PLAYER_WON;
                    }
                    alert = getString(R.string.mate);
                    gameEnded(getString(R.string.mate), myEndState);
                } else if (game.getBoard().isInCheck(false) || game.getBoard().isInCheck(true)) {
                    alert = getString(R.string.check);
                } else if (game.getBoard().isDrawByImpossibilityOfCheckmate()) {
                    alert = getString(R.string.insufficient_to_mate);
                    gameEnded(getString(R.string.insufficient_to_mate),
                            EndState.DRAW);
                } else if (sans != null && sans.length > 0
                        && (sans[sans.length - 1].contains("e.p."))) {
                    // The en passant tip is counted down in preferences from 3: after three shown
                    // tips the counter is 0 and the tip stops.
                    int timesToShowEnPassant = getDefaultSharedPrefs().getInt(
                            "timesToShowEnPassant", 3);
                    if (timesToShowEnPassant > 0) {
                        SharedPreferences.Editor editor = getDefaultSharedPrefs()
                                .edit();

                        alert = "En passant!";

                        timesToShowEnPassant--;

                        editor.putInt("timesToShowEnPassant", timesToShowEnPassant);
                        editor.commit();
                    }
                } else if (sans != null
                        && sans.length > 0
                        && (sans[sans.length - 1].contains("0-0") || sans[sans.length - 1]
                        .contains("0-0-0"))) {
                    // The castling tip fires on any last SAN containing "0-0", which long castling
                    // also contains, and is limited to three showings the same way.
                    int timesToShowCastling = getDefaultSharedPrefs().getInt(
                            "timesToShowCastling", 3);
                    if (timesToShowCastling > 0) {
                        SharedPreferences.Editor editor = getDefaultSharedPrefs()
                                .edit();
                        alert = getString(R.string.castling);
                        timesToShowCastling--;
                        editor.putInt("timesToShowCastling", timesToShowCastling);
                        editor.commit();
                    }
                }

            }
            return new Object[]{context, alert, piece};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // Nothing is shown once the activity is closing.
            if (isFinishing()) {
                return;
            }
            Context context = (Context) result[0];
            String alert = (String) result[1];
            if (alert != null) {
                showShortMessage(alert);
            }

            Piece piece = (Piece) result[2];
            if (piece != null) {
                addToTakenPieces(piece, context, game.getCurrentMoveIndex());
            }
            registerMove();

            // Hourglass and ring are removed last, after the message and captures.
            removeHourGlass();
            hideProgress();
        }
    }

    /**
     * Waits 300 ms off the UI thread, then checks on the UI thread whether the computer must move;
     * started once after onCreate through onResume.
     */
    private class DelayedTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            triggerComputerMoveIfComputersTurn();
        }
    }

    /**
     * Finds a built-in engine move in the background, then plays it, updates the board on the UI
     * thread and queues the end-of-move checks.
     */
    private class DoComputerMoveTask extends AsyncTask<Object, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Object... params) {
            Context context = (Context) params[0];
            Move move = null;
            // MONKEY never uses the opening book; other levels try a book move first.
            if (theLevel != Level.MONKEY) {
                move = OpeningHandler.getInstance().getOpeningMove(game, true);
            }

            Piece pieceToTaken = null;

            if (move == null) {
                // Uses the engine of the side to move; move_now is false only at MASTER.
                Engine computerPlayer = game.getPlayer(game.getBoard().isWhiteActive()).getEngine();
                boolean move_now = theLevel != Level.MASTER;

                lastMove = computerPlayer.getMoveFor(game.getBoard(), move_now, aiProgress);

                int toX = lastMove.getTo().getFile();
                int toY = lastMove.getTo().getRank();
                // The target's piece is read before the move is played, so it is the captured
                // piece; the Move's own captured field is cleared.
                pieceToTaken = game.getBoard().getPieceAt(toX, toY);
                lastMove.setCaptured(null);

            } else {
                lastMove = move;
                int toX = lastMove.getTo().getFile();
                int toY = lastMove.getTo().getRank();
                pieceToTaken = game.getBoard().getPieceAt(toX, toY);
            }

            // Waits until MIN_TIME_BETWEEN_MOVES has passed since lastMoveTime; the move is played
            // on the UI thread in onPostExecute, and not when the activity is closing.
            if (!isFinishing()) {
                while (System.currentTimeMillis() - lastMoveTime < MIN_TIME_BETWEEN_MOVES) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return new Object[]{lastMove, pieceToTaken, context};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            if (soundEnabled) {
                GameUtil.playMoveSound(instance.getApplicationContext());
            }

            if (isFinishing()) {
                return;
            }

            game.moveFromCurrent((Move) result[0]);

            if (vibrateWhenDone) {
                vibrator = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
            }

            removeHourGlass();
            hideProgress();
            updateLatestMoveSANNotation();

            Move lastMove = (Move) result[0];
            Piece piece = (Piece) result[1];
            Context context = (Context) result[2];

            Piece capturedPiece = checkForEnPassant(piece);

            if (capturedPiece != null) {
                addToTakenPieces(capturedPiece, context, game.getCurrentMoveIndex());
            }

            if (lastMove != null) {
                int x = lastMove.getTo().getFile();
                int y = lastMove.getTo().getRank();
                int fromX = lastMove.getFrom().getFile();
                int fromY = lastMove.getFrom().getRank();
                ImageView to;
                ImageView from;
                if (viewFromWhite) {
                    to = imageViews.get(((7 - y) * 8) + x);
                    from = imageViews.get(((7 - fromY) * 8) + fromX);
                } else {
                    to = imageViews.get((y * 8) + (7 - x));
                    from = imageViews.get(((fromY) * 8) + (7 - fromX));
                }

                if (lastHintFrom != null) {
                    setCorrectBackground(lastHintFrom);
                    lastHintFrom = null;
                }

                if (lastHintTo != null) {
                    setCorrectBackground(lastHintTo);
                    lastHintTo = null;
                }
                if (lastMoveFrom != null) {
                    setCorrectBackground(lastMoveFrom);
                }
                if (lastMoveTo != null) {
                    setCorrectBackground(lastMoveTo);
                }

                setLastMoveBackGround(x, y);
                setLastMoveBackGround(fromX, fromY);
                lastMoveFrom = from;
                lastMoveTo = to;
            }
            setUpPiecesOnBoard();

            try {
                int computer = isHumanWhite() ? 0 : 1;
                new DoAfterMoveTaskComputer().execute(computer,
                        getApplicationContext(), null, true);
            } catch (RejectedExecutionException e) {
                Logger.log("Could not show message.");
            }

            onGoingComputerMove = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly; the key event still goes to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes the PGN of an unfinished game and, with a controller, its encoded state.
     */
    private void saveGameState() {
        // PGN (short format without comments and such
        String pgn = PGNUtils.toPGN(game, null, null, false);

        // only save game if it is not completed
        if (!pgn.contains("1-0") && !pgn.contains("0-1") && !pgn.contains("1/2-1/2")) {

            gameStateHandler.saveGameStateOnePlayer(theLevel.levelStr, pgn);
        }

        if (ctrl != null) {
            // Calls redoMoveOnce until it returns false, so the state is taken at the last move
            // the controller can redo to.
            while (ctrl.redoMoveOnce()) {
                Logger.log("Redoing move");
            }
            byte[] state = ctrl.toByteArray();

            SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();
            // Each byte becomes two letters, so a 1000-byte state becomes a 2000-character
            // preference string.
            editor.putString("gameState", byteArrToString(state));
            editor.commit();
        }
    }

    /** Called after dialog created with onCreateDialog when dialog is shown. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs every time the rank dialog is shown, while onCreateDialog builds it only once per
        // id, so the message and the next-level button are refreshed for the current theLevel
        // here.
        if (id == DIALOG_NEW_RANK) {
            if (dudeFinishedTheGame) {
                String msg = getString(R.string.game_completed);
                AlertDialog alert = (AlertDialog) dialog;
                alert.setTitle(getString(R.string.congratz));
                alert.setMessage(msg);
                alert.setCancelable(true);

                // The game-completed form hides the negative button when present and turns the
                // positive one into a plain OK.
                Button button_no = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (button_no != null) {
                    button_no.setVisibility(View.GONE);
                }

                Button button_yes = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                button_yes.setVisibility(View.VISIBLE);
                button_yes.setText(getString(R.string.ok));
                // A listener set directly on the button replaces the dialog's own click handling,
                // which is why the listener cancels the dialog itself.
                button_yes.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                invalidateButtons(dialog);
            } else {
                final String msg = String.format(getString(R.string.congratz_message),
                        getLevelString(theLevel));

                AlertDialog alert = (AlertDialog) dialog;
                alert.setMessage(msg);

                Button button_yes = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                // The positive button is labelled with the next level's name, e.g. the apprentice
                // name after a BEGINNER win.
                button_yes.setText(getLevelString(increaseLevelWithOne(theLevel)));
                button_yes.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();

                        showAd();

                        // The level is raised before restart, which rebuilds players and
                        // controller for the new level.
                        theLevel = increaseLevelWithOne(theLevel);

                        restart();
                    }
                });

                Button button_later = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                button_later.setText(getString(R.string.later));

                button_later.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        showAd();
                    }
                });

                invalidateButtons(dialog);
            }
        }
    }

    /**
     * Shows the full-screen ad only when ads are enabled.
     */
    private void showAd() {
        if (!showAds) {
            return;
        }

        AdMobFullScreenAdHelper.showAd();
    }

    /**
     * Invalidate all buttons of the dialog so they are redrawn
     */
    private void invalidateButtons(Dialog dialog) {
        // Fetches each of the three buttons twice and invalidates every one so new texts and
        // visibility are redrawn; absent buttons are skipped.
        AlertDialog alert = (AlertDialog) dialog;
        Button button_yes = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        Button button_no = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button button_maybe = alert.getButton(DialogInterface.BUTTON_NEUTRAL);

        Button button_no_after_set_text = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button button_maybe_after_set_text = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
        Button button_yes_after_set_text = alert.getButton(DialogInterface.BUTTON_POSITIVE);

        invalidateButt(button_yes);
        invalidateButt(button_no);
        invalidateButt(button_maybe);

        invalidateButt(button_no_after_set_text);
        invalidateButt(button_maybe_after_set_text);
        invalidateButt(button_yes_after_set_text);
    }

    private void invalidateButt(Button button) {
        if (button != null) {
            button.invalidate();
        }
    }

    /**
     * Same preparation as the three-argument overload, for callers that use this form.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        if (id == DIALOG_NEW_RANK) {
            if (dudeFinishedTheGame) {
                String msg = getString(R.string.game_completed);
                AlertDialog alert = (AlertDialog) dialog;
                alert.setTitle(getString(R.string.congratz));
                alert.setMessage(msg);
                alert.setCancelable(true);

                Button button_no = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (button_no != null) {
                    button_no.setVisibility(View.GONE);
                }

                Button button_yes = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                button_yes.setVisibility(View.VISIBLE);
                button_yes.setText(getString(R.string.ok));
                button_yes.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                invalidateButtons(dialog);
            } else {
                final String msg = String.format(getString(R.string.congratz_message),
                        getLevelString(theLevel));

                AlertDialog alert = (AlertDialog) dialog;
                alert.setMessage(msg);

                Button button_yes = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                button_yes.setText(getLevelString(increaseLevelWithOne(theLevel)));
                button_yes.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();

                        showAd();

                        theLevel = increaseLevelWithOne(theLevel);

                        restart();
                    }
                });

                Button button_later = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                button_later.setText(getString(R.string.later));

                button_later.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        showAd();
                    }
                });

                invalidateButtons(dialog);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each dialog once per id: 1 promotion, 3 restart, DIALOG_TOO_OLD_PHONE_WARNING,
        // DIALOG_NEW_RANK and DIALOG_RESIGN; any other id gives null.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (id == DIALOG_PROMOTION_PIECE_ID) {
            // pawn promotion
            final CharSequence[] items = {getString(R.string.queen),
                    getString(R.string.rook), getString(R.string.bishop),
                    getString(R.string.knight)};

            builder.setTitle(getString(R.string.promotion_piece));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    Piece promotionPiece = null;

                    // Item order matches the list: 0 queen, 1 rook, 2 bishop, 3 knight, in the
                    // human's colour.
                    if (isHumanWhite()) {
                        if (item == 0) {
                            promotionPiece = Piece.WHITE_QUEEN;
                        } else if (item == 1) {
                            promotionPiece = Piece.WHITE_ROOK;
                        } else if (item == 2) {
                            promotionPiece = Piece.WHITE_BISHOP;
                        } else if (item == 3) {
                            promotionPiece = Piece.WHITE_KNIGHT;
                        }
                    } else {
                        if (item == 0) {
                            promotionPiece = Piece.BLACK_QUEEN;
                        } else if (item == 1) {
                            promotionPiece = Piece.BLACK_ROOK;
                        } else if (item == 2) {
                            promotionPiece = Piece.BLACK_BISHOP;
                        } else if (item == 3) {
                            promotionPiece = Piece.BLACK_KNIGHT;
                        }
                    }

                    // The from square's image is cleared by hand and the stored from and to views
                    // become the last-move pair before the move is played.
                    if (secondLastView != null) {
                        secondLastView.setImageDrawable(null);
                    }

                    lastMoveFrom = secondLastView;
                    lastMoveTo = lastView;

                    setLastMoveBackground(secondLastView);

                    doComputerMove = true;

                    // The parked move gets the chosen piece and then takes the same path as any
                    // human move.
                    promotionParamMove.setPromotion(promotionPiece);
                    doAfterHumanMove(promotionParamPieceOnTarget, promotionParamCheckImpossibilityToMate, promotionParamMove, promotionParamOtherPersonsColor);
                }
            });
            dialog = builder.create();
            // Not cancelable, so the parked move always completes with a chosen piece.
            dialog.setCancelable(false);
        } else if (id == DIALOG_TOO_OLD_PHONE_WARNING) {
            builder.setTitle(getString(R.string.warning)).setMessage(R.string.too_old_phone)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // Yes turns the warning off for good and starts the computer move if
                            // it is due; No closes the game.
                            SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();
                            editor.putBoolean("show_performance_warning", false);
                            editor.commit();

                            // Start the computer move if it's the computer's turn.
                            if ((!playerIsWhite && game.getBoard().isWhiteActive())
                                    || (playerIsWhite && !game.getBoard().isWhiteActive())) {
                                doComputerMove = false;

                                showHourGlass();

                                if (progressView != null) {
                                    resetProgress();

                                    showProgress();
                                }

                                if (ctrl == null) {
                                    doComputerMove();
                                }
                            }
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            dialog = builder.create();

        } else if (id == DIALOG_NEW_RANK) {
            builder = new AlertDialog.Builder(this);

            // Same two forms as in onPrepareDialog; the first text shown comes from here, later
            // ones from onPrepareDialog.
            if (dudeFinishedTheGame) {
                String msg = getString(R.string.game_completed);
                builder.setTitle(getString(R.string.congratz)).setMessage(msg)
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            } else {
                final String msg = String.format(getString(R.string.congratz_message),
                        getLevelString(theLevel));

                builder.setTitle(getString(R.string.congratz)).setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(getLevelString(increaseLevelWithOne(theLevel)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        showAd();

                        theLevel = increaseLevelWithOne(theLevel);

                        restart();
                    }
                }).setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        showAd();
                    }
                });
            }
            dialog = builder.create();
        } else if (id == DIALOG_RESTART) {
            // restart game
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.restart_game))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            showAd();
                            restart();
                            new Thread() {
                                public void run() {
                                    gameStateHandler.clearOnePlayerState();
                                }
                            }.start();
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog = builder.create();
        } else if (id == DIALOG_RESIGN) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.resign) + "?")
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Resigning ends the game as a loss with the mate reason text and
                            // disables undo and hint; restart stays available.
                            resigned = true;
                            gameEnded(getString(R.string.mate), EndState.PLAYER_LOST);
                            findViewById(R.id.button_undo).setEnabled(false);
                            findViewById(R.id.button_hint).setEnabled(false);
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog = builder.create();
        }

        return dialog;
    }

    /**
     * Localized name of each level; an unmatched value gives an empty string.
     */
    private String getLevelString(Level level) {
        if (level == Level.MONKEY) {
            return getString(R.string.level_monkey);
        } else if (level == Level.CHILD) {
            return getString(R.string.level_child);
        } else if (level == Level.BEGINNER) {
            return getString(R.string.level_beginner);
        } else if (level == Level.APPRENTICE) {
            return getString(R.string.level_apprentice);
        } else if (level == Level.ADEPT) {
            return getString(R.string.level_adept);
        } else if (level == Level.EXPERT) {
            return getString(R.string.level_expert);
        } else if (level == Level.MASTER) {
            return getString(R.string.level_master);
        } else if (level == Level.GRANDMASTER) {
            return getString(R.string.level_grand_master);
        } else if (level == Level.RECRUIT) {
            return getString(R.string.level_recruit);
        } else if (level == Level.VETERAN) {
            return getString(R.string.level_veteran);
        }
        return "";
    }

    /**
     * The step order matches the ranks 0 to 9 in getRankFromString; GRANDMASTER and any other
     * value map to MASTER.
     */
    private Level increaseLevelWithOne(Level level) {
        if (level == Level.MONKEY) {
            return Level.CHILD;
        } else if (level == Level.CHILD) {
            return Level.BEGINNER;
        } else if (level == Level.BEGINNER) {
            return Level.APPRENTICE;
        } else if (level == Level.APPRENTICE) {
            return Level.RECRUIT;
        } else if (level == Level.RECRUIT) {
            return Level.ADEPT;
        } else if (level == Level.ADEPT) {
            return Level.VETERAN;
        } else if (level == Level.VETERAN) {
            return Level.EXPERT;
        } else if (level == Level.EXPERT) {
            return Level.MASTER;
        } else if (level == Level.MASTER) {
            return Level.GRANDMASTER;
        }
        return Level.MASTER;
    }

    @Override
    public void onResume() {
        // Unpauses the controller, reapplies settings the options screen may have changed, redraws
        // the board if piece set, board graphics or stored perspective differ, and runs the
        // deferred computer move once.
        if (ctrl != null) {
            ctrl.setGuiPaused(false);
        }

        if (getDefaultSharedPrefs().getBoolean("fullscreen", false)) {
            GameUtil.hideStatusBar(this);
        } else {
            GameUtil.showStatusBar(this);
        }

        soundEnabled = getDefaultSharedPrefs().getBoolean("sound", false);

        // prevent_lock_screen is forced true, so the wake lock is acquired on every resume unless
        // already held, and onPause releases it.
        prevent_lock_screen = true;
        if (prevent_lock_screen && !wakeLockAccuired) {
            try {
                wl.acquire();
            } catch (Exception e) {
                Log.e("ERROR", "Could not accuire wake lock");
            }
            wakeLockAccuired = true;
        }

        boolean redrawBoard = false;

        PieceSet newPieceSet = getPieceSet(getDefaultSharedPrefs().getInt("pieces", 1));
        BoardGraphics newBoardGraphics = getBoard(getDefaultSharedPrefs().getInt("board", 1));

        if (newPieceSet != selectedPieceSet) {
            selectedPieceSet = newPieceSet;
            redrawBoard = true;
        }

        if (newBoardGraphics != selectedBoardGraphics) {
            selectedBoardGraphics = newBoardGraphics;
            redrawBoard = true;
        }

        vibrateWhenDone = getDefaultSharedPrefs().getBoolean("vibrate", false);

        // Play time is counted from each resume; onPause adds the span to the stored total.
        if (!gameEnded) {
            gameTimeStart = System.currentTimeMillis();
        }

        showPossibleMoves = getDefaultSharedPrefs().getBoolean("show_possible_moves", true);

        boolean defaultPerspective = getDefaultSharedPrefs().getBoolean("view_from_white", true);
        if (viewFromWhite != defaultPerspective) {
            redrawBoard = true;
        }

        int pieceStartX = -1;
        int pieceStartY = -1;

        int pieceStopX = -1;
        int pieceStopY = -1;

        // The last move's board coordinates are read from the square tags before a full redraw so
        // setUpViews can mark them again; -1 stands for no last move.
        if (lastMoveFrom != null && lastMoveTo != null) {
            setCorrectBackground(lastMoveFrom);
            setCorrectBackground(lastMoveTo);
            pieceStartX = ((SquareView) lastMoveFrom.getTag()).x;
            pieceStopX = ((SquareView) lastMoveTo.getTag()).x;
            pieceStartY = ((SquareView) lastMoveFrom.getTag()).y;
            pieceStopY = ((SquareView) lastMoveTo.getTag()).y;
        }

        if (redrawBoard) {
            setUpViews(pieceStartX, pieceStartY, pieceStopX, pieceStopY);
        } else {
            setUpPiecesOnBoard();
        }

        aiProgress = this;

        setPlayerNames();

        setLastMove(false);

        pieceSelected = false;

        resumeHourglassAnimation();

        // Only the first resume after onCreate triggers the delayed check.
        if (pendingTriggerComputerMove) {
            pendingTriggerComputerMove = false;

            new DelayedTask().execute();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Pauses the controller and stores its state, releases the wake lock, adds the elapsed
        // play time, and saves the game when it is unfinished and has moves, otherwise clears it.
        super.onPause();

        stopHourglassAnimation();

        if (ctrl != null) {
            ctrl.setGuiPaused(true);
            byte[] state = ctrl.toByteArray();

            SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();
            editor.putString("gameState", byteArrToString(state));
            editor.commit();
        }

        if (wakeLockAccuired) {
            wl.release();
            wakeLockAccuired = false;
        }

        if (!gameEnded) {
            // Elapsed time since the last resume: resumed at 10 000 ms and paused at 70 000 ms
            // adds 60 000 to timePlayed.
            long timePlayed = System.currentTimeMillis() - gameTimeStart;

            SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();

            long totaltimePlayed = getDefaultSharedPrefs().getLong("timePlayed", 0);

            editor.putLong("timePlayed", totaltimePlayed + timePlayed);
            editor.commit();
        }

        if (movesAdapter != null && movesAdapter.getCount() > 0 && !gameEnded) {
            saveGameState();
        } else {
            gameStateHandler.clearOnePlayerState();
        }
    }

    /**
     * Stores the time of the latest move under state_level_last1, beside state_level_started1
     * written when a game starts.
     */
    private void registerMove() {
        SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();

        editor.putLong("state_level_last1", System.currentTimeMillis());
        editor.commit();
    }

    @Override
    public void onDestroy() {
        // The controller is static, so its engine is shut down here when the activity is
        // destroyed.
        if (ctrl != null) {
            ctrl.shutdownEngine();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the preference copy in step with the game and puts the controller state into the
        // bundle, which droidChessInit reads when the activity is recreated.
        if (movesAdapter != null && movesAdapter.getCount() > 0 && !gameEnded) {
            saveGameState();
        } else if (gameEnded) {
            gameStateHandler.clearOnePlayerState();
        }

        if (ctrl != null) {
            outState.putByteArray("gameState", ctrl.toByteArray());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Resign and send-PGN items are added in code with the ids 34249 and 34892, which
        // onOptionsItemSelected and onPrepareOptionsMenu look up.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.one_player_menu, menu);

        // resign
        menu.add(0, RESIGN, 0, getString(R.string.resign)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        // send game as PGN
        menu.add(0, SEND_PGN, 0, getString(R.string.send_pgn)).setIcon(android.R.drawable.ic_menu_send);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == RESIGN) {
            if (!gameEnded && !isFinishing()) {
                showDialog(DIALOG_RESIGN);
            }
        } else if (itemId == SEND_PGN) {
            // In the sent PGN the computer is named by the level's string form and the human by
            // the player string.
            String WhiteName = playerIsWhite ? getString(R.string.player) : theLevel
                    .toString();

            String BlackName = playerIsWhite ? theLevel.toString() : getString(R.string.player);

            String pgn = PGNUtils.toPGN(game, WhiteName, BlackName, false);

            GameUtil.sendGameAsPGN(pgn, this);
        } else if (itemId == R.id.settings_one_player_menu_item) {
            // The options screen is opened in its one-player form.
            Intent settingsActivity = new Intent(getApplicationContext(), OptionsActivity.class);

            settingsActivity.putExtra("onePlayer", true);
            startActivity(settingsActivity);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Do not show resign when you have resigned
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (resigned) {
            menu.findItem(RESIGN).setVisible(false);
        } else {
            menu.findItem(RESIGN).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps per-level result counters in preferences under keys made of the level string, an
     * underscore and the end state. The first end adds one to its key; a later end with a
     * different state takes one from the previous state's key and adds one to the new one; the
     * same state again only forwards to super. A draw later turned into a loss thus moves one
     * count from the draw key to the loss key.
     */
    protected void gameEnded(String gameEndedReason, EndState endState) {
        if (!gameFinishedOnce) {
        } else if (gameFinishedOnce && lastEndState != endState) {
        } else {
            // Game already finished once, game end state is the same as the
            // previous same end state, no need to increment/decrement any
            // game ended counters. Just return.
            super.gameEnded(gameEndedReason, false);
            return;
        }

        final SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();

        if (lastEndState != endState) {
            final String key = theLevel.toString() + "_" + lastEndState;
            // The default of 1 makes a missing key end at 0.
            final int val = getDefaultSharedPrefs().getInt(key, 1) - 1;
            editor.putInt(key, val);
        }

        final String key = theLevel.toString() + "_" + endState;
        final int previousValue = getDefaultSharedPrefs().getInt(key, 0);
        editor.putInt(key, previousValue + 1);
        editor.commit();

        lastEndState = endState;

        super.gameEnded(gameEndedReason, false);
    }

    /**
     * Compares the level just played with the stored rank, both mapped by getRankFromString; the
     * stored default "-" maps to -1, so any level beats it. A higher level is stored as the new
     * rank, and GRANDMASTER, value 9, marks the game as completed.
     */
    private boolean updateRank() {
        boolean increasedLevel = true;
        String rankAsString = getDefaultSharedPrefs().getString("rank", "-");
        int rank = getRankFromString(rankAsString);
        // Upper-casing lets levelStr match the rank names, which are compared case-sensitively.
        String levelString = theLevel.levelStr.toUpperCase();
        int levelInt = getRankFromString(levelString);

        if (levelInt <= rank || newRankOppertunityLost) {
            // Not changing rank for beating a level that's already been passed
            increasedLevel = false;
        } else {
            if (levelInt == 9) {
                dudeFinishedTheGame = true;
            }
            SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();
            editor.putString("rank", theLevel.levelStr.toUpperCase());
            editor.commit();
        }
        return increasedLevel;
    }

    /**
     * Exact, case-sensitive names give 0 for MONKEY up to 9 for GRANDMASTER; anything else gives
     * -1.
     */
    private int getRankFromString(String rankAsString) {
        if (rankAsString.equals("MONKEY")) {
            return 0;
        } else if (rankAsString.equals("CHILD")) {
            return 1;
        } else if (rankAsString.equals("BEGINNER")) {
            return 2;
        } else if (rankAsString.equals("APPRENTICE")) {
            return 3;
        } else if (rankAsString.equals("RECRUIT")) {
            return 4;
        } else if (rankAsString.equals("ADEPT")) {
            return 5;
        } else if (rankAsString.equals("VETERAN")) {
            return 6;
        } else if (rankAsString.equals("EXPERT")) {
            return 7;
        } else if (rankAsString.equals("MASTER")) {
            return 8;
        } else if (rankAsString.equals("GRANDMASTER")) {
            return 9;
        }
        return -1;
    }

    @Override
    public void moveAnalyzed(int progress, int total) {
        // Called by the built-in engine with its progress; once the current move has run past the
        // threshold, the phone counts as slow until restart.
        if (System.currentTimeMillis() - computerMoveStarted > THRESHOLD_FOR_SLOW_PHONE) {
            // The phone is not that fast if it took this long time to
            // analyze a move.
            phoneIsSlow = true;
        }

        boolean notOK = theLevel == Level.MASTER || theLevel == Level.EXPERT
                || theLevel == Level.ADEPT;

        // Progress reaches the view through an AsyncTask because this runs on the engine task's
        // background thread, and views are touched only on the UI thread.
        if (phoneIsSlow && notOK) {
            new DoUpdateProgressTask().execute(progress, total);
        }
    }

    private void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        // The ring appears only on a slow phone at ADEPT, EXPERT or MASTER.
        boolean notOK = theLevel == Level.MASTER || theLevel == Level.EXPERT
                || theLevel == Level.ADEPT;

        if (phoneIsSlow && progressView != null && notOK) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Create a picture, record drawing operations to it.
        int w = 200;
        int h = 200;
        // Records an empty ring: a 20-pixel grey stroke on a circle inset 20 pixels in a 200 by
        // 200 picture.
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(w, h);

        // The fill paint only serves as the template for the pen.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x88FF0000);

        Paint pen = new Paint(paint);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(20);
        pen.setColor(0xAA555555);

        canvas.drawArc(new RectF(20, 20, w - 20, h - 20), 0, 360, false, pen);

        picture.endRecording();
        PictureDrawable pictureDrawable = new PictureDrawable(picture);
        progressView.setImageDrawable(pictureDrawable);
    }

    private void drawProgress(Canvas canvas, int progress, int total) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x88FF0000);

        Paint pen = new Paint(paint);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(20);
        pen.setColor(0xAA555555);

        canvas.drawArc(new RectF(20, 20, 200 - 20, 200 - 20), 0, 360, false, pen);

        pen.setColor(0xBB00FF00);

        // Sweep in degrees, drawn clockwise from the top: 3 of 12 moves analyzed gives 90 degrees,
        // a quarter ring.
        double result = (((double) progress / total) * 360d);

        canvas.drawArc(new RectF(20, 20, 200 - 20, 200 - 20), -90, (int) result, false, pen);
    }

    @Override
    public void setSelection(int sq) {
        Logger.log("setSelection");
    }

    @Override
    public void setStatus(GUIInterface.GameStatus status) {
        // Only the controller's repetition and fifty-move draws are handled; both end the game as
        // a draw, stop any computer move and show the message.
        latestStatus = status;
        Logger.log("setStatus: " + latestStatus.state);

        if (status.state == org.petero.droidfish.gamelogic.Game.GameState.DRAW_REP) {
            final String alert = getString(R.string.threefold_rep_complete);
            gameEnded(getString(R.string.threfold_repetition), EndState.DRAW);
            doComputerMove = false;
            onGoingComputerMove = false;
            showShortMessage(alert);
        } else if (status.state == org.petero.droidfish.gamelogic.Game.GameState.DRAW_50) {
            final String alert = getString(R.string.draw_fifty_move);
            gameEnded(getString(R.string.fifty_move), EndState.DRAW);
            doComputerMove = false;
            onGoingComputerMove = false;
            showShortMessage(alert);
        }
    }

    /**
     * The controller's position, move list, title, time and engine reports are not displayed; the
     * board is driven by movePlayed and the local game instead.
     */
    @Override
    public void setPosition(org.petero.droidfish.gamelogic.Position pos, String variations,
                            ArrayList<org.petero.droidfish.gamelogic.Move> variationMoves) {
    }

    @Override
    public void setAnimMove(org.petero.droidfish.gamelogic.Position sourcePos, org.petero.droidfish.gamelogic.Move move, boolean forward) {
        Logger.log("setAnimMove");
    }

    @Override
    public void moveListUpdated() {
        Logger.log("moveListUpdated");
    }

    @Override
    public void updateMaterialDifferenceTitle(Util.MaterialDiff materialDiff) {
    }

    @Override
    public void updateTimeControlTitle() {
    }

    @Override
    public void updateEngineTitle(int searchTimeCurrent) {
    }

    @Override
    public void requestPromotePiece() {
        Logger.log("requestPromotePiece");
    }

    /**
     * Lets the controller run code on the UI thread through the activity.
     */
    @Override
    public void runOnUIThread(Runnable runnable) {
        Logger.log("runOnUIThread");
        runOnUiThread(runnable);
    }

    @Override
    public void reportInvalidMove(org.petero.droidfish.gamelogic.Move m) {
        Logger.log("reportInvalidMove");
    }

    @Override
    public void reportEngineName(String engine) {
    }

    @Override
    public void reportEngineError(String errMsg) {
    }

    /**
     * Blinks the hint in four steps, each a new task: step 0 highlights the from square at once,
     * step 1 after 150 ms restores it, step 2 after 150 ms highlights it again, step 3 after 200
     * ms highlights the to square and enables the hint button. The whole sequence takes about half
     * a second.
     */
    protected class AnimateHintTask extends AsyncTask<Object, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Object... params) {
            ImageView fromView = (ImageView) params[0];
            ImageView toView = (ImageView) params[1];
            Integer counter = (Integer) params[2];

            // The waits happen off the UI thread; only the colour changes run in onPostExecute.
            if (counter > 0) {
                long sleep = 150;

                if (counter == 3) {
                    sleep = 200;
                }

                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                }
            }
            return new Object[]{fromView, toView, counter};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            ImageView fromView = (ImageView) result[0];
            ImageView toView = (ImageView) result[1];
            Integer counter = (Integer) result[2];

            if (counter == 0) {
                setHintBackground(fromView);
            } else if (counter == 1) {
                setCorrectBackground(fromView);
            } else if (counter == 2) {
                setHintBackground(fromView);
            } else if (counter == 3) {
                setHintBackground(toView);
                Button hintButton = (Button) findViewById(R.id.button_hint);
                if (hintButton != null) {
                    hintButton.setEnabled(true);
                }
            }
            if (counter < 3) {
                new AnimateHintTask().execute(
                        fromView, toView, counter + 1);
            }
        }
    }

    @Override
    public void showHint(int sq1, int sq2, String id) {
        // An empty id means no hint was given, and nothing changes.
        if (!StringUtils.isEmpty(id)) {
            ImageView to;
            ImageView from;

            // Controller squares index imageViewsDroidFish directly when seen from white and
            // mirrored as 63 - sq from black, so square 12 becomes view 51.
            if (viewFromWhite) {
                to = imageViewsDroidFish[sq2];
                from = imageViewsDroidFish[sq1];
            } else {
                to = imageViewsDroidFish[63 - sq2];
                from = imageViewsDroidFish[63 - sq1];
            }

            // Earlier hint squares get their normal backgrounds back before the new pair starts
            // blinking.
            if (lastHintFrom != null) {
                setCorrectBackground(lastHintFrom);
            }
            if (lastHintTo != null) {
                setCorrectBackground(lastHintTo);
            }

            lastHintFrom = from;
            lastHintTo = to;

            setCorrectBackground(lastHintFrom);
            setCorrectBackground(lastHintTo);

            new AnimateHintTask().execute(from, to, 0);
        }
    }

    @Override
    public void movePlayed(org.petero.droidfish.gamelogic.Position pos, org.petero.droidfish.gamelogic.Move m, boolean animate, org.petero.droidfish.gamelogic.Game.GameState state, CrashData crashData) {
        // Computer move was made!
        if (animate && m != null) {
            // Only animated, non-null moves reach the local game; any other call leaves it
            // unchanged.
            try {
                // Controller square numbers split into rank = sq / 8 and file = sq % 8, so 12
                // gives rank 1, file 4.
                int fromRank = m.from / 8;
                int fromFile = m.from % 8;

                int toRank = m.to / 8;
                int toFile = m.to % 8;

                Piece promotionPiece = GameUtil.droidPieceToJChecsPiece(m.promoteTo);

                // keep a minimum time since the previous move
                while (System.currentTimeMillis() - lastMoveTime < MIN_TIME_BETWEEN_MOVES) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                movePieceForDroidFish(fromFile, fromRank, toFile, toRank, promotionPiece, state);
                Logger.log("computerMoveMade");
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public boolean whiteBasedScores() {
        Logger.log("whiteBasedScores");
        return false;
    }

    @Override
    public boolean ponderMode() {
        Logger.log("ponderMode");
        return false;
    }

    /**
     * Decode a string made by byteArrToString, two letters per byte.
     */
    private final byte[] strToByteArr(String encoded) {
        // Two letters per byte, the first carrying the high four bits: "CK" gives 2 * 16 + 10 =
        // 42. A trailing odd letter is dropped.
        int nBytes = encoded.length() / 2;
        byte[] ret = new byte[nBytes];
        for (int i = 0; i < nBytes; i++) {
            int c1 = encoded.charAt(i * 2) - 'A';
            int c2 = encoded.charAt(i * 2 + 1) - 'A';
            ret[i] = (byte) (c1 * 16 + c2);
        }
        return ret;
    }

    /**
     * Encode each byte as two letters from 'A' to 'P'.
     */
    private final String byteArrToString(byte[] data) {
        // 32768 is only the builder's starting capacity; longer output still grows.
        StringBuilder ret = new StringBuilder(32768);
        for (int i = 0; i < data.length; i++) {
            // Negative bytes are lifted by 256, so -1 becomes 255 and is written as "PP".
            int b = data[i];
            if (b < 0) {
                b += 256;
            }
            ret.append((char) (b / 16 + 'A'));
            ret.append((char) ((b & 15) + 'A'));
        }
        return ret.toString();
    }

    @Override
    public void autoSaveGameIfAllowed(String pgn) {
    }

    @Override
    public boolean discardVariations() {
        return false;
    }

    @Override
    public String playerName() {
        // Matches the name setUpPlayers gives the human.
        return "Player";
    }

    @Override
    public void setThinkingInfo(GUIInterface.ThinkingInfo thinkingInfo) {
    }

    @Override
    public void setRemainingTime(int wTime, int bTime, int nextUpdate) {
    }

    /**
     * Turns the controller's PGN token stream into a SpannableStringBuilder: each move is a
     * clickable span mapped to its tree node, main-line paragraphs are bold, variations start on
     * new lines indented by depth, and comments are squeezed to single spaces. setCurrent marks
     * the current move with a grey background.
     */
    static class PgnScreenText implements PgnToken.PgnTokenReceiver {

        /**
         * Left margin in pixels per nesting level of a paragraph.
         */
        final static int indentStep = 15;
        private SpannableStringBuilder sb;
        /**
         * Type of the previous token; spacing and header handling depend on it.
         */
        private int prevType;
        /**
         * Current variation depth, raised at each '(' and lowered at each ')'.
         */
        int nestLevel;

        /**
         * True at the start of a line, where no separating space is written.
         */
        boolean col0;
        GameTree.Node currNode;
        /**
         * Start of the current move's text, or 0 when no span was found for the node.
         */
        int currPos;
        /**
         * Largest start position of any move span written so far.
         */
        int endPos;

        /**
         * Set by EOF and cleared by clear, so readers can tell when the text is complete.
         */
        boolean upToDate;

        /**
         * Start, indent and bold flag of the paragraph being written; newLine turns them into
         * spans.
         */
        int paraStart;

        int paraIndent;

        boolean paraBold;

        /**
         * Set after ')' so the next token, unless another ')', starts a new line; a run of closing
         * parentheses therefore stays on one line.
         */
        boolean pendingNewLine;

        /**
         * One shared span, so setCurrent can remove the old highlight before placing the new one.
         */
        BackgroundColorSpan bgSpan;

        /**
         * Maps each move node to its text range for setCurrent.
         */
        HashMap<GameTree.Node, NodeInfo> nodeToCharPos;

        PGNOptions options;

        PgnScreenText(PGNOptions options) {
            sb = new SpannableStringBuilder();
            prevType = PgnToken.EOF;
            nestLevel = 0;
            col0 = true;
            currNode = null;
            currPos = 0;
            endPos = 0;
            upToDate = false;

            paraStart = 0;
            paraIndent = 0;
            paraBold = false;
            pendingNewLine = false;

            bgSpan = new BackgroundColorSpan(Color.GRAY);
            nodeToCharPos = new HashMap<>();

            this.options = options;
        }

        /** Return the text to display. */
        public final SpannableStringBuilder getSpannableData() {
            return sb;
        }

        /** Return the character position of the current move in the text. */
        public final int getCurrPos() {
            return currPos;
        }

        public boolean isUpToDate() {
            return upToDate;
        }

        private final void newLine() {
            newLine(false);
        }

        /**
         * Closes the current paragraph: an indent adds a leading margin of 15 pixels per level
         * over it and main-line text gets a bold span, then a newline follows unless flushOnly. At
         * a line start nothing is closed. The next paragraph takes the current depth as its
         * indent.
         */
        private final void newLine(boolean flushOnly) {
            if (!col0) {
                if (paraIndent > 0) {
                    int paraEnd = sb.length();
                    sb.setSpan(new LeadingMarginSpan.Standard(indentStep * paraIndent), paraStart,
                            paraEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (paraBold) {
                    int paraEnd = sb.length();
                    sb.setSpan(new StyleSpan(Typeface.BOLD), paraStart, paraEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!flushOnly) {
                    sb.append('\n');
                }

                paraStart = sb.length();
                paraIndent = nestLevel;
                paraBold = false;
            }
            col0 = true;
        }

        @Override
        public void processToken(GameTree.Node node, int type, String token) {
            // A token other than '[' right after ']' means the header block is over.
            if ((prevType == PgnToken.RIGHT_BRACKET) && (type != PgnToken.LEFT_BRACKET)) {
                // Last header
                if (options.view.headers) {
                    col0 = false;
                    newLine();
                } else { // remove headers
                    // The buffer holds only header text at this point, so clearing it removes the
                    // headers.
                    sb.clear();
                    paraBold = false;
                }
            }

            if (pendingNewLine) {
                if (type != PgnToken.RIGHT_PAREN) {
                    newLine();
                    pendingNewLine = false;
                }
            }

            switch (type) {
                case PgnToken.STRING:
                    sb.append(" \"");
                    sb.append(token);
                    sb.append('"');
                    break;
                case PgnToken.INTEGER:
                    // A move number gets a space before it unless it opens a line or follows '('
                    // or a header.
                    if ((prevType != PgnToken.LEFT_PAREN) &&
                            (prevType != PgnToken.RIGHT_BRACKET) &&
                            !col0)
                        sb.append(' ');
                    sb.append(token);
                    col0 = false;
                    break;
                case PgnToken.PERIOD:
                    sb.append('.');
                    col0 = false;
                    break;
                case PgnToken.ASTERISK:
                    sb.append(" *");
                    col0 = false;
                    break;
                case PgnToken.LEFT_BRACKET:
                    sb.append('[');
                    col0 = false;
                    break;
                case PgnToken.RIGHT_BRACKET:
                    sb.append("]\n");
                    col0 = false;
                    break;
                case PgnToken.LEFT_PAREN:
                    nestLevel++;
                    // At a line start newLine will not set the indent, so it is raised here by
                    // hand.
                    if (col0)
                        paraIndent++;
                    newLine();
                    sb.append('(');
                    col0 = false;
                    break;
                case PgnToken.RIGHT_PAREN:
                    sb.append(')');
                    nestLevel--;
                    // The line break after ')' is deferred through pendingNewLine.
                    pendingNewLine = true;
                    break;
                case PgnToken.NAG:
                    // NAG tokens must be decimal numbers, since Integer.parseInt throws on
                    // anything else.
                    sb.append(GameTree.Node.nagStr(Integer.parseInt(token)));
                    col0 = false;
                    break;
                case PgnToken.SYMBOL:
                    if ((prevType != PgnToken.RIGHT_BRACKET) &&
                            (prevType != PgnToken.LEFT_BRACKET) &&
                            !col0)
                        sb.append(' ');
                    // The move's text range is kept for setCurrent and covered with a MoveLink so
                    // a tap jumps to that node.
                    int startPos = sb.length();
                    sb.append(token);
                    int endPos = sb.length();
                    nodeToCharPos.put(node, new NodeInfo(startPos, endPos));
                    sb.setSpan(new MoveLink(node), startPos, endPos,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (this.endPos < startPos)
                        this.endPos = startPos;
                    col0 = false;
                    // Any move outside a variation makes its paragraph bold.
                    if (nestLevel == 0)
                        paraBold = true;
                    break;
                case PgnToken.COMMENT:
                    if ((prevType != PgnToken.RIGHT_BRACKET)) {
                        // A main-line comment gets its own paragraph one level deep: the depth is
                        // raised only around newLine, which copies it into the indent.
                        if (nestLevel == 0) {
                            nestLevel++;
                            newLine();
                            nestLevel--;
                        } else if ((prevType != PgnToken.LEFT_PAREN) && !col0)
                            sb.append(' ');
                    }
                    // Runs of spaces, tabs and line breaks inside a comment become one space.
                    token = token.replaceAll("[ \t\r\n]+", " ");
                    token = token.trim();
                    sb.append(token);
                    col0 = false;
                    // A main-line comment also ends its paragraph, so the next move starts on a
                    // new line.
                    if (nestLevel == 0)
                        newLine();
                    break;
                case PgnToken.EOF:
                    // EOF closes the last paragraph without adding a trailing newline.
                    newLine(true);
                    upToDate = true;
                    break;
            }
            prevType = type;
        }

        @Override
        public void clear() {
            // Returns to the constructor's state, node map included, before a new token stream.
            sb.clear();
            prevType = PgnToken.EOF;
            nestLevel = 0;
            col0 = true;
            currNode = null;
            currPos = 0;
            endPos = 0;
            nodeToCharPos.clear();

            paraStart = 0;
            paraIndent = 0;
            paraBold = false;
            pendingNewLine = false;

            upToDate = false;
        }

        @Override
        public void setCurrent(GameTree.Node node) {
            // The previous highlight is always removed first.
            sb.removeSpan(bgSpan);
            NodeInfo ni = nodeToCharPos.get(node);
            // A node without its own text falls back to its parent's move; with neither, currPos
            // becomes 0 and nothing is highlighted.
            if (ni == null && (node != null) && (node.getParent() != null)) {
                ni = nodeToCharPos.get(node.getParent());
            }
            if (ni != null) {
                sb.setSpan(bgSpan, ni.start, ni.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                currPos = ni.start;
            } else {
                currPos = 0;
            }
            currNode = node;
        }

        // ----------------------------------------------------------------------------

        private static final class MoveLink extends ClickableSpan {
            /**
             * The tree node this span jumps to when tapped.
             */
            private GameTree.Node node;

            MoveLink(GameTree.Node node) {
                this.node = node;
            }

            @Override
            public void onClick(View widget) {
                // Asks the static controller to go to this move's node; with no controller the tap
                // does nothing.
                if (ctrl != null) {
                    ctrl.goNode(node);
                }
            }

            /**
             * Left empty so move links keep the normal text look instead of the default link
             * colour and underline.
             */
            @Override
            public void updateDrawState(TextPaint ds) {
            }
        }

        /**
         * Start and end character offsets of one move's text.
         */
        private static class NodeInfo {
            int start;
            int end;

            NodeInfo(int start, int end) {
                this.start = start;
                this.end = end;
            }
        }
    }
}
