package cc.chess.fics.data;

/**
 * A player of the server's who list; lists sort by name, ignoring case.
 */
public class FICSPlayer implements Comparable<FICSPlayer>
{
	private String name;
	private String currentState;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** The who list's mark after the rating: " " idle, "^" playing, "." inactive, ... */
	public String getCurrentState()
	{
		return currentState;
	}

	public void setCurrentState(String currentState)
	{
		this.currentState = currentState;
	}

	public int compareTo(FICSPlayer other)
	{
		return name.compareToIgnoreCase(other.name);
	}
}
