/*
 * Converts between a Game and PGN text. toPGN writes a seven-tag header and then Game's SAN list,
 * with castling zeros turned into letters and en passant marks dropped. toGame collects the White
 * and Black tags, cleans each movetext token into the form Game.san produces, and replays it
 * through moveFromCurrent.
 */
package cc.chess.core;

import cc.chess.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PGNUtils {

	/**
	 * The game up to the cursor as PGN; a null name is taken from the game's player. The result
	 * is "*" until the game has ended. The last flag makes no difference to the text.
	 */
	public static String toPGN(Game game, String white, String black, boolean online) {
		String result = "*";
		Game.State state = game.getState();
		if (state == Game.State.WHITE_MATES) {
			result = "1-0";
		} else if (state == Game.State.BLACK_MATES) {
			result = "0-1";
		} else if (state != Game.State.IN_PROGRESS) {
			result = "1/2-1/2";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("[Event \"?\"]\n[Site \"?\"]\n");
		sb.append("[Date \"").append(new SimpleDateFormat("yyyy.MM.dd").format(new Date())).append("\"]\n");
		sb.append("[Round \"?\"]\n");
		sb.append("[White \"").append(name(white, game.getPlayer(true))).append("\"]\n");
		sb.append("[Black \"").append(name(black, game.getPlayer(false))).append("\"]\n");
		sb.append("[Result \"").append(result).append("\"]\n\n");
		List<String> tokens = new ArrayList<String>();
		String[] sans = game.getSANStrings();
		for (int i = 0; i < sans.length; i++) {
			// PGN writes castling with letters and no en passant mark
			String san = sans[i].replace("e.p.", "").replace('0', 'O');
			// White's half-moves carry the move number in the same token, so index 2 becomes "2.
			// Nf3" and a number never ends a line apart from its move.
			tokens.add(i % 2 == 0 ? (i / 2 + 1) + ". " + san : san);
		}
		tokens.add(result);
		StringBuilder line = new StringBuilder();
		for (String token : tokens) {
			// A line breaks before a token that would bring it to 80 characters or more, counting
			// the token but not the space before it.
			if (line.length() > 0 && line.length() + token.length() >= 80) {
				sb.append(line).append('\n');
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(token);
		}
		return sb.append(line).append('\n').toString();
	}

	/** Replays the moves of a PGN from the start; the cursor ends on the last move. */
	public static Game toGame(BufferedReader reader) throws PGNException {
		Game game = new Game();
		StringBuilder text = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[")) {
					// The value is the text between the first two quotes; other tags are read and
					// dropped.
					String value = StringUtils.substringBefore(StringUtils.substringAfter(line, "\""), "\"");
					if (line.startsWith("[White ")) {
						game.getPlayer(true).setName(value);
					} else if (line.startsWith("[Black ")) {
						game.getPlayer(false).setName(value);
					}
				} else {
					text.append(line).append(' ');
				}
			}
		} catch (IOException e) {
			throw new PGNException(e.getMessage());
		}
		// Brace comments are removed before splitting. The cleanup then strips move numbers such
		// as "12." or "12...", check and annotation marks, and turns O into 0 to match Game.san's
		// castling.
		for (String token : text.toString().replaceAll("\\{[^}]*\\}", " ").split("\\s+")) {
			token = token.replaceAll("^\\d+\\.+", "").replace("e.p.", "").replaceAll("[+#!?]", "").replace('O', '0');
			if (token.length() == 0 || token.startsWith("$") || token.equals("*") || token.equals("1-0")
					|| token.equals("0-1") || token.equals("1/2-1/2")) {
				continue;
			}
			Board board = game.getBoard();
			Move[] legal = board.getValidMoves(board.isWhiteActive());
			Move found = null;
			for (Move m : legal) {
				// Each legal move's SAN, without the en passant mark, is compared to the token; if
				// several match, the last wins.
				if (Game.san(board, m, legal).replace("e.p.", "").equals(token)) {
					found = m;
				}
			}
			if (found == null) {
				throw new PGNException("Illegal move in PGN: " + token);
			}
			game.moveFromCurrent(found);
		}
		return game;
	}

	private static String name(String name, Player player) {
		if (name == null) {
			name = player.getName();
		}
		return name == null ? "?" : name;
	}
}
