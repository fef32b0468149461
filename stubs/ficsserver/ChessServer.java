// Stand-in for the internet chess server: a small server that speaks the protocol as the app's
// cc.chess.fics code reads and writes it, for running and testing the app on this machine.
package ficsserver;

import cc.chess.core.Board;
import cc.chess.core.Game;
import cc.chess.core.Move;
import cc.chess.core.Piece;
import cc.chess.core.PieceType;
import cc.chess.core.Square;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Usage: ChessServer port [name:password | accounts file with one name:password a line]...
 * A thread per connection; all state is shared and changed under the class lock. No ratings
 * (registered players show 1500, guests ++++), no timeseal.
 */
public class ChessServer
{
	static final String NL = "\n\r";
	static final String[] TYPES = { "Lightning", "Blitz", "Standard" };
	static final Map<String, Integer> CODES = new HashMap<String, Integer>();
	static final Map<String, String[]> accounts = new HashMap<String, String[]>(); // lower-case name -> name, password
	/**
	 * Records live only in this process's memory and are gone when it stops, whereas the real
	 * server keeps its players' history and statistics from one run to the next.
	 */
	static final Map<String, Rec> records = new HashMap<String, Rec>();
	static final List<Client> clients = new ArrayList<Client>();
	static final List<Seek> seeks = new ArrayList<Seek>();
	static final List<Offer> offers = new ArrayList<Offer>();
	static final List<Room> rooms = new ArrayList<Room>();
	// the client whose command is being handled, and what goes into its reply
	static Client current;
	static StringBuilder reply;

	static
	{
		String[] c = ("move 1 abort 10 accept 11 decline 33 draw 34 finger 37 flag 38 games 43 history 51 iset 56 "
				+ "match 73 observe 80 password 85 exit 97 quit 97 refresh 101 rematch 102 resign 103 say 107 set 109 "
				+ "tell 132 unobserve 138 who 146 withdraw 147 seek 155 unseek 156 sought 157 play 158 getgame 158").split(" ");
		for (int i = 0; i < c.length; i += 2)
			CODES.put(c[i], Integer.valueOf(c[i + 1]));
	}

	public static void main(String[] args) throws IOException
	{
		for (int i = 1; i < args.length; i++)
			for (String line : args[i].contains(":") ? Arrays.asList(args[i]) : Files.readAllLines(Paths.get(args[i])))
				if (line.contains(":"))
				{
					String name = line.substring(0, line.indexOf(':')).trim();
					accounts.put(name.toLowerCase(), new String[] { name, line.substring(line.indexOf(':') + 1).trim() });
				}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		while (true)
			new Client(server.accept()).start();
	}

	/** Sends text to c: into the reply when c issued the command being handled, else as a message. */
	static void to(Client c, String text)
	{
		if (c == current)
			reply.append(text).append(NL);
		else
			c.send(text);
	}

	static Client find(String name)
	{
		for (Client c : clients)
			if (c.name.equalsIgnoreCase(name))
				return c;
		return null;
	}

	static Offer pending(String type, Client from, Client to)
	{
		for (Offer o : offers)
			if (o.type.equals(type) && o.from == from && (to == null || o.to == to))
				return o;
		return null;
	}

	static String rating(Client c)
	{
		return c.registered ? "1500" : "++++";
	}

	static int typeIndex(int min, int inc)
	{
		int seconds = min * 60 + inc * 40;
		return seconds < 180 ? 0 : seconds < 900 ? 1 : 2;
	}

	static String type(int min, int inc)
	{
		return TYPES[typeIndex(min, inc)].toLowerCase();
	}

	static String date(long time)
	{
		return new SimpleDateFormat("EEE MMM d, HH:mm z yyyy", Locale.US).format(new Date(time));
	}

	static String challenge(Offer o)
	{
		return "Challenge: " + o.from.name + " (" + rating(o.from) + ") " + (o.color == null ? "" : "[" + o.color + "] ") + o.to.name + " ("
				+ rating(o.to) + ") " + (o.rated ? "rated " : "unrated ") + type(o.min, o.inc) + " " + o.min + " " + o.inc + ".";
	}

	/** A match offer: starts the game when it answers an equal offer, else counters or issues it. */
	static void offerMatch(Offer o)
	{
		Offer back = pending("match", o.to, o.from);
		if (back != null && back.rated == o.rated && back.min == o.min && back.inc == o.inc
				&& (back.color == null ? o.color == null : !back.color.equals(o.color)))
		{
			offers.remove(back);
			to(back.from, o.from.name + " accepts the match offer.");
			startMatch(back);
			return;
		}
		offers.remove(back);
		offers.remove(pending("match", o.from, o.to));
		offers.add(o);
		to(o.to, back != null ? o.from.name + " declines your match and offers a match with these parameters:" + NL + challenge(o)
				: challenge(o) + NL + "You can \"accept\" or \"decline\", or propose different parameters.");
		to(o.from, "Issuing: " + challenge(o).substring(11));
	}

	static void startMatch(Offer o)
	{
		boolean fromWhite = !"black".equals(o.color);
		startGame(fromWhite ? o.from : o.to, fromWhite ? o.to : o.from, o.rated, o.min, o.inc);
	}

	static void startGame(final Client w, final Client b, boolean rated, int min, int inc)
	{
		if (w.game != null || b.game != null)
		{
			to(current, "One of the players is already playing a game.");
			return;
		}
		Room g = new Room();
		Set<Integer> used = new HashSet<Integer>();
		for (Room r : rooms)
			used.add(r.no);
		while (used.contains(g.no))
			g.no++;
		g.white = w;
		g.black = b;
		g.rated = rated;
		g.min = min;
		g.inc = inc;
		g.wclock = g.bclock = min * 60000L;
		g.last = System.currentTimeMillis();
		rooms.add(g);
		w.game = b.game = g;
		seeks.removeIf(s -> s.by == w || s.by == b);
		offers.removeIf(o -> o.from == w || o.from == b || o.to == w || o.to == b);
		String kind = (rated ? "rated " : "unrated ") + type(min, inc);
		for (Client c : g.people())
			to(c, "Creating: " + w.name + " (" + rating(w) + ") " + b.name + " (" + rating(b) + ") " + kind + " " + min + " " + inc + NL
					+ "{Game " + g.no + " (" + w.name + " vs. " + b.name + ") Creating " + kind + " match.}" + NL + NL + g.style12(c));
	}

	static void end(Room g, String reason, String result, String code)
	{
		rooms.remove(g);
		for (Client c : g.people())
			to(c, "{Game " + g.no + " (" + g.white.name + " vs. " + g.black.name + ") " + reason + "} " + result);
		g.white.game = g.black.game = null;
		g.white.lastGame = g.black.lastGame = g;
		offers.removeIf(o -> !o.type.equals("match") && (o.from == g.white || o.from == g.black));
		if (!result.equals("*"))
		{
			g.record(g.white, result.equals("1-0") ? 0 : result.equals("0-1") ? 1 : 2, code);
			g.record(g.black, result.equals("0-1") ? 0 : result.equals("1-0") ? 1 : 2, code);
		}
	}

	/** A player's record, kept after logout: history, wins/losses/draws per type, time online. */
	static class Rec
	{
		String name;
		List<String> history = new ArrayList<String>();
		int[][] score = new int[3][3];
		long online, first = System.currentTimeMillis(), lastOff;
	}

	static class Seek
	{
		int no = 1, min, inc;
		Client by;
		boolean rated, formula;
		String color, range = "0-9999";
	}

	/** A pending match offer, draw offer or abort request. */
	static class Offer
	{
		String type, color;
		Client from, to;
		boolean rated;
		int min, inc;

		Offer(String type, Client from, Client to)
		{
			this.type = type;
			this.from = from;
			this.to = to;
		}
	}

	static class Room
	{
		int no = 1, min, inc, castling = 15, halfMoves;
		Client white, black;
		List<Client> watchers = new ArrayList<Client>();
		Game game = new Game();
		boolean rated;
		long wclock, bclock, last;
		String verbose = "none", taken = "(0:00)", pretty = "none";

		List<Client> people()
		{
			List<Client> all = new ArrayList<Client>(Arrays.asList(white, black));
			all.addAll(watchers);
			return all;
		}

		Client opponent(Client c)
		{
			return c == white ? black : white;
		}

		/** Remaining milliseconds; the side to move is charged from the third half-move on. */
		long clock(boolean ofWhite)
		{
			long c = ofWhite ? wclock : bclock;
			if (game.getMovesCount() >= 2 && game.getBoard().isWhiteActive() == ofWhite)
				c -= System.currentTimeMillis() - last;
			return c;
		}

		int material(boolean ofWhite)
		{
			int sum = 0;
			for (int i = 0; i < 64; i++)
			{
				Piece p = game.getBoard().getPieceAt(i % 8, i / 8);
				if (p != null && p.isWhite() == ofWhite)
					sum += p.getType().getValue();
			}
			return sum;
		}

		String bracket()
		{
			return String.format("[ %c%c%3d %3d]", type(min, inc).charAt(0), rated ? 'r' : 'u', min, inc);
		}

		String style12(Client viewer)
		{
			Board b = game.getBoard();
			StringBuilder s = new StringBuilder("<12>");
			for (int rank = 7; rank >= 0; rank--)
			{
				s.append(' ');
				for (int file = 0; file < 8; file++)
					s.append(b.getPieceAt(file, rank) == null ? '-' : b.getPieceAt(file, rank).getFENLetter());
			}
			boolean whiteToMove = b.isWhiteActive();
			Move m = game.getCurrentMove();
			int ep = m != null && m.getPiece().getType() == PieceType.PAWN && Math.abs(m.getTo().getRank() - m.getFrom().getRank()) == 2
					? m.getTo().getFile() : -1;
			int relation = viewer == white ? (whiteToMove ? 1 : -1) : viewer == black ? (whiteToMove ? -1 : 1) : 0;
			s.append(whiteToMove ? " W " : " B ").append(ep);
			for (int i = 0; i < 4; i++)
				s.append(' ').append(castling >> i & 1);
			return s.append(" " + halfMoves + " " + no + " " + white.name + " " + black.name + " " + relation + " " + min + " " + inc + " "
					+ material(true) + " " + material(false) + " " + Math.round(clock(true) / 1000.0) + " " + Math.round(clock(false) / 1000.0) + " "
					+ (game.getMovesCount() / 2 + 1) + " " + verbose + " " + taken + " " + pretty + " " + (viewer == black ? 1 : 0))
					.toString();
		}

		/** Plays a move in the form "e2-e4" or "e7-e8=Q" for mover, then tells everyone in the game. */
		void move(Client mover, String text)
		{
			boolean isWhite = mover == white;
			if (game.getBoard().isWhiteActive() != isWhite)
			{
				to(mover, "It is not your move.");
				return;
			}
			Square from = Square.valueOf(text.charAt(0) - 'a', text.charAt(1) - '1');
			Square to = Square.valueOf(text.charAt(3) - 'a', text.charAt(4) - '1');
			Piece promotion = null;
			for (Piece p : Piece.values())
				if (text.length() > 6 && p.isWhite() == isWhite && Character.toUpperCase(p.getFENLetter()) == Character.toUpperCase(text.charAt(6)))
					promotion = p;
			try
			{
				game.moveFromCurrent(new Move(game.getBoard().getPieceAt(from), from, to, null, promotion));
			} catch (IllegalArgumentException e)
			{
				to(mover, "Illegal move (" + text + ").");
				return;
			}
			long now = System.currentTimeMillis(), used = now - last;
			if (game.getMovesCount() > 2)
			{
				if (isWhite)
					wclock += inc * 1000L - used;
				else
					bclock += inc * 1000L - used;
			}
			last = now;
			Move m = game.getCurrentMove();
			castling &= ~(rights(from.getIndex()) | rights(to.getIndex()));
			halfMoves = m.getPiece().getType() == PieceType.PAWN || m.getCaptured() != null ? 0 : halfMoves + 1;
			int df = to.getFile() - from.getFile();
			verbose = m.getPiece().getType() == PieceType.KING && Math.abs(df) == 2 ? (df > 0 ? "o-o" : "o-o-o")
					: Character.toUpperCase(m.getPiece().getFENLetter()) + "/" + from.getFENString() + "-" + to.getFENString()
							+ (m.getPromotion() == null ? "" : "=" + Character.toUpperCase(m.getPromotion().getFENLetter()));
			taken = String.format("(%d:%02d)", used / 60000, used / 1000 % 60);
			String[] sans = game.getSANStrings();
			pretty = sans[sans.length - 1].replace('0', 'O').replace("e.p.", "");
			for (Client c : people())
				to(c, style12(c));
			Game.State state = game.getState();
			if (state == Game.State.WHITE_MATES || state == Game.State.BLACK_MATES)
				end(this, opponent(mover).name + " checkmated", isWhite ? "1-0" : "0-1", "Mat");
			else if (state == Game.State.STALEMATE)
				end(this, "Game drawn by stalemate", "1/2-1/2", "Sta");
			else if (game.getBoard().isDrawByImpossibilityOfCheckmate())
				end(this, "Neither player has mating material", "1/2-1/2", "NM");
		}

		/** Castling rights (bits WK WQ BK BQ) lost when a move starts or ends on square. */
		static int rights(int square)
		{
			return square == 4 ? 3 : square == 7 ? 1 : square == 0 ? 2 : square == 60 ? 12 : square == 63 ? 4 : square == 56 ? 8 : 0;
		}

		/** Adds the ended game to c's record; score 0 win, 1 loss, 2 draw. */
		void record(Client c, int score, String code)
		{
			Rec r = records.get(c.name.toLowerCase());
			Client o = opponent(c);
			r.score[typeIndex(min, inc)][score]++;
			r.history.add("+-=".charAt(score) + " " + rating(c) + " " + (c == white ? "W " : "B ") + rating(o) + " " + String.format("%-17s ", o.name)
					+ bracket() + " --- " + code + " " + date(System.currentTimeMillis()));
			if (r.history.size() > 10)
				r.history.remove(0);
		}
	}

	static class Client extends Thread
	{
		final Socket socket;
		OutputStream out;
		String name = "";
		boolean registered, block;
		int login; // 0 waits for a name, 1 for a password, 2 for return, 3 logged in
		Room game, lastGame;
		long since, lastInput, lastWrite;

		Client(Socket socket)
		{
			this.socket = socket;
		}

		public void run()
		{
			try
			{
				socket.setTcpNoDelay(true);
				out = socket.getOutputStream();
				write("Welcome to the stand-in chess server." + NL + NL + "login: ");
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF8"));
				String line;
				while ((line = in.readLine()) != null)
					synchronized (ChessServer.class)
					{
						lastInput = System.currentTimeMillis();
						handle(line.trim());
					}
			} catch (IOException e)
			{
			}
			synchronized (ChessServer.class)
			{
				quit();
			}
		}

		/** The app reads each message by itself, so writes to one client are kept 50 ms apart. */
		void write(String text)
		{
			try
			{
				Thread.sleep(Math.max(0, lastWrite + 50 - System.currentTimeMillis()));
				out.write(text.getBytes("UTF8"));
				out.flush();
			} catch (Exception e)
			{
			}
			lastWrite = System.currentTimeMillis();
		}

		void send(String text)
		{
			write(NL + text + NL + "fics% ");
		}

		String display()
		{
			return name + (registered ? "" : "(U)");
		}

		void handle(String line)
		{
			if (login < 3)
			{
				login(line);
				return;
			}
			int id = 0;
			if (block && line.matches("\\d+( .*)?"))
			{
				id = Integer.parseInt(line.split(" ")[0]);
				line = line.substring(line.split(" ")[0].length()).trim();
			}
			String cmd = line.split(" ")[0].toLowerCase(), arg = line.substring(cmd.length()).trim();
			String[] a = arg.split(" +");
			current = this;
			reply = new StringBuilder();
			if (cmd.matches("[a-h][1-8]-[a-h][1-8](=[qrbn])?"))
				cmd = "move";
			if (!CODES.containsKey(cmd))
				to(this, cmd + ": Command not found.");
			else
				command(cmd, line, arg, a);
			current = null;
			Integer code = CODES.get(cmd);
			if (id > 0)
				write("\u0015" + id + "\u0016" + (code == null ? 512 : code) + "\u0016" + reply + "\u0017");
			else
				write(NL + reply + "fics% ");
			if (cmd.equals("exit") || cmd.equals("quit"))
				quit();
		}

		void login(String line)
		{
			String[] account = accounts.get(line.toLowerCase());
			if (login == 1 && line.length() > 0)
			{
				if (line.equals(accounts.get(name.toLowerCase())[1]))
					start(true);
				else
				{
					login = 0;
					write(NL + "**** Invalid password! ****" + NL + NL + "login: ");
				}
			} else if (login == 2 && line.length() == 0)
				start(false);
			else if (line.length() == 0)
			{
				login = 0;
				write("login: ");
			} else if (!line.matches("[A-Za-z]+"))
			{
				login = 0;
				write(NL + "Sorry, names can only consist of lower and upper case letters.  Try again." + NL + NL + "login: ");
			} else if (account != null)
			{
				name = account[0];
				login = 1;
				write(NL + "\"" + name + "\" is a registered name.  If it is yours, type the password." + NL
						+ "If not, just hit return to try another name." + NL + NL + "password: ");
			} else
			{
				name = line;
				Random random = new Random();
				while (line.equalsIgnoreCase("guest") && (name.equalsIgnoreCase("guest") || find(name) != null || accounts.containsKey(name.toLowerCase())))
				{
					name = "Guest";
					for (int i = 0; i < 4; i++)
						name += (char) ('A' + random.nextInt(26));
				}
				login = 2;
				write(NL + "\"" + name + "\" is not a registered name.  You may use this name to play unrated games." + NL + NL
						+ "Press return to enter the server as \"" + name + "\": ");
			}
		}

		void start(boolean asRegistered)
		{
			if (find(name) != null)
			{
				login = 0;
				write(NL + "**** " + name + " is already logged in ***" + NL + NL + "login: ");
				return;
			}
			registered = asRegistered;
			login = 3;
			since = System.currentTimeMillis();
			clients.add(this);
			Rec r = records.get(name.toLowerCase());
			if (r == null || !registered)
			{
				r = new Rec();
				r.name = name;
				records.put(name.toLowerCase(), r);
			}
			write(NL + "**** Starting FICS session as " + display() + " ****" + NL + NL + "fics% ");
		}

		void quit()
		{
			if (clients.remove(this))
			{
				if (game != null)
					end(game, name + " forfeits by disconnection", game.white == this ? "0-1" : "1-0", "Dis");
				seeks.removeIf(s -> s.by == this);
				offers.removeIf(o -> o.from == this || o.to == this);
				for (Room g : rooms)
					g.watchers.remove(this);
				Rec r = records.get(name.toLowerCase());
				r.lastOff = System.currentTimeMillis();
				r.online += r.lastOff - since;
			}
			try
			{
				socket.close();
			} catch (IOException e)
			{
			}
		}

		void command(String cmd, String line, String arg, String[] a)
		{
			Room g = game;
			Client opp = g == null ? null : g.opponent(this);
			// set only echoes the variable and its value back and keeps nothing, whereas the real
			// server rejects unknown variables and stores the rest for the player.
			if (cmd.equals("set"))
				to(this, a[0] + " set to \"" + arg.substring(a[0].length()).trim() + "\".");
			else if (cmd.equals("iset"))
			{
				// Only block has an effect here; any other iset variable is answered as set or
				// unset by whether the text ends in 1 and is then forgotten, unlike the real
				// server, where these variables change what it sends.
				if (a[0].equals("block"))
					block = arg.endsWith("1");
				to(this, a[0] + (arg.endsWith("1") ? " set." : " unset."));
			} else if (cmd.equals("exit") || cmd.equals("quit"))
				to(this, "Logging you out.");
			else if (cmd.equals("who"))
				who(a[0]);
			else if (cmd.equals("seek"))
				seek(a);
			else if (cmd.equals("unseek"))
				to(this, seeks.removeIf(s -> s.by == this) ? "Your seeks have been removed." : "You have no active seeks.");
			else if (cmd.equals("sought"))
			{
				StringBuilder b = new StringBuilder();
				for (Seek s : seeks)
					b.append(String.format("%3d %4s %-17s %3d %3d %-7s %-10s %s%9s %s", s.no, rating(s.by), s.by.name, s.min, s.inc,
							s.rated ? "rated" : "unrated", type(s.min, s.inc), s.color == null ? "" : "[" + s.color + "]", s.range,
							s.formula ? "f" : "")).append(NL);
				to(this, b + "" + seeks.size() + " ads displayed.");
			} else if (cmd.equals("play") || cmd.equals("getgame"))
			{
				Seek seek = null;
				// A seek's rating range and formula flag are never checked against the player
				// taking it, and getgame takes the last seek by anyone else, whereas the real
				// server only offers a seek whose range and formula fit the player.
				for (Seek s : seeks)
					if (s.by != this && (cmd.equals("getgame") || a[0].equals("" + s.no)))
						seek = s;
				if (seek == null)
					to(this, cmd.equals("getgame") ? "No matching game was found." : "That seek is not available.");
				else if ("black".equals(seek.color))
					startGame(this, seek.by, seek.rated, seek.min, seek.inc);
				else
					startGame(seek.by, this, seek.rated, seek.min, seek.inc);
			} else if (cmd.equals("match") || cmd.equals("rematch"))
				match(cmd.equals("rematch") ? null : a);
			else if (cmd.equals("accept") || cmd.equals("decline"))
			{
				Offer o = null;
				for (Offer x : offers)
					if (x.to == this)
						o = x;
				if (o == null)
					to(this, "You have no pending offers from other players.");
				else
				{
					offers.remove(o);
					if (cmd.equals("decline"))
					{
						to(o.from, name + (o.type.equals("match") ? " declines the match offer." : " declines the " + o.type + " request."));
						to(this, "You decline the " + o.type + " offer from " + o.from.name + ".");
					} else if (o.type.equals("match"))
					{
						to(o.from, name + " accepts the match offer.");
						startMatch(o);
					} else if (o.type.equals("draw"))
						end(g, "Game drawn by mutual agreement", "1/2-1/2", "Agr");
					else
						end(g, "Game aborted by mutual agreement", "*", null);
				}
			} else if (cmd.equals("withdraw"))
			{
				Offer o;
				if (pending("match", this, null) == null)
					to(this, "You have no offers to withdraw.");
				while ((o = pending("match", this, null)) != null)
				{
					offers.remove(o);
					to(o.to, name + " withdraws the match offer.");
					to(this, "You withdraw the match offer to " + o.to.name + ".");
				}
			} else if (cmd.equals("observe") || cmd.equals("refresh"))
			{
				Room r = cmd.equals("observe") ? null : g;
				for (Room x : rooms)
					if (cmd.equals("observe") ? a[0].equals("" + x.no) : r == null && x.watchers.contains(this))
						r = x;
				if (r == null)
					to(this, cmd.equals("observe") ? "There is no such game." : "You are neither playing, observing nor examining a game.");
				else if (cmd.equals("refresh"))
					to(this, r.style12(this));
				else
				{
					if (!r.watchers.contains(this))
						r.watchers.add(this);
					to(this, "You are now observing game " + r.no + "." + NL + "Game " + r.no + ": " + r.white.name + " (" + rating(r.white) + ") "
							+ r.black.name + " (" + rating(r.black) + ") " + (r.rated ? "rated " : "unrated ") + type(r.min, r.inc) + " "
							+ r.min + " " + r.inc + NL + NL + r.style12(this));
				}
			} else if (cmd.equals("unobserve"))
			{
				boolean any = false;
				for (Room x : rooms)
					if (x.watchers.remove(this))
					{
						any = true;
						to(this, "Removing game " + x.no + " from observation list.");
					}
				if (!any)
					to(this, "You are not observing any games.");
			} else if (cmd.equals("games"))
			{
				for (Room x : rooms)
				{
					long w = Math.max(0, x.clock(true) / 1000), b = Math.max(0, x.clock(false) / 1000);
					to(this, String.format("%3d %4s %-11s %4s %-11s %s %3d:%02d - %2d:%02d (%d-%d) %s: %2d", x.no, rating(x.white), x.white.name,
							rating(x.black), x.black.name, x.bracket(), w / 60, w % 60, b / 60, b % 60, x.material(true), x.material(false),
							x.game.getBoard().isWhiteActive() ? "W" : "B", x.game.getMovesCount() / 2 + 1));
				}
				to(this, NL + "  " + rooms.size() + " games displayed.");
			} else if (cmd.equals("finger"))
				finger(a[0].length() == 0 ? name : a[0]);
			else if (cmd.equals("history"))
			{
				Rec r = records.get((a[0].length() == 0 ? name : a[0]).toLowerCase());
				if (r == null)
					to(this, "There is no player matching the name " + a[0] + ".");
				else if (r.history.isEmpty())
					to(this, r.name + " has no history games.");
				else
				{
					to(this, NL + "History for " + r.name + ":" + NL + "                  Opponent      Type         ECO End Date");
					for (int i = 0; i < r.history.size(); i++)
						to(this, String.format("%2d: ", i) + r.history.get(i));
				}
			} else if (cmd.equals("tell"))
			{
				Client t = find(a[0]);
				// Any tell to GameBot gets this one fixed answer, while on the real server GameBot
				// is a bot account that answers by itself.
				if (a[0].equalsIgnoreCase("gamebot"))
					to(this, "(told GameBot)" + NL + ":GameBot: There are no more games to show.");
				else if (t == null)
					to(this, a[0] + " is not logged in.");
				else
				{
					to(t, display() + " tells you: " + arg.substring(a[0].length()).trim());
					to(this, "(told " + t.name + ")");
				}
			} else if (cmd.equals("say"))
			{
				Room r = g != null ? g : lastGame;
				Client t = r == null ? null : r.opponent(this);
				if (t == null || !clients.contains(t))
					to(this, "There is no one to say that to.");
				else
				{
					to(t, display() + "[" + r.no + "] says: " + arg);
					to(this, "(told " + t.name + ")");
				}
			} else if (cmd.equals("password"))
			{
				String[] account = accounts.get(name.toLowerCase());
				if (!registered)
					to(this, "Setting a password is only for registered players.");
				else if (a.length < 2 || !a[0].equals(account[1]))
					to(this, "Incorrect password; password not changed!");
				else
				{
					// The new password is kept only in memory and is lost when the process stops,
					// unlike the real server, which stores the change.
					account[1] = a[1];
					to(this, "Password changed to \"" + a[1] + "\".");
				}
			} else if (g == null)
				to(this, "You are not playing a game.");
			else if (cmd.equals("move"))
				g.move(this, line);
			else if (cmd.equals("resign"))
				end(g, name + " resigns", g.white == this ? "0-1" : "1-0", "Res");
			else if (cmd.equals("flag"))
			{
				boolean oppWhite = g.white == opp;
				if (g.clock(oppWhite) > 0)
					to(this, "Your opponent is not out of time.");
				else if (g.clock(!oppWhite) <= 0)
					end(g, "Game drawn because both players ran out of time", "1/2-1/2", "BFl");
				else
					end(g, opp.name + " forfeits on time", oppWhite ? "0-1" : "1-0", "Fla");
			} else if (cmd.equals("draw"))
			{
				if (g.game.getState() == Game.State.DRAWN_BY_TRIPLE_REPETITION)
					end(g, "Game drawn by repetition", "1/2-1/2", "Rep");
				else if (g.game.getState() == Game.State.DRAWN_BY_50_MOVE_RULE)
					end(g, "Game drawn by the 50 move rule", "1/2-1/2", "50");
				else if (pending("draw", opp, this) != null)
					end(g, "Game drawn by mutual agreement", "1/2-1/2", "Agr");
				else
				{
					if (pending("draw", this, opp) == null)
						offers.add(new Offer("draw", this, opp));
					to(opp, name + " offers you a draw.");
					to(this, "Offering a draw.");
				}
			} else if (cmd.equals("abort"))
			{
				if (g.game.getMovesCount() < 2 || pending("abort", opp, this) != null)
					end(g, g.game.getMovesCount() < 2 ? "Game aborted on move 1" : "Game aborted by mutual agreement", "*", null);
				else
				{
					if (pending("abort", this, opp) == null)
						offers.add(new Offer("abort", this, opp));
					to(opp, name + " would like to abort the game; type \"abort\" to accept.");
					to(this, "Requesting to abort game " + g.no + ".");
				}
			}
		}

		/** who [a][R][U]: a = not playing, R = registered only, U = unregistered only. */
		void who(String flags)
		{
			StringBuilder b = new StringBuilder();
			int n = 0;
			for (Client c : clients)
				if (!(flags.contains("a") && c.game != null || flags.contains("R") && !c.registered || flags.contains("U") && c.registered))
					b.append(String.format("%4s%c%-19s ", rating(c), c.game == null ? ' ' : '^', c.name)).append(++n % 3 == 0 ? NL : "");
			to(this, NL + b + NL + NL + n + " players displayed (of " + clients.size() + ").");
		}

		/** seek minutes increment [rated|unrated] [white|black] [lo-hi] [formula] */
		void seek(String[] a)
		{
			// A new seek is only added to the list and no other player is told of it, whereas the
			// real server announces new seeks to players who ask for them.
			Seek s = new Seek();
			s.by = this;
			s.min = -1;
			s.inc = -1;
			for (String t : a)
				if (t.matches("\\d+") && s.min < 0)
					s.min = Integer.parseInt(t);
				else if (t.matches("\\d+"))
					s.inc = Integer.parseInt(t);
				else if (t.matches("\\d+-\\d+"))
					s.range = t;
				else if (t.equalsIgnoreCase("white") || t.equalsIgnoreCase("black"))
					s.color = t.toLowerCase();
				else
				{
					s.rated |= t.equalsIgnoreCase("rated");
					s.formula |= t.equalsIgnoreCase("formula");
				}
			if (s.inc < 0)
			{
				to(this, "Usage: seek minutes increment [rated|unrated] [white|black] [lo-hi] [formula]");
				return;
			}
			Set<Integer> used = new HashSet<Integer>();
			for (Seek x : seeks)
				used.add(x.no);
			while (used.contains(s.no))
				s.no++;
			seeks.add(s);
			to(this, "Your seek has been posted with index " + s.no + ".");
		}

		/** match name rated|unrated minutes increment [white|black]; with null, a rematch of the last game. */
		void match(String[] a)
		{
			Room last = lastGame;
			Client t = a != null ? find(a[0]) : last == null ? null : find(last.opponent(this).name);
			if (a == null && last == null)
				to(this, "You have not played any games since you logged in.");
			else if (t == null)
				to(this, (a != null ? a[0] : last.opponent(this).name) + " is not logged in.");
			else if (t == this)
				to(this, "You cannot match yourself.");
			else
			{
				Offer o = new Offer("match", this, t);
				if (a == null)
				{
					o.rated = last.rated;
					o.min = last.min;
					o.inc = last.inc;
					o.color = last.white == this ? "black" : "white";
				}
				for (int i = 1; a != null && i < a.length; i++)
					if (a[i].matches("\\d+") && i < a.length - 1 && a[i + 1].matches("\\d+"))
					{
						o.min = Integer.parseInt(a[i]);
						o.inc = Integer.parseInt(a[++i]);
					} else if (a[i].equalsIgnoreCase("white") || a[i].equalsIgnoreCase("black"))
						o.color = a[i].toLowerCase();
					else
						o.rated |= a[i].equalsIgnoreCase("rated");
				offerMatch(o);
			}
		}

		void finger(String who)
		{
			Rec r = records.get(who.toLowerCase());
			if (r == null)
			{
				to(this, "There is no player matching the name " + who + ".");
				return;
			}
			Client c = find(who);
			long now = System.currentTimeMillis();
			boolean reg = accounts.containsKey(who.toLowerCase());
			StringBuilder b = new StringBuilder("Finger of " + r.name + (reg ? "" : "(U)") + ":" + NL + NL);
			b.append(c != null ? "On for: " + (now - c.since) / 60000 + " mins   Idle: " + (now - c.lastInput) / 1000 + " secs"
					: "Last disconnected: " + date(r.lastOff)).append(NL + NL);
			if (!reg)
				b.append(r.name + " is NOT a registered player.");
			else
			{
				String rows = "";
				for (int i : new int[] { 1, 2, 0 })
				{
					// The RD of 350.0 is fixed text, as the rating is, and the best column stays
					// empty; the real server shows each player's own values there.
					int[] s = r.score[i];
					if (s[0] + s[1] + s[2] > 0)
						rows += String.format("%-10s %4s     350.0 %6d %7d %7d %7d", TYPES[i], "1500", s[0], s[1], s[2], s[0] + s[1] + s[2]) + NL;
				}
				if (rows.length() > 0)
					b.append("          rating     RD      win    loss    draw   total   best" + NL + rows + NL);
				long on = r.online + (c != null ? now - c.since : 0);
				// as the real server: days only when there are any, and seconds when there are none
				long d = on / 86400000, h = on / 3600000 % 24, m = on / 60000 % 60;
				b.append("Total time online: " + (d > 0 ? d + (d == 1 ? " day, " : " days, ") + h + " hrs, " + m + " mins"
						: (h > 0 ? h + " hrs, " : "") + m + " mins, " + on / 1000 % 60 + " secs") + NL);
				b.append(String.format(Locale.US, "%% of life online:  %.1f  (since %s)", 100.0 * on / Math.max(1, now - r.first), date(r.first)));
			}
			to(this, b.toString());
		}
	}
}
