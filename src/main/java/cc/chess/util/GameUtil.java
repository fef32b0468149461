/*
 * Static helpers that connect the chess model, Android resources and device services, with no
 * instances and almost no shared state. Piece, square and highlight lookups turn a piece or side
 * plus a chosen PieceSet or BoardGraphics style into a drawable resource. Paired converters map
 * between board coordinates and file letters, and between Piece values and the integer codes 1 to
 * 12. Other helpers share a PGN game through a chooser, toggle full-screen mode, play short sounds
 * when the ringer is in normal mode, and compare the installed version against a version scraped
 * from a store web page. The only mutable state is the two static MediaPlayer fields, which the
 * sound methods overwrite on each call.
 */
package cc.chess.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.WindowManager;

import cc.chess.R;
import cc.chess.activity.ChessGameActivity.BoardGraphics;
import cc.chess.activity.ChessGameActivity.Level;
import cc.chess.activity.ChessGameActivity.PieceSet;
import cc.chess.core.Piece;
import cc.chess.core.PieceType;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class GameUtil {

	/**
	 * Maps a one-letter game type code, ignoring case, to a display name: "b" gives Blitz and "l"
	 * gives Lightning. Null, "s" and any other code all fall through to the Standard default.
	 */
	public static String getGameType(String type) {
		String gameType = "Standard";
		if (type != null && !type.equalsIgnoreCase("s")) {
			if (type.equalsIgnoreCase("b"))
				gameType = "Blitz";
			else if (type.equalsIgnoreCase("l"))
				gameType = "Lightning";
		}
		return gameType;
	}

	/**
	 * Picks the drawable resource id for a piece in one of three piece sets by first splitting on
	 * colour and then switching on piece type. The number suffix of each resource name follows the
	 * set: STANDARD uses _1, WOOD uses _2 and NEON uses _3. If the set matches none of these, or
	 * the type matches no case, the result stays 0.
	 */
	public static int getDrawableResource(Piece piece, PieceSet pieceSet) {
		int result = 0;
		if(piece.isWhite()) {
			switch(piece.getType()) {
			case BISHOP: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_bishop_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_bishop_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_bishop_3; break;
			case ROOK: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_rook_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_rook_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_rook_3; break;
			case KNIGHT: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_knight_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_knight_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_knight_3; break;
			case QUEEN: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_queen_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_queen_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_queen_3; break;
			case KING: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_king_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_king_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_king_3; break;
			case PAWN: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_pawn_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_pawn_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_pawn_3; break;
			}
		}
		else {
			switch(piece.getType()) {
			case BISHOP: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_bishop_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_bishop_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_bishop_3; break;
			case ROOK: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_rook_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_rook_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_rook_3; break;
			case KNIGHT: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_knight_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_knight_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_knight_3; break;
			case QUEEN: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_queen_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_queen_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_queen_3; break;
			case KING: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_king_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_king_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_king_3; break;
			case PAWN: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_pawn_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_pawn_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_pawn_3; break;
			}
		}		
		return result;
	}
	
	/**
	 * Reads the platform API level from the string field Build.VERSION.SDK. If parsing fails, the
	 * error is logged and 1 is returned, so callers comparing against version codes treat the
	 * device as the oldest level.
	 */
	public static int getSDKversion () {
        int sdkVersion = 1;

        try {
	        sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	    }
        catch(Exception e) {
	        Log.e("I am Error!", "Failed to get SDK version.");
	    }

	    return sdkVersion;
	}
	
	/**
	 * Works like getDrawableResource, but it switches on the colour-specific Piece constant rather
	 * than the piece type, and it resolves the id to a Drawable through the context's resources.
	 * The result stays 0 when no set or case matches, and that 0 is passed to getDrawable.
	 */
	public static Drawable getDrawable(Piece piece, Context context, PieceSet pieceSet) {
		int result = 0;
		if(piece.isWhite()) {
			switch(piece) {
			case WHITE_BISHOP: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_bishop_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_bishop_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_bishop_3; break;
			case WHITE_ROOK: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_rook_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_rook_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_rook_3; break;
			case WHITE_KNIGHT: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_knight_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_knight_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_knight_3; break;
			case WHITE_QUEEN: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_queen_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_queen_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_queen_3; break;
			case WHITE_KING: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_king_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_king_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_king_3; break;
			case WHITE_PAWN: if(pieceSet == PieceSet.STANDARD) result = R.drawable.white_pawn_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.white_pawn_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.white_pawn_3; break;
			}
		}
		else {
			switch(piece) {
			case BLACK_BISHOP: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_bishop_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_bishop_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_bishop_3; break;
			case BLACK_ROOK: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_rook_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_rook_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_rook_3; break;
			case BLACK_KNIGHT: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_knight_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_knight_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_knight_3; break;
			case BLACK_QUEEN: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_queen_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_queen_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_queen_3; break;
			case BLACK_KING: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_king_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_king_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_king_3; break;
			case BLACK_PAWN: if(pieceSet == PieceSet.STANDARD) result = R.drawable.black_pawn_1; else if(pieceSet == PieceSet.WOOD) result = R.drawable.black_pawn_2; else if(pieceSet == PieceSet.NEON) result = R.drawable.black_pawn_3; break;
			}
		}		
		return context.getResources().getDrawable(result);
	}

	/**
	 * Builds an ACTION_SEND intent that carries the PGN as plain text, and shows it through a
	 * system chooser whose title is the send_pgn string.
	 */
	public static void sendGameAsPGN(String pgn, Context context) {
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);

		// The timestamp makes each subject unique per minute, so a game sent at 14:05 on some day
		// gets a subject like "PGN - <date> 0205", because the format uses the hh hour pattern.
		String time = (String) DateFormat.format("yyyy-MM-dd hhmm", new Date());

		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PGN - " + time);
		// Each of the three branches puts the same PGN string as EXTRA_TEXT. The version and
		// storage checks therefore only choose which branch runs, and do not change the content.
		if (getSDKversion() >= Build.VERSION_CODES.FROYO && isExternalStorageAvailable()	&& !isExternalStorageReadOnly()) {
			try {
				emailIntent.putExtra(Intent.EXTRA_TEXT, pgn);
			} catch (Exception ex) {
				emailIntent.putExtra(Intent.EXTRA_TEXT, pgn);
				ex.printStackTrace();
			}
		} else {
			emailIntent.putExtra(Intent.EXTRA_TEXT, pgn);
		}

		// FLAG_ACTIVITY_SINGLE_TOP is set on the inner send intent, not on the chooser that is
		// started.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_pgn)));
	}

	/**
	 * Returns true only when storage is mounted read-only. Any other state, including unmounted,
	 * returns false.
	 */
	public static boolean isExternalStorageReadOnly() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only for the fully mounted read-write state. A read-only mount gives false
	 * here, even though isExternalStorageReadOnly gives true for it.
	 */
	public static boolean isExternalStorageAvailable() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	public static void trackEvent(Context context, String category, String action, String label, String value) {
	}

	/**
	 * Resolves a piece drawable from a bare PieceType plus a side number. Side 1 selects the white
	 * images, and every other value, including 0, selects the black ones. Set matching works as in
	 * getDrawableResource.
	 */
	public static Drawable getDrawableFromType(PieceType piece, int side, Context context, PieceSet pieceSet) {
		int result = 0;
		if (side == 1) {
			switch (piece) {
			case BISHOP:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.white_bishop_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.white_bishop_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.white_bishop_3;
				break;
			case ROOK:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.white_rook_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.white_rook_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.white_rook_3;
				break;
			case KNIGHT:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.white_knight_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.white_knight_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.white_knight_3;
				break;
			case QUEEN:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.white_queen_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.white_queen_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.white_queen_3;
				break;
			case KING:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.white_king_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.white_king_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.white_king_3;
				break;
			case PAWN:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.white_pawn_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.white_pawn_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.white_pawn_3;
				break;
			}
		} else {
			switch (piece) {
			case BISHOP:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.black_bishop_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.black_bishop_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.black_bishop_3;
				break;
			case ROOK:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.black_rook_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.black_rook_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.black_rook_3;
				break;
			case KNIGHT:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.black_knight_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.black_knight_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.black_knight_3;
				break;
			case QUEEN:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.black_queen_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.black_queen_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.black_queen_3;
				break;
			case KING:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.black_king_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.black_king_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.black_king_3;
				break;
			case PAWN:
				if (pieceSet == PieceSet.STANDARD)
					result = R.drawable.black_pawn_1;
				else if (pieceSet == PieceSet.WOOD)
					result = R.drawable.black_pawn_2;
				else if (pieceSet == PieceSet.NEON)
					result = R.drawable.black_pawn_3;
				break;
			}
		}

		return context.getResources().getDrawable(result);
	}

	/**
	 * Matches the input exactly, so case counts, against the upper-cased toString of each Level
	 * constant, and returns the matching localized level name. An input such as "monkey" in lower
	 * case matches nothing and gives null. A null input throws on the first equals call.
	 */
	public static String getLocalizedLevel(String virtualStrength, Context context) {
		if (virtualStrength.equals(Level.MONKEY.toString().toUpperCase())) {
			return context.getString(R.string.level_monkey);
		} else if (virtualStrength.equals(Level.BEGINNER.toString().toUpperCase())) {
			return context.getString(R.string.level_beginner);
		} else if (virtualStrength.equals(Level.APPRENTICE.toString().toUpperCase())) {
			return context.getString(R.string.level_apprentice);
		} else if (virtualStrength.equals(Level.ADEPT.toString().toUpperCase())) {
			return context.getString(R.string.level_adept);
		} else if (virtualStrength.equals(Level.MASTER.toString().toUpperCase())) {
			return context.getString(R.string.level_master);
		} else if (virtualStrength.equals(Level.EXPERT.toString().toUpperCase())) {
			return context.getString(R.string.level_expert);
		} else if (virtualStrength.equals(Level.GRANDMASTER.toString().toUpperCase())) {
			return context.getString(R.string.level_grand_master);
		} else if (virtualStrength.equals(Level.CHILD.toString().toUpperCase())) {
			return context.getString(R.string.level_child);
		} else if (virtualStrength.equals(Level.RECRUIT.toString().toUpperCase())) {
			return context.getString(R.string.level_recruit);
		} else if (virtualStrength.equals(Level.VETERAN.toString().toUpperCase())) {
			return context.getString(R.string.level_veteran);
		}
		return null;
	}

	/**
	 * Converts a lower-case file letter to a zero-based column, so "a" gives 0 and "h" gives 7.
	 * Any other string, including upper case, gives -1. getFileFromCoordinate is the inverse over
	 * 0 to 7.
	 */
	public static int getXCoordinate(String file) {
		if (file.equals("a")) {
			return 0;
		} else if (file.equals("b")) {
			return 1;
		} else if (file.equals("c")) {
			return 2;
		} else if (file.equals("d")) {
			return 3;
		} else if (file.equals("e")) {
			return 4;
		} else if (file.equals("f")) {
			return 5;
		} else if (file.equals("g")) {
			return 6;
		} else if (file.equals("h")) {
			return 7;
		}
		return -1;
	}

	/**
	 * Maps an upper-case piece letter to a Piece. Side 0 gives black pieces and side 1 gives white
	 * ones. Lower-case letters, unknown letters, or a side other than 0 or 1 give null. For
	 * example, "N" with side 1 gives WHITE_KNIGHT.
	 */
	public static Piece getPiece(String type, int side) {
		if (side == 0) {
			if (type.equals("N")) {
				return Piece.BLACK_KNIGHT;
			} else if (type.equals("P")) {
				return Piece.BLACK_PAWN;
			} else if (type.equals("Q")) {
				return Piece.BLACK_QUEEN;
			} else if (type.equals("K")) {
				return Piece.BLACK_KING;
			} else if (type.equals("B")) {
				return Piece.BLACK_BISHOP;
			} else if (type.equals("R")) {
				return Piece.BLACK_ROOK;
			}
		} else if (side == 1) {
			if (type.equals("N")) {
				return Piece.WHITE_KNIGHT;
			} else if (type.equals("P")) {
				return Piece.WHITE_PAWN;
			} else if (type.equals("Q")) {
				return Piece.WHITE_QUEEN;
			} else if (type.equals("K")) {
				return Piece.WHITE_KING;
			} else if (type.equals("B")) {
				return Piece.WHITE_BISHOP;
			} else if (type.equals("R")) {
				return Piece.WHITE_ROOK;
			}
		}
		return null;
	}
	
	/**
	 * Returns the light-square image for a board style. The fallback after the switch returns the
	 * STANDARD image for any constant without a case.
	 */
	public static Drawable getWhiteSquare(Context context, BoardGraphics graphic) {
		switch (graphic) {
		case STANDARD:
			return context.getResources().getDrawable(R.drawable.ws_1);
		case BLACK_AND_WHITE:
			return context.getResources().getDrawable(R.drawable.ws_2);
		case MARBLE:
			return context.getResources().getDrawable(R.drawable.ws_3);
		}
		return context.getResources().getDrawable(R.drawable.ws_1);
	}

	/**
	 * The dark-square counterpart of getWhiteSquare, and it uses the same STANDARD fallback.
	 */
	public static Drawable getBlackSquare(Context context, BoardGraphics graphic) {
		switch (graphic) {
		case STANDARD:
			return context.getResources().getDrawable(R.drawable.bs_1);
		case BLACK_AND_WHITE:
			return context.getResources().getDrawable(R.drawable.bs_2);
		case MARBLE:
			return context.getResources().getDrawable(R.drawable.bs_3);
		}
		return context.getResources().getDrawable(R.drawable.bs_1);
	}

	/**
	 * Sets the FLAG_FULLSCREEN bit on the window attributes and writes them back, because changes
	 * to the attributes object only take effect through setAttributes. A null activity is ignored.
	 */
	public static void hideStatusBar(Activity activity) {
		if (activity == null)
			return;
		final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		activity.getWindow().setAttributes(attrs);
	}

	/**
	 * Clears only the FLAG_FULLSCREEN bit with a masked AND, so other window flags are kept, and
	 * then applies the attributes. A null activity is ignored.
	 */
	public static void showStatusBar(Activity activity) {
		if (activity == null)
			return;
		final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().setAttributes(attrs);
	}

	/**
	 * Plays the move sound only when the ringer mode is normal, so silent and vibrate modes stay
	 * quiet. Each call creates a new player and stores it in the static field, replacing the
	 * previous reference.
	 */
	public static void playMoveSound(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			// MediaPlayer.create returns null when the player cannot be prepared, so the method
			// returns early without playing anything.
			mediaPlayerMove = MediaPlayer.create(context, R.raw.move);
			if (mediaPlayerMove == null) {
				return;
			}
			// Once playback ends, the completion listener resets and releases the player to free
			// its native resources. The static field still holds the released object after that.
			mediaPlayerMove.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					Logger.log("onCompletion");
					if (mp == null) {
						return;
					}
					mp.reset();
					mp.release();
				}
			});
			mediaPlayerMove.start();
		}
	}

	/**
	 * The same flow as playMoveSound, but for the applause clip and the second static field. Its
	 * listener has no null check on the player it is given.
	 */
	public static void playApplauseSound(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			mediaPlayerApplause = MediaPlayer.create(context, R.raw.applause);
			if (mediaPlayerApplause == null) {
				return;
			}
			mediaPlayerApplause.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					Logger.log("onCompletion");
					mp.reset();
					mp.release();
				}
			});
			mediaPlayerApplause.start();
		}
	}
	
	/**
	 * Returns the move-hint variant of the light or dark square for the style. A style with no
	 * case falls back to the plain STANDARD light square, whatever the value of whiteSquare.
	 */
	public static Drawable getHintBackground(BoardGraphics graphic, Context context, boolean whiteSquare) {
		if (whiteSquare) {
			switch (graphic) {
			case STANDARD:
				return context.getResources().getDrawable(R.drawable.ws_1_move_hint);
			case BLACK_AND_WHITE:
				return context.getResources().getDrawable(R.drawable.ws_2_move_hint);
			case MARBLE:
				return context.getResources().getDrawable(R.drawable.ws_3_move_hint);
			}
		} else {
			switch (graphic) {
			case STANDARD:
				return context.getResources().getDrawable(R.drawable.bs_1_move_hint);
			case BLACK_AND_WHITE:
				return context.getResources().getDrawable(R.drawable.bs_2_move_hint);
			case MARBLE:
				return context.getResources().getDrawable(R.drawable.bs_3_move_hint);
			}
		}
		return context.getResources().getDrawable(R.drawable.ws_1);
	}
	
	/**
	 * Returns the variant of the light or dark square that marks a played move. It uses the same
	 * fallback rule as getHintBackground.
	 */
	public static Drawable getMoveBackground(BoardGraphics graphic, Context context, boolean whiteSquare) {
		if (whiteSquare) {
			switch (graphic) {
			case STANDARD:
				return context.getResources().getDrawable(R.drawable.ws_1_move);
			case BLACK_AND_WHITE:
				return context.getResources().getDrawable(R.drawable.ws_2_move);
			case MARBLE:
				return context.getResources().getDrawable(R.drawable.ws_3_move);
			}
		} else {
			switch (graphic) {
			case STANDARD:
				return context.getResources().getDrawable(R.drawable.bs_1_move);
			case BLACK_AND_WHITE:
				return context.getResources().getDrawable(R.drawable.bs_2_move);
			case MARBLE:
				return context.getResources().getDrawable(R.drawable.bs_3_move);
			}
		}
		return context.getResources().getDrawable(R.drawable.ws_1);
	}

	/**
	 * Returns the variant of the light or dark square that marks a possible move. It uses the same
	 * fallback rule as getHintBackground.
	 */
	public static Drawable getPossibleMoveBackground(BoardGraphics graphic, Context context, boolean whiteSquare) {
		if (whiteSquare) {
			switch (graphic) {
			case STANDARD:
				return context.getResources().getDrawable(R.drawable.ws_1_possible);
			case BLACK_AND_WHITE:
				return context.getResources().getDrawable(R.drawable.ws_2_possible);
			case MARBLE:
				return context.getResources().getDrawable(R.drawable.ws_3_possible);
			}
		} else {
			switch (graphic) {
			case STANDARD:
				return context.getResources().getDrawable(R.drawable.bs_1_possible);
			case BLACK_AND_WHITE:
				return context.getResources().getDrawable(R.drawable.bs_2_possible);
			case MARBLE:
				return context.getResources().getDrawable(R.drawable.bs_3_possible);
			}
		}
		return context.getResources().getDrawable(R.drawable.ws_1);
	}
	
	/**
	 * Every style, and the fallback as well, resolves to the single selected drawable, so the
	 * style argument has no effect on the result.
	 */
	public static Drawable getSelectedBackground(BoardGraphics graphic, Context context) {
		switch (graphic) {
		case STANDARD:
			return context.getResources().getDrawable(R.drawable.selected);
		case BLACK_AND_WHITE:
			return context.getResources().getDrawable(R.drawable.selected);
		case MARBLE:
			return context.getResources().getDrawable(R.drawable.selected);
		}
		return context.getResources().getDrawable(R.drawable.selected);
	}
	
	/**
	 * A general form of the two sound methods that takes any raw resource id. It keeps the player
	 * in a local variable, so no static state is touched, and it also skips everything when the
	 * context is null.
	 */
	private static void playSound(Context context, int sound) {
		Logger.log("playSound");
		if (context != null) {
			Logger.log("context != null");
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				Logger.log("ringer is on!");
				MediaPlayer mediaPlayer = MediaPlayer.create(context, sound);
				if (mediaPlayer != null) {
					Logger.log("mediaPlayer != null");
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							Logger.log("onCompletion");
							mp.reset();
							mp.release();
						}
					});
					mediaPlayer.start();
				}
			}
		}
	}
	
	/**
	 * Compares two dot separated version strings number by number.
	 *
	 * @param installedVersion
	 *            the installed version
	 * @param updatedVersion
	 *            the version to compare against
	 * @return true if updatedVersion is newer than installedVersion, else false
	 */
	private static boolean isNewerVersion(String installedVersion, String updatedVersion) {
		// Worked cases: "1.2" against "1.10" parses to [1,2] and [1,10], and 10 > 2 gives true.
		// "1.2" against "1.2.1" pads to [1,2,0] and [1,2,1], which gives true. Equal versions end
		// the loop with no difference and return false.
		Logger.log("Comparing installed[" + installedVersion + "] with [" + updatedVersion + "]");
		boolean result = false;
		String[] installedVersionArray = null;
		String[] updatedVersionArray = null;
		int[] installedNumbers = null;
		int[] updatedNumbers = null;

		installedVersionArray = installedVersion.split("\\.");
		updatedVersionArray = updatedVersion.split("\\.");
		boolean installedLonger = installedVersionArray.length > updatedVersionArray.length;
		boolean updatedLonger = installedVersionArray.length < updatedVersionArray.length;

		// both arrays get the length of the longer version, missing parts stay 0
		if (!installedLonger && !updatedLonger) {
			installedNumbers = new int[installedVersionArray.length];
			updatedNumbers = new int[updatedVersionArray.length];
		}
		else if (installedLonger) {
			installedNumbers = new int[installedVersionArray.length];
			updatedNumbers = new int[installedVersionArray.length];
		}
		else if (updatedLonger) {
			installedNumbers = new int[updatedVersionArray.length];
			updatedNumbers = new int[updatedVersionArray.length];
		}

		// Each part is trimmed and parsed, so a part that is not numeric, or an empty part such as
		// the one in "1..2", throws NumberFormatException out to the caller.
		for (int i = 0; i < installedVersionArray.length; i++) {
			installedNumbers[i] = Integer.parseInt(installedVersionArray[i].trim());
		}

		for (int i = 0; i < updatedVersionArray.length; i++) {
			updatedNumbers[i] = Integer.parseInt(updatedVersionArray[i].trim());
		}

		// Both arrays have the same length here, so the loop bound is safe for either one. The
		// first position that differs decides the result.
		for (int j = 0; j < installedNumbers.length; j++) {
			if (updatedNumbers[j] > installedNumbers[j]) {
				result = true;
				break;
			}
			else if (updatedNumbers[j] < installedNumbers[j]) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Reads the "showads" preference and returns true when the key has never been stored.
	 */
	public static boolean showAds(SharedPreferences preferences) {
		return preferences.getBoolean("showads", true);
	}

	/**
	 * Performs a blocking network fetch through getApplicationVersionFromAndroidMarket. A result
	 * that StringUtils.isEmpty treats as empty, such as a failed fetch, gives false without
	 * comparing anything. The context parameter is not read.
	 */
	public static boolean checkForNewVersion(Context context,String versionFromPackageManager) {
		String versionFromAndroidMarket = getApplicationVersionFromAndroidMarket();
        return StringUtils.isEmpty(versionFromAndroidMarket)==false ? isNewerVersion( (versionFromPackageManager), (versionFromAndroidMarket)) : false;
    }

	/**
	 * Downloads the app's store details page and extracts the version text from it. Any exception
	 * along the way is printed and leaves the result null. The connection is disconnected in
	 * finally, so this also happens after a failure.
	 */
	public static String getApplicationVersionFromAndroidMarket() {
		String versionFromAndroidMarket = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL("https://market.android.com/details?id=cc.chess");
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String content = readStream(in);
			versionFromAndroidMarket = parseVersion(content);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return versionFromAndroidMarket;
	}
	
	private static String parseVersion(String content) {
		// Takes the text after the softwareVersion item property. The marker's length is added so
		// that the marker itself is left out. A page without the marker gives no version.
		if (content.indexOf("itemprop=\"softwareVersion\">") < 0) {
			return null;
		}
		String afterMarker = content.substring(content.indexOf("itemprop=\"softwareVersion\">") + "itemprop=\"softwareVersion\">".length());
		// Keeps the text up to the next '<'. For example, a page containing the marker followed by
		// "2.1.0</div>" gives "2.1.0". If no '<' follows the marker, substring throws, and the
		// catch in getApplicationVersionFromAndroidMarket turns that into a null result.
		return afterMarker.substring(0, afterMarker.indexOf("<"));
	}

	/**
	 * Decodes the stream as UTF-8 and collects all of it into one string.
	 */
	private static String readStream(InputStream is) throws Exception {
		final int BUFFER_SIZE = 64 * 1024;
		char[] buffer = new char[BUFFER_SIZE];//maximum size for one read operation
		StringBuilder out = new StringBuilder();
		Reader in = new InputStreamReader(is, "UTF-8");
		int charactersRead = 0;
		// The loop ends only when read returns -1 at end of stream. A read that returns 0 appends
		// nothing and tries again, so the page is read in chunks of up to 64K characters.
		do {
			charactersRead = in.read(buffer, 0, buffer.length);
			if (charactersRead > 0) {
				out.append(buffer, 0, charactersRead);
			}
		} while (charactersRead >= 0);
		return out.toString();
	}
	
	/**
	 * Decodes an integer piece code. The codes 1 to 6 are the white king, queen, rook, bishop,
	 * knight and pawn, and 7 to 12 are the same order for black. Any other code, including 0,
	 * gives null.
	 */
	public static Piece droidPieceToJChecsPiece(int droidPiece) {
		Piece piece;
		switch (droidPiece) {
		case 1:
			piece = Piece.WHITE_KING;
			break;
		case 2:
			piece = Piece.WHITE_QUEEN;
			break;
		case 3:
			piece = Piece.WHITE_ROOK;
			break;
		case 4:
			piece = Piece.WHITE_BISHOP;
			break;
		case 5:
			piece = Piece.WHITE_KNIGHT;
			break;
		case 6:
			piece = Piece.WHITE_PAWN;
			break;
		case 7:
			piece = Piece.BLACK_KING;
			break;
		case 8:
			piece = Piece.BLACK_QUEEN;
			break;
		case 9:
			piece = Piece.BLACK_ROOK;
			break;
		case 10:
			piece = Piece.BLACK_BISHOP;
			break;
		case 11:
			piece = Piece.BLACK_KNIGHT;
			break;
		case 12:
			piece = Piece.BLACK_PAWN;
			break;
		default:
			piece = null;
			break;
		}
		return piece;
	}
	
	/**
	 * The inverse of droidPieceToJChecsPiece. For example, BLACK_ROOK gives 9, and 9 gives
	 * BLACK_ROOK back. Null or any unmatched value gives 0, which the forward method maps to null.
	 */
	public static int jChecsPieceToDroidPiece(Piece jChecsPiece) {
		if(jChecsPiece == Piece.BLACK_BISHOP) {
			return 10;
		}
		else if(jChecsPiece == Piece.BLACK_KING) {
			return 7;
		}
		else if(jChecsPiece == Piece.BLACK_KNIGHT) {
			return 11;
		}
		else if(jChecsPiece == Piece.BLACK_PAWN) {
			return 12;
		}
		else if(jChecsPiece == Piece.BLACK_QUEEN) {
			return 8;
		}
		else if(jChecsPiece == Piece.BLACK_ROOK) {
			return 9;
		}
		else if(jChecsPiece == Piece.WHITE_KNIGHT) {
			return 5;
		}
		else if(jChecsPiece == Piece.WHITE_BISHOP) {
			return 4;
		}
		else if(jChecsPiece == Piece.WHITE_KING) {
			return 1;
		}
		else if(jChecsPiece == Piece.WHITE_PAWN) {
			return 6;
		}
		else if(jChecsPiece == Piece.WHITE_QUEEN) {
			return 2;
		}
		else if(jChecsPiece == Piece.WHITE_ROOK) {
			return 3;
		}
		return 0;
	}

	/**
	 * Converts a zero-based column back to its lower-case file letter, for example 4 gives "e".
	 * Values outside 0 to 7 give the empty string, where getXCoordinate signals an unknown file
	 * with -1 instead.
	 */
	public static String getFileFromCoordinate(int coordinate) {
		if(coordinate == 0) {
			return "a";
		}
		else if(coordinate == 1) {
			return "b";
		}
		else if(coordinate == 2) {
			return "c";
		}
		else if(coordinate == 3) {
			return "d";
		}
		else if(coordinate == 4) {
			return "e";
		}
		else if(coordinate == 5) {
			return "f";
		}
		else if(coordinate == 6) {
			return "g";
		}
		else if(coordinate == 7) {
			return "h";
		}

		return "";
	}
	
	/**
	 * These colour constants are public, non-final static fields, so any caller can reassign them,
	 * and the change is then visible everywhere.
	 */
	public static int lastMoveWhite = 0xFFFFFF00;
	public static int lastMoveBlack = 0xFFEEEE00;	
	public static int whiteBack = 0xFFE7CC83;
	public static int blackBack = 0xFFBB9F58;
	
	public static int illegalMove = 0xFFDD0000;
	public static int possibleMoveWhite = 0xFF41A128;
	public static int possibleMoveBlack = 0xFF1D8C00;
	
	/**
	 * Written by playMoveSound and playApplauseSound each time they play. Each field only ever
	 * refers to the most recently created player.
	 */
	private static MediaPlayer mediaPlayerMove;
	private static MediaPlayer mediaPlayerApplause;
}
