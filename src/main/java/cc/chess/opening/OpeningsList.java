/*
 * Reads opening-book files from classpath resources into two lists of Opening objects, basic and
 * full, when constructed. Each usable line holds space-separated moves in algebraic notation, then
 * ";" and the opening name. addOpening gives the moves alternating colours starting with white,
 * and createMove turns each token into a Move with piece and destination. The origin square is
 * stored as -1 where unknown, filled in only for castling or when the token names a file or rank.
 */
package cc.chess.opening;

import cc.chess.core.Move;
import cc.chess.core.Piece;
import cc.chess.core.Square;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class OpeningsList {

	/**
	 * Getters hand out these same list objects, so changes made by callers show up here.
	 */
	List<Opening> openingList;
	List<Opening> basicOpeningList;

	public OpeningsList() {
		openingList = new ArrayList<Opening>();
		basicOpeningList = new ArrayList<Opening>();
		initBasic();
		init();
	}

	/**
	 * reads the basic openings and creates corresponding opening objects
	 */
	private void initBasic() {

		try {

			InputStream fis = OpeningsList.class.getResourceAsStream("/openinglist_basic");
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {

				String temp = new String(line.getBytes(), "UTF-8");
				// Blank lines and lines beginning with "-" are skipped.
				if (temp.trim().equals("") || temp.startsWith("-")) {
					continue;
				}
				addOpening(temp, true);
			}

			br.close();
			isr.close();
			fis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * reads the openings and creates corresponding opening objects
	 */
	private void init() {

		try {

			InputStream fis = OpeningsList.class.getResourceAsStream("/openinglist");
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {

				String temp = new String(line.getBytes(), "UTF-8");
				if (temp.trim().equals("") || temp.startsWith("-")) {
					continue;
				}
				addOpening(temp, false);
			}

			br.close();
			isr.close();
			fis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void addOpening(String s, boolean basic) {

		// Splits at the first ";": for "e4 e5 Nf3;Name" the moves are "e4 e5 Nf3" and the name
		// "Name".
		int index = s.indexOf(";");

		String openingName = s.substring(index + 1).trim();
		String moveString = s.substring(0, index).trim();
		StringTokenizer st = new StringTokenizer(moveString);
		Opening opening = new Opening();
		opening.setName(openingName);
		// 1 is white and 0 is black; the colour flips after each token, so "e4" is white and "e5"
		// black.
		int color = 1;
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			Move move = createMove(color, token, getPiece(token, color));
			if (color == 1) {
				color = 0;
			} else {
				color = 1;
			}
			opening.addMove(move);
		}
		if (!basic) {
			openingList.add(opening);
		} else {
			basicOpeningList.add(opening);
		}
	}

	private Move createMove(int color, String token, Piece p) {

		if (token != null) {
			// Check markers are removed so "Bb5+" parses like the three-character "Bb5".
			if (token.contains("+")) {
				token = token.replace("+", "");
			}
		}

		// Castling sets the king's full from and to squares for the given colour and ignores p.
		if (token.equals("0-0") || token.equals("O-O")) {
			if (color == 0) {
				return new Move(Piece.BLACK_KING, Square.valueOf(4, 7), Square.valueOf(6, 7));
			} else {
				return new Move(Piece.WHITE_KING, Square.valueOf(4, 0), Square.valueOf(6, 0));
			}
		}

		if (token.equals("0-0-0") || token.equals("O-O-O")) {
			if (color == 0) {
				return new Move(Piece.BLACK_KING, Square.valueOf(4, 7), Square.valueOf(2, 7));
			} else {
				return new Move(Piece.WHITE_KING, Square.valueOf(4, 0), Square.valueOf(2, 0));
			}
		}

		char from = ' ';
		int specialRankFrom = -1;
		int toRank = -1;
		char to = ' ';
		// Length decides the layout: "Nbd7" and "Nxe5" have the destination at 2 and 3, "Nf3" at 1
		// and 2, "e4" at 0 and 1; a digit in position 1 of a four-character token is an origin
		// rank.
		if (token.length() == 4) {
			// Subtracting 48 turns an ASCII digit into its value, e.g. '5' gives 5.
			toRank = token.charAt(3) - 48;
			if (token.charAt(1) != 'x' && isInteger("" + token.charAt(1))) {
				specialRankFrom = token.charAt(1) - 48;
			}
		} else if (token.length() == 3) {
			toRank = token.charAt(2) - 48;
		} else {
			toRank = token.charAt(1) - 48;
		}

		if (token.length() == 4) {
			to = token.charAt(2);
			if (token.charAt(1) == 'x' || isInteger("" + token.charAt(1))) {
				from = ' ';
			} else {
				from = token.charAt(1);
			}
		} else if (token.length() == 3) {
			to = token.charAt(1);
			from = ' ';
		} else {
			to = token.charAt(0);
			from = ' ';
		}

		Move move;
		// Ranks become 0-based: "Nbd7" gives origin file 1 with rank -1 and destination (3, 6).
		if (from != ' ') {
			move = new Move(p, Square.valueOf(getXcoord(from), -1), Square.valueOf(getXcoord(to), toRank - 1));
		} else if (specialRankFrom != -1) {
			move = new Move(p, Square.valueOf(-1, specialRankFrom - 1), Square.valueOf(getXcoord(to), toRank - 1));
		} else {
			move = new Move(p, Square.valueOf(-1, -1), Square.valueOf(getXcoord(to), toRank - 1));
		}

		return move;
	}

	private Piece getPiece(String token, int color) {

		// A leading capital B, K, N, Q or R gives that piece; "O-O" and "O-O-O" give null;
		// anything else, including lower-case files like "b4", is a pawn.
		Piece piece = null;
		if (color == 1) {
			if (token.charAt(0) == 'B') {
				piece = Piece.WHITE_BISHOP;
			} else if (token.charAt(0) == 'K') {
				piece = Piece.WHITE_KING;
			} else if (token.charAt(0) == 'N') {
				piece = Piece.WHITE_KNIGHT;
			} else if (token.charAt(0) == 'Q') {
				piece = Piece.WHITE_QUEEN;
			} else if (token.charAt(0) == 'R') {
				piece = Piece.WHITE_ROOK;
			} else if (token.equals("O-O") || token.equals("O-O-O")) {

			} else {
				piece = Piece.WHITE_PAWN;
			}

		} else {
			if (token.charAt(0) == 'B') {
				piece = Piece.BLACK_BISHOP;
			} else if (token.charAt(0) == 'K') {
				piece = Piece.BLACK_KING;
			} else if (token.charAt(0) == 'N') {
				piece = Piece.BLACK_KNIGHT;
			} else if (token.charAt(0) == 'Q') {
				piece = Piece.BLACK_QUEEN;
			} else if (token.charAt(0) == 'R') {
				piece = Piece.BLACK_ROOK;
			} else if (token.equals("O-O") || token.equals("O-O-O")) {

			} else {
				piece = Piece.BLACK_PAWN;
			}
		}

		return piece;
	}

	public List<Opening> getOpeningList() {
		return openingList;
	}

	public List<Opening> getBasicOpeningList() {
		return basicOpeningList;
	}

	/**
	 * return a random opening
	 * 
	 * @return a random opening
	 */
	public Opening getRandomOpening() {
		Random rand = new Random(System.currentTimeMillis());
		// Remainder of the size made positive, giving 0 to size-1; the list must not be empty.
		int index = Math.abs(rand.nextInt() % openingList.size());
		return openingList.get(index);
	}

	public boolean isInteger(String s) {

		try {
			Integer.parseInt(s);

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private int getXcoord(char c) {

		int val = 0;

		// Files a to h map to 0 to 7; any other character gives 0.
		if (c == 'a') {
			val = 0;
		} else if (c == 'b') {
			val = 1;
		} else if (c == 'c') {
			val = 2;
		} else if (c == 'd') {
			val = 3;
		} else if (c == 'e') {
			val = 4;
		} else if (c == 'f') {
			val = 5;
		} else if (c == 'g') {
			val = 6;
		} else if (c == 'h') {
			val = 7;
		}

		return val;
	}

}
