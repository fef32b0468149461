package cc.chess.fics.communication;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes commands to the server socket, one flushed write per command.
 */
public class FICSWriter
{
	private final OutputStream out;

	public FICSWriter(OutputStream out)
	{
		this.out = out;
	}

	public synchronized void write(String command) throws IOException
	{
		out.write(command.getBytes("UTF8"));
		out.flush();
	}

	public void close()
	{
		try
		{
			out.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
