package cc.chess.fics.communication;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * One style 12 board line from the server (the text after "<12>"). Fields by token index: 0-7 ranks
 * 8 to 1, 8 side to move, 9 double-push file, 10-13 castling rights, 14 half-move clock, 15 game
 * number, 16/17 names, 18 relation, 19/20 minutes and increment, 23/24 clocks in seconds, 25 move
 * number, 26 verbose move, 28 pretty move.
 */
public class Style12Data implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String[] fields = new String[30];

	/** Reads the first 30 tokens; any text after them is ignored. */
	public void parseStyle12Line(String line)
	{
		StringTokenizer tokenizer = new StringTokenizer(line);
		for (int i = 0; i < fields.length && tokenizer.hasMoreTokens(); i++)
			fields[i] = tokenizer.nextToken();
	}

	/** 1 for a game the user plays (relation 1 or -1), 2 for an observed game (0), else 0. */
	public int getGameType()
	{
		int relation = Integer.parseInt(fields[18]);
		return relation == 1 || relation == -1 ? 1 : relation == 0 ? 2 : 0;
	}

	/** The position as a full FEN string. */
	public String getBoardFEN()
	{
		StringBuilder fen = new StringBuilder();
		for (int rank = 0; rank < 8; rank++)
		{
			int empty = 0;
			for (char c : fields[rank].toCharArray())
			{
				if (c == '-')
				{
					empty++;
					continue;
				}
				if (empty > 0)
					fen.append(empty);
				empty = 0;
				fen.append(c);
			}
			if (empty > 0)
				fen.append(empty);
			fen.append(rank < 7 ? '/' : ' ');
		}
		boolean white = getCurrentPlayer().equals("W");
		fen.append(white ? "w " : "b ");
		String castling = "";
		for (int i = 0; i < 4; i++)
			if (fields[10 + i].equals("1"))
				castling += "KQkq".charAt(i);
		fen.append(castling.length() == 0 ? "-" : castling);
		int file = Integer.parseInt(fields[9]);
		fen.append(file < 0 ? " -" : " " + (char) ('a' + file) + (white ? '6' : '3'));
		return fen.append(' ').append(fields[14]).append(' ').append(fields[25]).toString();
	}

	/** "W" or "B": the side to move. */
	public String getCurrentPlayer()
	{
		return fields[8];
	}

	public String getWhiteName()
	{
		return fields[16];
	}

	public String getBlackName()
	{
		return fields[17];
	}

	/** Initial time in seconds. */
	public int getInitialTime()
	{
		return Integer.parseInt(fields[19]) * 60;
	}

	/** Increment in seconds. */
	public int getIncrement()
	{
		return Integer.parseInt(fields[20]);
	}

	/** Remaining seconds. */
	public int getWhiteTime()
	{
		return Integer.parseInt(fields[23]);
	}

	public int getBlackTime()
	{
		return Integer.parseInt(fields[24]);
	}

	/** The number of the move about to be made. */
	public int getNextMoveNumber()
	{
		return Integer.parseInt(fields[25]);
	}

	/** E.g. "P/e2-e4", "o-o", "none". */
	public String getMoveVerbose()
	{
		return fields[26];
	}

	/** E.g. "e4", "none". */
	public String getMoveSAN()
	{
		return fields[28];
	}

	@Override
	public String toString()
	{
		StringBuilder line = new StringBuilder("<12>");
		for (String field : fields)
			line.append(' ').append(field);
		return line.toString();
	}
}
