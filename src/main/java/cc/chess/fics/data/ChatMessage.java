/*
 * Mutable holder for one chat line: its text, sender, receiver, partner name and timestamp. Every
 * field is set through its setter, with no checks, and is read back as given.
 */
package cc.chess.fics.data;

/**
 * One chat line; otherPersonName is the chat partner whichever way it went.
 */
public class ChatMessage
{
	private String message;
	private String sayer;
	private String receiver;
	private String otherPersonName;
	/**
	 * Stored exactly as set; this class imposes no unit or clock on it.
	 */
	private long timeStamp;

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setSayer(String sayer)
	{
		this.sayer = sayer;
	}

	public String getReceiver()
	{
		return receiver;
	}

	public void setReceiver(String receiver)
	{
		this.receiver = receiver;
	}

	public String getOtherPersonName()
	{
		return otherPersonName;
	}

	public void setOtherPersonName(String otherPersonName)
	{
		this.otherPersonName = otherPersonName;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}
}
