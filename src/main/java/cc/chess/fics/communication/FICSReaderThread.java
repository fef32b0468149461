package cc.chess.fics.communication;

import android.util.Log;

import cc.chess.util.Logger;
import cc.chess.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The FICSReaderThread extends the Thread class. This class is responsible for
 * reading data (commands or games) the FICS server sends.
 */
public class FICSReaderThread extends Thread
{
	private final InputStream in;
	private final OutputStream out;
	private final byte buffer[];
	private List<String> readList;
	private IOException exception;
	private FICSCommunicationImpl ficsCommunication;
	private static final String delimiter = "fics%";
	
	
	/**
	 * Constructs a FICSReaderThread from the given arguments.
	 * @param in An InputStream to read data
	 * @param out An OutputStream to write data
	 * @param ficsCommunication a reference to the FICSCommunication object
	 */
	public FICSReaderThread(final InputStream in, final OutputStream out, FICSCommunicationImpl ficsCommunication)
	{
		// A read fills at most 4092 bytes, so one server message may span several reads.
		this(in, out, 4092);
		this.readList = new ArrayList<String>();
		this.ficsCommunication = ficsCommunication;
	}
	
	/**
	 * Constructs a FICSReaderThread from the given arguments.
	 * @param in An InputStream to read data
	 * @param out An OutputStream to write data
	 * @param bufferSize The size of the buffer array
	 */
	private FICSReaderThread(final InputStream in, final OutputStream out, final int bufferSize)
	{
		this(in, out, new byte[bufferSize]);
	}
	
	/**
	 * Constructs a FICSReaderThread from the given arguments.
	 * @param in An InputStream to read data
	 * @param out An OutputStream to write data
	 * @param buffer An byte array to temporary buffer read data
	 */
	private FICSReaderThread(final InputStream in, final OutputStream out, final byte buffer[])
	{
		this.in = in;
		this.out = out;
		this.buffer = buffer;
	}
	
	@Override
	public void run()
	{
		String text = null;
		// the part of a message that a read cut off, put before the next read
		String rest = "";
		StringBuffer historyBuffer = null;
		boolean readHistoryForUser = false;		
		try
		{
			while (true)
			{
				// A return of zero or less ends the loop and reports the stop; an IOException ends
				// it silently apart from storing the exception.
				int n = in.read(buffer);
				if (n <= 0)
				{
					Log.i(this.getClass().getName(), "Reader thread stopped");
					ficsCommunication.readerThreadStopped();
					break;
				}
				text = rest + new String(buffer, 0, n, "UTF8");
				rest = "";
				byte commandStart = 0;
				if (text.length()>0)
				{
					// Takes the first byte of the default-charset encoding, not of the raw buffer,
					// so a multi-byte first character yields only its lead byte.
					commandStart = text.getBytes()[0];
				}
				// A block starting with byte 21 is collected until a read
				// containing byte 23 arrives.
				if (readHistoryForUser == false && commandStart == 21)
				{
					readHistoryForUser = true;
					historyBuffer = new StringBuffer("");
				}
				
				if(readHistoryForUser == true)
				{
					// Byte 23 ends the block. The read is appended up to it; any text after byte
					// 23 in that read goes on as the server's next output.
					String end = new StringBuffer("").append((char) 23).toString();
					if (text.contains(end))
					{
						historyBuffer.append(StringUtils.substringBefore(text, end) + end);
						ficsCommunication.newCommandFromFICS(historyBuffer.toString());
						readHistoryForUser = false;
						text = StringUtils.substringAfter(text, end);
					}
					else
					{
						historyBuffer.append(text);
					}
					// While collecting, reads are neither logged nor split on the prompt.
					if (readHistoryForUser || text.length() == 0)
						continue;
				}
				Logger.log(getClass().getName(), "MESSAGE: " + text);
				
				// Text after the last "fics%" in a read is kept for the next read, so a command cut
				// across two reads is passed on whole. For example, "a fics% b" passes on "a " and
				// keeps "b".
				if (text.contains(delimiter))
				{
					boolean finished = false;
					while (!finished)
					{
						int delimIndx = text.indexOf(delimiter);
						if (delimIndx != -1)
						{
							String commandString = text.substring(0, delimIndx);
							text = text.substring( 
									delimIndx + delimiter.length(), 
									text.length());
							ficsCommunication.newCommandFromFICS(commandString);
						}
						else
						{
							finished = true;
							if (text.trim().length() > 0)
								rest = text;
						}
					}
				}
				else
				{
					// A read without the prompt is passed on whole, unless it filled the buffer:
					// then the message goes on in the next read.
					if (n == buffer.length)
						rest = text;
					else
						ficsCommunication.newCommandFromFICS(text);
				}
			}
		}
		catch (IOException ex)
		{
			exception = ex;
			ex.printStackTrace();
		}
	}
	
	/**
	 * @return the thrown IOException or null if it doesn't throw an exception.
	 */
	public IOException getException()
	{
		// Valid only once run has ended. Before that, a pending exception could still be set.
		if (isAlive()) throw new IllegalStateException("The thread is still alive");
		return exception;
	}
}
