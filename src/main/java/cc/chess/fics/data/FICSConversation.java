/*
 * Collects the chat messages exchanged with one fixed participant, in the order they are appended.
 */
package cc.chess.fics.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages exchanged with one participant, oldest first.
 */
public class FICSConversation
{
	private final String participant;
	private final List<ChatMessage> conversation = new ArrayList<ChatMessage>();

	public FICSConversation(String participant)
	{
		this.participant = participant;
	}

	public String getParticipant()
	{
		return participant;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by callers show up here and
	 * addToConversation appends to this same list.
	 */
	public List<ChatMessage> getConversation()
	{
		return conversation;
	}

	public void addToConversation(ChatMessage message)
	{
		conversation.add(message);
	}
}
