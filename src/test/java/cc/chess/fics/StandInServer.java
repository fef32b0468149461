package cc.chess.fics;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test support: the stand-in chess server (stubs/ficsserver) as a separate process, started once
 * per JVM on a free local port (fics.host / fics.port are set for the app, which reads them when
 * it connects), and a scripted second client.
 */
public final class StandInServer
{
	/** Registered accounts: name, password. */
	public static final String[][] ACCOUNTS = { { "Alice", "secret" }, { "Bob", "pw" }, { "Carol", "pw" }, { "Dave", "pw" },
			{ "Erin", "pw" }, { "Frank", "pw" } };

	private StandInServer()
	{
	}

	/** Starts the server once per JVM (the system property marks it across class loaders); returns the port. */
	public static synchronized int start()
	{
		if (System.getProperty("fics.port") != null)
			return Integer.getInteger("fics.port");
		try
		{
			int port;
			try (ServerSocket s = new ServerSocket(0))
			{
				port = s.getLocalPort();
			}
			List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", "target/classes", "ficsserver.ChessServer", String.valueOf(port)));
			for (String[] a : ACCOUNTS)
				cmd.add(a[0] + ":" + a[1]);
			final Process p = new ProcessBuilder(cmd).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(100))
				try (Socket s = new Socket("127.0.0.1", port))
				{
					break;
				} catch (java.io.IOException e)
				{
					if (System.currentTimeMillis() > end || !p.isAlive())
						throw new IllegalStateException("stand-in server did not start", e);
				}
			System.setProperty("fics.host", "127.0.0.1");
			System.setProperty("fics.port", String.valueOf(port));
			return port;
		} catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A scripted client: logs in (as a guest when password is null), sets block mode; send/waitFor. */
	public static class Client implements AutoCloseable
	{
		private final Socket socket;
		private final Reader in;
		private final OutputStream out;
		private final StringBuilder buf = new StringBuilder();
		/** The name the server gave this client. */
		public final String name;

		public Client(String login, String password) throws Exception
		{
			socket = new Socket("127.0.0.1", start());
			in = new InputStreamReader(socket.getInputStream(), "UTF8");
			out = socket.getOutputStream();
			waitFor("login: ", 5000);
			line(login);
			if (password != null)
			{
				waitFor("password: ", 5000);
				line(password);
			} else
			{
				waitFor("Press return to enter the server as \"", 5000);
				line("");
			}
			String seen = waitFor(" ****", 5000);
			if (!seen.contains("Starting FICS session as "))
				throw new AssertionError("login failed: " + seen);
			name = seen.substring(seen.indexOf("session as ") + 11, seen.length() - 5).replace("(U)", "");
			line("iset block 1");
			waitFor("block set.", 5000);
		}

		/** A guest with a fresh name. */
		public Client() throws Exception
		{
			this("guest", null);
		}

		private void line(String text) throws Exception
		{
			out.write((text + "\n").getBytes("UTF8"));
			out.flush();
		}

		/** Sends a command in block mode ("1 cmd"). */
		public void send(String cmd) throws Exception
		{
			line("1 " + cmd);
		}

		/** Reads until text has arrived; returns everything read up to and including it. */
		public String waitFor(String text, long millis) throws Exception
		{
			long end = System.currentTimeMillis() + millis;
			while (buf.indexOf(text) < 0)
			{
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new AssertionError("no \"" + text + "\" within " + millis + " ms; got: " + buf);
				socket.setSoTimeout((int) left);
				int c;
				try
				{
					c = in.read();
				} catch (SocketTimeoutException e)
				{
					continue;
				}
				if (c < 0)
					throw new AssertionError("connection closed before \"" + text + "\"; got: " + buf);
				buf.append((char) c);
			}
			int cut = buf.indexOf(text) + text.length();
			String seen = buf.substring(0, cut);
			buf.delete(0, cut);
			return seen;
		}

		@Override
		public void close()
		{
			try
			{
				send("exit");
				socket.setSoTimeout(5000);
				while (in.read() >= 0)
					; // the server has logged this player out once it closes the connection
				socket.close();
			} catch (Exception e)
			{
			}
		}
	}
}
