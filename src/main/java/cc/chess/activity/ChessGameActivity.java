package cc.chess.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.chess.R;
import cc.chess.core.Game;
import cc.chess.core.Move;
import cc.chess.core.PGNException;
import cc.chess.core.PGNUtils;
import cc.chess.core.Piece;
import cc.chess.core.Square;
import cc.chess.helper.AnimatableView;
import cc.chess.opening.OpeningHandler;
import cc.chess.util.AdEventListener;
import cc.chess.util.AdMobFullScreenAdHelper;
import cc.chess.util.ApplicationManager;
import cc.chess.util.GameUtil;
import cc.chess.util.Logger;
import cc.chess.util.MovesAdapter2;
import cc.chess.util.TakenPiece;
import cc.chess.util.ToastManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Base activity class for all game variants.
 * 
 */
public abstract class ChessGameActivity extends Activity implements
	View.OnClickListener{

    // GLOBAL VARS
    protected String COMPUTER = "NegaScout";
	protected static final String PLAYER = "Player";

    public static enum PieceSet {
		STANDARD, WOOD, NEON
	}

    public static enum BoardGraphics {
	STANDARD, BLACK_AND_WHITE, MARBLE
    }

    protected static final String PLAYER1 = "Player1";

    protected static final String PLAYER2 = "Player2";
    protected static final long MESSAGE_TIME = 2000;
    protected static final int RESIGN = 34249;
    protected static final int SEND_PGN = 34892;
    protected static final int DIALOG_PROMOTION_PIECE_ID = 1;

    protected static final int DIALOG_RESTART = 3;
	protected static Vector<ImageView> imageViews;
	protected static ImageView[] imageViewsDroidFish;

	protected static OpeningHandler openingHandler;
	
	// GLOBAL VARIABLES
	protected Square[] lastPossibleMoves;
	protected boolean gameEnded = false;
	protected String gameEndedReason;
	protected boolean viewFromWhite = true;
	protected ImageView lastMoveFrom, lastMoveTo, lastView, lastMoveToPrevious,
			lastMoveFromPrevious, secondLastView, lastHintFrom, lastHintTo;
	protected Piece promotionParamPieceOnTarget;
	protected Move promotionParamMove;
	protected boolean promotionParamCheckImpossibilityToMate;
	protected int promotionParamOtherPersonsColor;
	protected Square[] availableTargets;
	protected Game game;
	protected Move lastMove;
	protected int pieceSelectedX = -1, pieceSelectedY = -1;
	protected boolean pieceSelected;
	protected Level theLevel;
	protected long lastMoveTime = System.currentTimeMillis();
	protected long lastMessage;
	protected boolean twoPlayers = false;
	protected ImageView progressView;
	protected PieceSet selectedPieceSet;
	protected BoardGraphics selectedBoardGraphics;
	protected AnimatableView hourGlassImage;
	protected MovesAdapter2 movesAdapter;
	protected SharedPreferences defaultSharedPreferences;
	protected TableLayout table = null;
	protected List<TakenPiece> takenWhitePieces, takenBlackPieces;
	protected RelativeLayout relLayout;
	protected PowerManager.WakeLock wl;
	protected boolean prevent_lock_screen;
	protected boolean soundEnabled = false;
	protected boolean showAds = true;
	protected boolean wakeLockAccuired = false;
	protected boolean gameFinishedOnce = false;
	protected Vibrator vibrator;
	protected boolean vibrateWhenDone = false;
	protected boolean showPossibleMoves = true; 
	protected long gameTimeStart = 0;
	
	/**
	 * Just an inner class to represent the graphical board square
	 * 
	 */
	class SquareView {
		public int x;
		public int y;
	}

    public enum EndState {
	PLAYER_LOST, PLAYER_WON, DRAW
    }

    public enum Level {
		MONKEY("monkey"), CHILD("child"), BEGINNER("beginner"), APPRENTICE(
				"apprentice"), RECRUIT("recruit"), ADEPT("adept"), VETERAN(
				"veteran"), EXPERT("expert"), MASTER("master"), GRANDMASTER(
				"grandmaster");
	
		String levelStr;
	
		Level(String levelStr) {
		    this.levelStr = levelStr;
		}
    }

	// Load the opening book in the background once for all instances
	static {
		Thread openingLoader = new Thread(new Runnable() {
			@Override
			public void run() {
				openingHandler = OpeningHandler.getInstance();
			}
		});
		openingLoader.start();
	}
	
	/**
	 * Called on creation of activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ad preference is read again in onResume, because it can change while the activity is
		// paused.
		showAds = getDefaultSharedPrefs().getBoolean(
				"showads", true);
	}

	/**
	 * Called on resume of activity
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showAds = getDefaultSharedPrefs().getBoolean("showads",
				true);
		
		if(!showAds) {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}
	}

    protected void initApplication() {
		ToastManager.getInstance().init(this.getApplicationContext());

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		ApplicationManager appManager = ApplicationManager.getInstance();
		appManager.setWindowHeight(height);
		appManager.setWindowWidth(width);
	
		selectedPieceSet = getPieceSet(getDefaultSharedPrefs().getInt(
			"pieces", 1));
		selectedBoardGraphics = getBoard(getDefaultSharedPrefs().getInt(
			"board", 1));
    }

	/**
	 * Checks to see if the last move is an en passant and if it is returns the
	 * correct pawn otherwise the original piece is returned
	 * 
	 * @param fallbackPiece
	 * @return - the correct pawn if there was an en passant, else return
	 *         fallbackPiece
	 */
    protected Piece checkForEnPassant(Piece fallbackPiece) {
	String[] sanStrings = game.getSANStrings();
	// This relies on the newest SAN string being the move just played. At that point the side to
	// move is the opponent of the capturer, so the pawn reported belongs to the active side, which
	// is the colour that was captured. An empty SAN array throws here.
	if (sanStrings[sanStrings.length - 1].contains("e.p.")) {
	    if (game.getBoard().isWhiteActive()) {
		fallbackPiece = Piece.WHITE_PAWN;
	    } else {
		fallbackPiece = Piece.BLACK_PAWN;
	    }
	}
	return fallbackPiece;
    }

	/**
	 * Get the correct piece set based on user selection
	 * 
	 * @param selection
	 * @return
	 */
	protected PieceSet getPieceSet(int selection) {
		switch (selection) {
		case 1: {
		    return PieceSet.STANDARD;
		}
		case 2: {
		    return PieceSet.WOOD;
		}
		case 3: {
		    return PieceSet.NEON;
		}
		default:
		    return PieceSet.STANDARD;
		}
	}

	/**
	 * Get the correct board graphics based on user selection
	 * 
	 * @param selection
	 * @return
	 */
	protected BoardGraphics getBoard(int selection) {
		switch (selection) {
		case 1: {
		    return BoardGraphics.STANDARD;
		}
		case 2: {
		    return BoardGraphics.BLACK_AND_WHITE;
		}
		case 3: {
		    return BoardGraphics.MARBLE;
		}
		default:
		    return BoardGraphics.STANDARD;
		}
	}

	/**
	 * Restore a game from stored pgn string
	 * 
	 * @param pgnString
	 */
	protected void restoreGame(String pgnString) {
		// Restore the game history
		if (pgnString != null) {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					pgnString.getBytes());
		    InputStreamReader isr = new InputStreamReader(byteArrayInputStream);
		    BufferedReader br = new BufferedReader(isr);
		    try {
			game = PGNUtils.toGame(br);
		    } catch (PGNException e) {
			e.printStackTrace();
			// the caller starts an empty game instead
			throw new IllegalArgumentException(e);
		    }
		}
	
		// This strips a move-number prefix of one to three digits followed by a dot, for example
		// "12.e4" becomes "e4". Strings whose dot sits at another position are added unchanged
		// after trimming.
		for (String san : game.getSANStrings()) {
		    if (san.indexOf('.') == 1) {
			san = san.substring(2, san.length());
		    } else if (san.indexOf('.') == 2) {
			san = san.substring(3, san.length());
		    } else if (san.indexOf('.') == 3) {
			san = san.substring(4, san.length());
		    }
		    movesAdapter.addMove(san.trim());
		}

		// Update the taken pieces array
		int index = 0;
		// Each capture is tagged with its half-move index, counted from 0.
		// removeFromTakenPiecesForUndoLatest later matches against this same numbering.
		for (Move mv : game.getMovesToCurrent()) {
		    if (mv.getCaptured() != null) {
			addToTakenPieces(mv.getCaptured(), this, index);
		    }
		    index++;
		}
		
		updateTakenPiecesInUI(this);
	
		// Game has not ended
		gameEnded = false;
		gameEndedReason = null;
		// The last move of the restored game is highlighted. This needs a current move, so a game
		// with no moves will not get through this call.
		setUpViews(game.getCurrentMove().getFrom().getFile(), game
			.getCurrentMove().getFrom().getRank(), game
			.getCurrentMove().getTo().getFile(), game.getCurrentMove()
			.getTo().getRank());
    }

	/**
	 * This method adjusts the text and button sizes to the window width
	 */
	protected void adjustLayoutSizes() {
		int windowWidth = ApplicationManager.getInstance().getWindowWidth();
		int textSize = (int) (windowWidth / 24f);
	
		// White and black name text
		TextView text = (TextView) findViewById(R.id.black_player_name);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		((TextView) findViewById(R.id.black_player_time_extra))
			.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		((TextView) findViewById(R.id.black_player_time))
			.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		((TextView) findViewById(R.id.white_player_name))
			.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		((TextView) findViewById(R.id.white_player_time_extra))
			.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		((TextView) findViewById(R.id.white_player_time))
			.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	
		// Adjust board button text sizes
		textSize = ApplicationManager.getInstance().getWindowWidth() / 24;
		adjustSize(findViewById(R.id.button_undo), 0, 0);
		((TextView) findViewById(R.id.button_undo)).setTextSize(
			TypedValue.COMPLEX_UNIT_PX, textSize);
		adjustSize(findViewById(R.id.button_hint), 0, 0);
		((TextView) findViewById(R.id.button_hint)).setTextSize(
			TypedValue.COMPLEX_UNIT_PX, textSize);
		adjustSize(findViewById(R.id.button_restart), 0, 0);
		((TextView) findViewById(R.id.button_restart)).setTextSize(
			TypedValue.COMPLEX_UNIT_PX, textSize);
		adjustSize(findViewById(R.id.button_options), 0, 0);
		((TextView) findViewById(R.id.button_options)).setTextSize(
			TypedValue.COMPLEX_UNIT_PX, textSize);
		adjustSize(findViewById(R.id.button_actions), 0, 0);
		((TextView) findViewById(R.id.button_actions)).setTextSize(
			TypedValue.COMPLEX_UNIT_PX, textSize);
		adjustSize(findViewById(R.id.button_chat), 0, 0);
		((TextView) findViewById(R.id.button_chat)).setTextSize(
			TypedValue.COMPLEX_UNIT_PX, textSize);
		adjustSize(findViewById(R.id.button_game_info), 0, 0);
		((TextView) findViewById(R.id.button_game_info)).setTextSize(
			TypedValue.COMPLEX_UNIT_PX, textSize);
	
		// Adjust other text
		((TextView) findViewById(R.id.last_move)).setTextSize(
			TypedValue.COMPLEX_UNIT_PX, textSize);
    }

	/**
	 * Adjust size for a view
	 * 
	 * @param view
	 * @param width
	 * @param height
	 */
	private void adjustSize(View view, int width, int height) {
		if(view == null) {
			return;
		}
		
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
		    lp = new TableRow.LayoutParams();
		}
		// A width or height of 0 means wrap content rather than zero pixels. When a view has no
		// layout parameters, table-row parameters are created for it.
		if (height == 0) {
		    lp.height = TableRow.LayoutParams.WRAP_CONTENT;
		} else {
			lp.height = height;
		}
		if (width == 0) {
		    lp.width = TableRow.LayoutParams.WRAP_CONTENT;
		}else {
			lp.width = width;
		}
		view.setLayoutParams(lp);
    }

	
	/**
	 * Set up the initial views and add event listeners to views
	 * 
	 * @param fileFrom -
	 *        file of the last move's origin
	 * @param rankFrom -
	 *        rank of the last move's origin
	 * @param fileTo -
	 *        file of the last move's target
	 * @param rankTo -
	 *        rank of the last move's target
	 */
	protected void setUpViews(int fileFrom, int rankFrom, int fileTo,
		int rankTo) {
		// Initialize layout
		if (relLayout == null) {
		    relLayout = (RelativeLayout) findViewById(R.id.relative_container);
		}
	
		ImageView blackPiecePlaceholder = (ImageView) findViewById(R.id.black_piece_placeholder);
		ImageView whitePiecePlaceholder = (ImageView) findViewById(R.id.white_piece_placeholder);
		
		// Captured-piece icons and their placeholders are one sixteenth of the window width, which
		// is half a board square.
		int piecesize = ApplicationManager.getInstance().getWindowWidth() / 16;
		adjustSize(blackPiecePlaceholder, piecesize, piecesize);
		adjustSize(whitePiecePlaceholder, piecesize, piecesize);
		
		// Initialize view
		View v = findViewById(R.id.table_chess);
	
		// Initialize board + tiles
		float density = this.getApplicationContext().getResources()
			.getDisplayMetrics().density;
	
		hourGlassImage = (AnimatableView) findViewById(R.id.timeglass_anim);
		
	
		int width = ApplicationManager.getInstance().getWindowWidth();
		viewFromWhite = getDefaultSharedPrefs().getBoolean(
			"view_from_white", true);
	
		// The board uses eight equal squares of width / 8 pixels. The leftover pixels are split
		// evenly into a left margin. For example, a width of 1085 gives squares of 135 pixels, a
		// remainder of 5 and a margin of 2.
		int squareSize = (width >> 3);
		int widthLeft = width - (squareSize * 8);
		int margin = widthLeft >> 1;
		int maxSize = (int) (squareSize / density);
	
		// The hourglass is 0.6 of a square wide. It is placed using the window width for both
		// margins, which assumes the board is square and starts at the top left of the container.
		int hourGlassWidth = (int) (squareSize * 0.6);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(hourGlassWidth, hourGlassWidth);
		int centerMargin = width / 2 - hourGlassWidth / 2;
		rlp.setMargins(centerMargin, centerMargin, 0, 0);
		hourGlassImage.setLayoutParams(rlp);
		
		// Size and center the progress view
		if (progressView == null) {
			// The progress circle is twice the hourglass size and is sized only the first time it
			// is found.
			hourGlassWidth *= 2;
		    RelativeLayout.LayoutParams rlP = new RelativeLayout.LayoutParams(
			    hourGlassWidth, hourGlassWidth);
		    centerMargin = width / 2 - hourGlassWidth / 2;
		    rlP.setMargins(centerMargin, centerMargin, 0, 0);
		    progressView = (ImageView) findViewById(R.id.progress_circle);
		    progressView.setLayoutParams(rlP);
		}
	
		// Both collections are rebuilt on every call. They are static, so every instance of the
		// activity shares and overwrites them, and the last one set up wins.
		imageViews = new Vector<ImageView>();
		imageViewsDroidFish = new ImageView[64];
	
		table = (TableLayout) v;
	
		int index = 63;
	
		// Go through all rows and columns and choose drawable for each
		for (int i = 0; i < table.getChildCount(); i++) {
		    TableRow row = (TableRow) table.getChildAt(i);
		    for (int j = 0; j < row.getChildCount(); j++) {
			if (row.getChildAt(j) instanceof ImageView) {
			    ImageView im = (ImageView) row.getChildAt(j);
			    // Row i holds the eight squares of one rank; index starts at 63 and drops by 8 per
			    // row, so row 0 fills slots 56-63, row 1 fills 48-55, and the last row fills 0-7.
			    // With j from 0 to 7, index - 7 + j walks each block left to right. A row with
			    // more than eight image children would write past the block.
			    imageViewsDroidFish[index - 7 + j] = im;
	
			    // Tag view as board square
			    SquareView sv = new SquareView();
			    // The tag maps a displayed cell to board coordinates. Seen from white, the top row
			    // is rank 7 and the columns run a to h. Seen from black, the top row is rank 0 and
			    // the columns are mirrored. Every background helper reads this tag, so each square
			    // view needs it before those helpers run.
			    if (viewFromWhite) {
				sv.y = 7 - i;
				sv.x = j;
			    } else {
				sv.x = 7 - j;
				sv.y = i;
			    }
			    im.setTag(sv);
	
			    // Set size, margin, and background
			    TableRow.LayoutParams p = new TableRow.LayoutParams(
				    squareSize, squareSize);
	
			    if (j == 0) {
				p.setMargins(margin, 0, 0, 0);
	
			    }
			    im.setLayoutParams(p);
			    im.setMaxHeight(maxSize);
			    im.setMaxWidth(maxSize);
			    im.setOnClickListener(this);
			    setCorrectBackground(im);
	
			    // Set all views that are part of the last move to a
				// pressed background
			    if (sv.x == fileFrom && sv.y == rankFrom) {
				setLastMoveBackground(im);
					lastMoveFrom = im;
				} else if(sv.x == fileTo && sv.y == rankTo) {
				    setLastMoveBackground(im);
					lastMoveTo = im;
				}
	
				imageViews.add(im);
	    }
		}
	
		    index -= 8;
		}
	
		// Set up all the pieces on the board
		setUpPiecesOnBoard();
	
		// Set up correct taken pieces layout
		updateTakenPiecesInUI(this.getApplicationContext());
    }

    protected SharedPreferences getDefaultSharedPrefs() {
		if (defaultSharedPreferences == null) {
			defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		}
	
		return defaultSharedPreferences;
    }

	/**
	 * This method adds a taken piece to the list of taken pieces. It also
	 * updates the taken pieces view.
	 * 
	 * @param piece
	 * @param context
	 * @param index - half move in which the piece was taken
	 */
	protected void addToTakenPieces(Piece piece, Context context, int index) {
	
		if (piece.isWhite()) {
		    if (takenWhitePieces == null) {
				takenWhitePieces = new ArrayList<TakenPiece>();
		    }
		    TakenPiece tp = new TakenPiece();
		    tp.type = piece.getType();
				tp.halfMoveThisPieceWasTaken = index;
				takenWhitePieces.add(tp);
	
			    // Sort the taken pieces in a descending order
				Collections.sort(takenWhitePieces, new Comparator<TakenPiece>() {
					// The list is sorted by piece value, highest first, so the most valuable
					// captures are shown first. The sort is stable, so pieces of equal value keep
					// their capture order.
					public int compare(TakenPiece tp1, TakenPiece tp2) {
					    return tp2.type.getValue() - tp1.type.getValue();
					}
		    });
		} else {
		    if (takenBlackPieces == null) {
				takenBlackPieces = new ArrayList<TakenPiece>();
		    }
		    TakenPiece tp = new TakenPiece();
		    tp.type = piece.getType();
				tp.halfMoveThisPieceWasTaken = index;
				takenBlackPieces.add(tp);
	
				// Sort the taken pieces in a descending order
				Collections.sort(takenBlackPieces, new Comparator<TakenPiece>() {
					public int compare(TakenPiece tp1, TakenPiece tp2) {
					    return tp2.type.getValue() - tp1.type.getValue();
					}
				});
			}
	
		// Update UI
		updateTakenPiecesInUI(context);
    }

	/**
	 * Update the UI of the taken pieces. Adds the correct pieces in order and
	 * color based on viewpoint.
	 */
	protected void updateTakenPiecesInUI(Context context) {
	    resetTakenPieces();
	
	    LinearLayout bottom = (LinearLayout) findViewById(R.id.taken_bottom_pieces);
	    LinearLayout top = (LinearLayout) findViewById(R.id.taken_top_pieces);
	
	    // Seen from white, black's captured pieces go on top and white's go at the bottom.
	    // Flipping the view swaps both the lists and the colour codes passed to the drawable
	    // lookup, 0 and 1.
	    List<TakenPiece> takenTopPieces = takenBlackPieces;
	    List<TakenPiece> takenBottomPieces = takenWhitePieces;
	    int bottomColor = 1;
	    int topColor = 0;
	    if (!viewFromWhite) {
		takenTopPieces = takenWhitePieces;
		takenBottomPieces = takenBlackPieces;
		bottomColor = 0;
		topColor = 1;
	    }
	
	    if (takenTopPieces != null) {
		for (TakenPiece takenPiece : takenTopPieces) {
		    ImageView im = new ImageView(context);
		    top.addView(im);
		    int piecesize = ApplicationManager.getInstance().getWindowWidth() / 16;
		    adjustSize(im, piecesize, piecesize);
		    im.setImageDrawable(GameUtil.getDrawableFromType(
			    takenPiece.type, topColor, getApplicationContext(),
			    selectedPieceSet));
		}
	    }
	    if (takenBottomPieces != null) {
		for (TakenPiece takenPiece : takenBottomPieces) {
		    ImageView im = new ImageView(context);
		    bottom.addView(im);
		    int piecesize = ApplicationManager.getInstance().getWindowWidth() / 16;
	    	adjustSize(im, piecesize, piecesize);
		    im.setImageDrawable(GameUtil.getDrawableFromType(
			    takenPiece.type, bottomColor, getApplicationContext(),
			    selectedPieceSet));
		}
	    }
    }

	/**
	 * Set the hint background on the ImageView, light or dark depending on
	 * the square.
	 * 
	 * @param im
	 */
	protected void setHintBackground(ImageView im) {
	    if(im == null){
			return;
	    }
	
	    SquareView sv = (SquareView) im.getTag();
	    if (viewFromWhite) {
			// A square counts as light when file and rank have different parity. For example, a1
			// (0,0) is dark and b1 (1,0) is light. Both view branches use the same test, since the
			// tag already holds board coordinates.
			if ((sv.x % 2 == 0 && sv.y % 2 != 0)
				|| (sv.x % 2 != 0 && sv.y % 2 == 0)) {
			    // Light square
			    im.setBackgroundDrawable(GameUtil.getHintBackground(
				    selectedBoardGraphics, getApplicationContext(), true));
			} else {
			    // Dark square
			    im.setBackgroundDrawable(GameUtil.getHintBackground(
				    selectedBoardGraphics, getApplicationContext(), false));
			}
	    } else {
		    // Otherwise view is from black.
			if ((sv.x % 2 == 0 && sv.y % 2 != 0)
				|| (sv.x % 2 != 0 && sv.y % 2 == 0)) {
			    // Light square
				im.setBackgroundDrawable(GameUtil.getHintBackground(
				    selectedBoardGraphics, getApplicationContext(), true));
			} else {
			    // Dark square
				im.setBackgroundDrawable(GameUtil.getHintBackground(
				    selectedBoardGraphics, getApplicationContext(), false));
			}
	    }	
	}

	/**
	 * Set the last move background on the ImageView, light or dark depending
	 * on the square.
	 * 
	 * @param im
	 */
	protected void setLastMoveBackground(ImageView im) {
		if(im == null) {
			return;
		}
		
	    SquareView sv = (SquareView) im.getTag();
		if (viewFromWhite) {
		    if ((sv.x % 2 == 0 && sv.y % 2 != 0)
			    || (sv.x % 2 != 0 && sv.y % 2 == 0)) {
			// Light square
			im.setBackgroundDrawable(GameUtil.getMoveBackground(
				selectedBoardGraphics, getApplicationContext(), true));
		    } else {
			// Dark square
			im.setBackgroundDrawable(GameUtil.getMoveBackground(
				selectedBoardGraphics, getApplicationContext(), false));
		    }
		} else {
		    if ((sv.x % 2 == 0 && sv.y % 2 != 0)
			    || (sv.x % 2 != 0 && sv.y % 2 == 0)) {
			// Light square
			im.setBackgroundDrawable(GameUtil.getMoveBackground(
				selectedBoardGraphics, getApplicationContext(), true));
		    } else {
			// Dark square
			im.setBackgroundDrawable(GameUtil.getMoveBackground(
				selectedBoardGraphics, getApplicationContext(), false));
		    }
		}
	}

	/**
	 * Set up all pieces on the board
	 */
	protected void setUpPiecesOnBoard() {
		// Set up all pieces on the board / in two player games flip the top
		// player's pieces upside down if enabled
	    viewFromWhite = getDefaultSharedPrefs().getBoolean("view_from_white", true);
	    boolean flipTopPieces = getDefaultSharedPrefs().getBoolean("flip_top_pieces", false);
	    
	    for (int i = 0; i < table.getChildCount(); i++) {
		TableRow row = (TableRow) table.getChildAt(i);
		for (int j = 0; j < row.getChildCount(); j++) {
		    if (row.getChildAt(j) instanceof ImageView) {
			ImageView im = (ImageView) row.getChildAt(j);
				Piece piece = null;
			    // Switch on the view perspective
			if (viewFromWhite) {
				piece = game.getBoard().getPieceAt(j, 7-i);
			} else {
				piece = game.getBoard().getPieceAt(7-j, i);
			}
			
				if (piece != null) {
					if (twoPlayers) {
					// Viewed from white
					    if (viewFromWhite && !piece.isWhite() && flipTopPieces) {
							flipImage(im, piece);
					// Viewed from black
					    } else if(!viewFromWhite && piece.isWhite() && flipTopPieces){
					    	flipImage(im, piece);
					    } else {
							im.setImageDrawable(GameUtil.getDrawable(piece,
								this, selectedPieceSet));
						}
					} else{
					    im.setImageDrawable(GameUtil.getDrawable(piece,
							this, selectedPieceSet));	
					}
				} else {
					im.setImageDrawable(null);
				}
		    }

		}
	    }
    }

	/**
	 * Flips the image and resets it to the provides ImageView holder
	 * 
	 * @param holder
	 * @param piece
	 */
	private void flipImage(ImageView holder, Piece piece) {
	    Bitmap original = BitmapFactory.decodeResource(getResources(),
		    GameUtil.getDrawableResource(piece, selectedPieceSet));
	    Matrix matrix = new Matrix();
	    // The bitmap is rotated 180 degrees so that in a two-player game the top player's pieces
	    // face that player. A new bitmap is decoded on every call.
	    matrix.postRotate(180);
	    Bitmap scaledBitmap = Bitmap.createBitmap(original, 0, 0,
		    original.getWidth(), original.getHeight(), matrix, true);
	    holder.setImageDrawable(new BitmapDrawable(scaledBitmap));
    }

	/**
	 * Set the last move background to the correct tile on the chess board. If
	 * keepHints is set to false hint backgrounds will also un set.
	 * 
	 * @param keepHints -
	 *        If hints (backgrounds) should be kept
	 */
	protected void setLastMove(boolean keepHints) {

		// Reset last hint background to normal background
		if (!keepHints && lastHintFrom != null) {
			setCorrectBackground(lastHintFrom);
			setCorrectBackground(lastHintTo);
	
			// Set hint views to null
			lastHintFrom = null;
			lastHintTo = null;
		    }
		
		// Reset last move background
		if (lastMoveFrom != null) {
			SquareView moveFromSV = (SquareView) lastMoveFrom.getTag();
			// The code assumes lastMoveTo is set whenever lastMoveFrom is set, since setUpViews
			// marks both together.
			SquareView moveToSV = (SquareView) lastMoveTo.getTag();

			setLastMoveBackGround(moveFromSV.x, moveFromSV.y);
			setLastMoveBackGround(moveToSV.x, moveToSV.y);
		    }
		
		// Set hint move background
		if (lastHintFrom != null) {
			SquareView hintFromSV = (SquareView) lastHintFrom.getTag();
			// The code assumes lastHintTo is set whenever lastHintFrom is set.
			SquareView hintToSV = (SquareView) lastHintTo.getTag();

			setHintBackGround(hintFromSV.x, hintFromSV.y);
			setHintBackGround(hintToSV.x, hintToSV.y);
		    }
		}

	    /**
	 * Reset the possible background moves to the correct tile on the chess
	 * board.
	 * 
	 */
	protected void deselectPossibleMoves() {
		if (lastPossibleMoves != null) {
	    	for (Square square : lastPossibleMoves) {
			setCorrectBackground(square.getFile(), square.getRank());
			// lastPossibleMoves is cleared inside the loop. The for-each already holds the array,
			// so every square is still reset.
			lastPossibleMoves = null;
		    }
		}
    }

	/**
	 * Find correct position of corresponding view in vector and set the
	 * corresponding background
	 * 
	 * @param file
	 * @param rank
	 */
	protected void setLastMoveBackGround(int file, int rank) {
		ImageView view = null;
		if (viewFromWhite) {
		    // This index must match the order in which setUpViews added views to imageViews, top
		    // row first and left to right. Seen from white, rank 7 file 0 gives 0 and rank 0 file
		    // 7 gives 63. If that order changes, this formula and the three copies below point at
		    // the wrong squares.
		    view = imageViews.get(((7 - rank) * 8) + ((file)));
		} else {
		    view = imageViews.get((rank * 8) + (7 - file));
		}
		setLastMoveBackground(view);
	}

	/**
	 * Find correct position of corresponding view in vector and set the
	 * corresponding background
	 * 
	 * @param file
	 * @param rank
	 */
	protected void setHintBackGround(int file, int rank) {
		ImageView view = null;
		if (viewFromWhite) {
		    view = imageViews.get(((7 - rank) * 8) + ((file)));
		} else {
		    view = imageViews.get((rank * 8) + (7 - file));
		}
		setHintBackground(view);
	}
	
	protected void showPossibleMoves() {
		// Set possible moves
		if(showPossibleMoves) {
			lastPossibleMoves = game.getBoard().getValidTargets(
				Square.valueOf(pieceSelectedX, pieceSelectedY));
		
			if (lastPossibleMoves != null) {
				for (Square square : lastPossibleMoves) {
					setPossibleMoveBackground(square.getFile(), square.getRank());
				}
			    }
		}
	}
	
	/**
	 * Find correct position of corresponding view in vector and set the
	 * corresponding background
	 * 
	 * @param file
	 * @param rank
	 */
	protected void setPossibleMoveBackground(int file, int rank) {
		ImageView view = null;
		if (viewFromWhite) {
		    view = imageViews.get(((7 - rank) * 8) + (((file))));
		    } else {
		    view = imageViews.get((rank * 8) + (7 - file));
		}
		setPossibleMoveBackground(view);
	}

	protected void setCorrectBackground(int file, int rank) {
		ImageView view = null;
		if (viewFromWhite) {
		    view = imageViews.get(((7 - rank) * 8) + (((file))));
		} else {
		    view = imageViews.get((rank * 8) + (7 - file));
		}
		setCorrectBackground(view);
	}

	/**
	 * Set the possible move background on the view, light or dark depending
	 * on the square.
	 * 
	 * @param view
	 */
	private void setPossibleMoveBackground(ImageView view) {
		if(view == null){
				return;
		    }
		
		    SquareView sv = (SquareView) view.getTag();
		if (viewFromWhite) {
		    if ((sv.x % 2 == 0 && (sv.y % 2 != 0))
			    || (sv.x % 2 != 0 && (sv.y % 2 == 0))) {
				// Light square
				view.setBackgroundDrawable(GameUtil
				    .getPossibleMoveBackground(selectedBoardGraphics,
					getApplicationContext(), true));
		    } else {
				// Dark square
				view.setBackgroundDrawable(GameUtil
				    .getPossibleMoveBackground(selectedBoardGraphics,
					getApplicationContext(), false));
		    }
		} else {
		    if ((sv.x % 2 == 0 && (sv.y % 2 != 0))
			    || (sv.x % 2 != 0 && (sv.y % 2 == 0))) {
				// Light square
				view.setBackgroundDrawable(GameUtil
				    .getPossibleMoveBackground(selectedBoardGraphics,
					getApplicationContext(), true));
		    } else {
				// Dark square
				view.setBackgroundDrawable(GameUtil
				    .getPossibleMoveBackground(selectedBoardGraphics,
					getApplicationContext(), false));
		    }
		    }
		}

	/**
	 * Set the regular light or dark square background on the ImageView.
	 * 
	 * @param view
	 */
	protected void setCorrectBackground(ImageView view) {
	    if (view == null) {
			return;
	    }
	
	    SquareView sv = (SquareView) view.getTag();
		if ((sv.x % 2 == 0 && (sv.y % 2 != 0))
			|| (sv.x % 2 != 0 && (sv.y % 2 == 0))) {
		    // Light square
		view.setBackgroundDrawable(GameUtil.getWhiteSquare(getApplicationContext(),
			selectedBoardGraphics));
	    } else {
		// Dark square
		view.setBackgroundDrawable(GameUtil.getBlackSquare(getApplicationContext(),
			selectedBoardGraphics));
	    }
	}

	/**
	 * Mark the game as ended and update the game statistics
	 * 
	 * @param msg -
	 *        What sort of end state the game has reached
	 * @param onlineGame -
	 *        Whether the game was played online
	 */
	protected void gameEnded(String msg, boolean onlineGame) {
	    gameEnded = true;
	    gameEndedReason = msg;
	    
	    // The game counters are bumped only once per activity, even if gameEnded runs again. The
	    // play time, however, is added on every call.
	    if(!gameFinishedOnce) {		    
		    SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();
			long gamesPlayed = getDefaultSharedPrefs()
				.getInt("gamesPlayed", 0);
		    // gamesPlayed is stored as an int, so the long copy is cast back down before saving.
		    editor.putInt("gamesPlayed", (int)++gamesPlayed);
		    long onlineGamesPlayed = getDefaultSharedPrefs().getInt("onlineGamesPlayed", 0);
		    int updateValue = onlineGame ? (int)onlineGamesPlayed + 1 : (int)onlineGamesPlayed;
		    editor.putInt("onlineGamesPlayed", updateValue);
		    editor.commit();
		    gameFinishedOnce = true;
	    }
	    
	    long endTime = System.currentTimeMillis();
	    // gameTimeStart defaults to 0. If nothing sets it, roundTime becomes the whole epoch time
	    // in milliseconds.
	    long roundTime = endTime - gameTimeStart;
	    SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();
		long totalGameTime = getDefaultSharedPrefs().getLong(
			"timePlayed", 0);
		editor.putLong("timePlayed", totalGameTime + roundTime);
	    editor.commit();
	}

	/**
	 * Reset views for taken pieces
	 */
	protected void resetTakenPieces() {
	    LinearLayout bottom = (LinearLayout) findViewById(R.id.taken_bottom_pieces);
	    LinearLayout top = (LinearLayout) findViewById(R.id.taken_top_pieces);
	
	    bottom.removeAllViews();
	    top.removeAllViews();
	
	    // INSERT JUST A SMALL ESTIMATE TO ALWAYS HAVE A SLOT
	    View topSpacer = new View(this);
	    View bottomSpacer = new View(this);
	    int size = ApplicationManager.getInstance().getWindowWidth() / 16;
	    adjustSize(topSpacer, 1, size);
	    adjustSize(bottomSpacer, 1, size);
	
	    topSpacer.setVisibility(View.INVISIBLE);
	    bottomSpacer.setVisibility(View.INVISIBLE);
	    top.addView(topSpacer);
	    bottom.addView(bottomSpacer);
    }
    
    protected void updateLatestMoveSANNotation(){
	String[] sanStrings = game.getSANStrings();
	if (sanStrings.length > 0) {
	    String latestSAN = sanStrings[sanStrings.length - 1];

	    // Strip the move number prefix and keep only the move itself
	    if (latestSAN.indexOf('.') == 1) {
		latestSAN = latestSAN.substring(2, latestSAN.length());
	    } else if (latestSAN.indexOf('.') == 2) {
		latestSAN = latestSAN.substring(3, latestSAN.length());
	    } else if (latestSAN.indexOf('.') == 3) {
		latestSAN = latestSAN.substring(4, latestSAN.length());
	    }
	    movesAdapter.addMove(latestSAN.trim());
	}
    }
    
    protected boolean checkIfMoveValid(int x, int y) {
	// availableTargets must have been filled before this call; a null value throws.
	for (Square sq : availableTargets) {
	    if (sq.getFile() == x && sq.getRank() == y) {
		return true;
	    }
	}
	return false;
    }
    
    protected void removeFromTakenPiecesForUndoLatest(){
	 // Reset taken pieces during undo latest move
	if (takenBlackPieces != null && takenBlackPieces.size() > 0) {
		int i = 0;
	    for (TakenPiece tp : takenBlackPieces) {
		// A piece captured at half move k is removed once the current index has dropped back to k
		// - 1, so this runs after the game has stepped back one move. Only the first match in each
		// list is removed. Removing inside the for-each is tolerated only because of the break
		// that follows at once.
		if (tp.halfMoveThisPieceWasTaken == game.getCurrentMoveIndex() + 1) {
		    takenBlackPieces.remove(i);
		    break;
				}
				i++;
			    }
			}
	
	// Reset taken pieces during undo last move
	if (takenWhitePieces != null && takenWhitePieces.size() > 0) {
		int i = 0;
	    for (TakenPiece tp : takenWhitePieces) {
		if (tp.halfMoveThisPieceWasTaken == game.getCurrentMoveIndex() + 1) {
		    takenWhitePieces.remove(i);
		    break;
				}
				i++;
			    }
			}
    }
    
    protected class ShowIllegalMoveTask extends AsyncTask<Object, Void, Object[]> {

    	@Override
		protected Object[] doInBackground(Object... args) {
	    ImageView view = (ImageView) args[0];
	    try {
		// The illegal-move highlight stays for half a second. After that, onPostExecute restores
		// whatever background the square should have: last move, hint or plain.
		Thread.sleep(500);
	    } catch (InterruptedException e) {
	    }
	    return new Object[] { view };
	}

	@Override
    protected void onPostExecute(Object[] result) {

	    final ImageView view = (ImageView) result[0];
	    // Both squares of the last move or of the hint are repainted together, so the pair always
	    // matches.
	    if (view == lastMoveFrom || view == lastMoveTo) {
		setLastMoveBackground(lastMoveTo);
		setLastMoveBackground(lastMoveFrom);
	    }else if(view == lastHintFrom || view == lastHintTo){
		setHintBackground(lastHintFrom);
		setHintBackground(lastHintTo);
	    } else {
		setCorrectBackground(view);
	    }
	}
    }
    
    protected void showShortMessage(String msg) {
	// lastMessage records when the most recent message was shown.
	lastMessage = System.currentTimeMillis();
	Logger.log(msg);
	ToastManager.getInstance().showToast(msg, Toast.LENGTH_SHORT, 0,
		ApplicationManager.getInstance().getWindowHeight() / 6);
    }
    
    private AdEventListener adEventListener;
	
	protected void loadAdMobAd() {
    	// The listener is created once and reused by every session that this activity starts.
    	if(adEventListener == null){
			adEventListener = new AdEventListener() {
				@Override
				public void onClose() {
					if (GameUtil.showAds(getDefaultSharedPrefs())) {
						showUpgradeToPremiumActivity();
					}
					AdMobFullScreenAdHelper.loadAd();
				}

				private void showUpgradeToPremiumActivity() {
					Intent upgradeAppActivityIntent = new Intent(
							getApplicationContext(), UpgradeAppActivity.class);
					startActivity(upgradeAppActivityIntent);
				}
			};
    	}
		
		AdMobFullScreenAdHelper.startSession(this, adEventListener);
	}
}
