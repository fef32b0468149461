package cc.chess.manager;

import android.content.Context;
import android.widget.Toast;

import cc.chess.R;
import cc.chess.fics.data.ChatMessage;
import cc.chess.fics.data.FICSConversation;
import cc.chess.util.Logger;
import cc.chess.util.StringUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Singleton holding every open chat, keyed by the other person's name; the map and the
 * last-message key are static, so every instance shares them.
 */
public class ChatManager {

	private static ChatManager instance;
	/**
	 * Map from person name to Conversation of this person, there will only be
	 * ongoing conversations in here
	 */
	private static Map<String, FICSConversation> allConversations;
	private static String lastConversationReceivingMessage;

	private ChatManager() {
	}

	/**
	 * Return a singleton ChatManager
	 * 
	 * @return
	 */
	public static ChatManager getInstance() {
		if (instance == null) {
			instance = new ChatManager();
			// The map is created together with the first instance, so getInstance() must be called
			// before any method that reads allConversations.
			allConversations = new LinkedHashMap<String, FICSConversation>();
		}
		return instance;
	}

	public void reset() {
		// Replaces both the instance and the map, dropping all conversations; references to the
		// old instance keep working on the new map because it is static.
		instance = new ChatManager();
		allConversations = new LinkedHashMap<String, FICSConversation>();
	}

	/**
	 * Count the number of ongoing conversations.
	 * 
	 * @return count
	 */
	public int getNumberOfOngoingConversations() {
		return allConversations.size();
	}

	/**
	 * Start a new conversation
	 * 
	 * @param participant
	 *            person name
	 */
	public void startNewConversation(String participant) {
		FICSConversation conversation = new FICSConversation(participant);
		// The newly started conversation becomes the one getMostRecentConversation() returns.
		lastConversationReceivingMessage = participant;
		// An existing conversation with the same participant is replaced, losing its messages.
		allConversations.put(participant, conversation);
	}

	/**
	 * @return true, if there is at least one ongoing conversation
	 */
	public boolean isOngoingConversations() {

		return !allConversations.isEmpty();
	}

	/**
	 * Add a message to an existing conversation.
	 * <ol>
	 * <li>Checks if the conversation exists</li>
	 * <li>If not: creates a new conversation</li>
	 * <li>Add the message to the conversation</li>
	 * </ol>
	 * 
	 * @param newMessage
	 */
	public void addToConversation(ChatMessage newMessage) {
		lastConversationReceivingMessage = newMessage.getOtherPersonName();
		// A message from an unknown sender opens a conversation for them, so the get below never
		// returns null.
		if (!allConversations.containsKey(newMessage.getOtherPersonName())) {
			startNewConversation(newMessage.getOtherPersonName());
		}

		allConversations.get(newMessage.getOtherPersonName()).addToConversation(newMessage);
	}

	/**
	 * How to handle a message from FICS.
	 * <ol>
	 * <li>Add to the conversation</li>
	 * <li>Show a toast with the conversation participant name and message</li>
	 * </ol>
	 * The message-string could contain escaped Unicode-Strings in the form \\u00f3, which
	 * will be resolved by the decode method.
	 * 
	 * @param parts
	 * @param receiver
	 * @param context
	 */
	public void messageReceived(String[] parts, String receiver, Context context) {

		// parts[0] is read before the null check, so a null array throws here rather than being
		// skipped; parts[0] is the sender and parts[1] the escaped text.
		lastConversationReceivingMessage = parts[0];
		if (parts != null && parts[0] != null && parts[1] != null) {
			ChatMessage chatMessage = new ChatMessage();
			String plainMessage = decode(parts[1]);
			chatMessage.setMessage(plainMessage);
			chatMessage.setSayer(parts[0]);
			chatMessage.setReceiver(receiver);
			chatMessage.setOtherPersonName(parts[0]);
			chatMessage.setTimeStamp(System.currentTimeMillis());
			ChatManager.getInstance().addToConversation(chatMessage);
			/**
			 * stop here if the message is "you have been muted"
			 */
			if (plainMessage != null) {
				// The message is still stored in the conversation; only the toast is suppressed.
				if (plainMessage.contains("You have been muted")) {
					return;
				}

			}
			Toast.makeText(context, context.getString(R.string.chat_explanation) + StringUtils.cleanUpPlayerName(parts[0]) + ": " + plainMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Like messageReceived, but usable in game screens: the toast shows only
	 * the participant name and message.
	 * 
	 * @param parts
	 */
	public void messageReceivedInGame(String[] parts, String receiver, Context context) {
		lastConversationReceivingMessage = parts[0];
		if (parts != null && parts[0] != null && parts[1] != null) {
			ChatMessage chatMessage = new ChatMessage();
			String plainMessage = decode(parts[1]);
			chatMessage.setMessage(plainMessage);
			chatMessage.setSayer(parts[0]);
			chatMessage.setReceiver(receiver);
			chatMessage.setOtherPersonName(parts[0]);
			chatMessage.setTimeStamp(System.currentTimeMillis());
			ChatManager.getInstance().addToConversation(chatMessage);

			Toast.makeText(context, StringUtils.cleanUpPlayerName(parts[0]) + ": " + plainMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Close a conversation with a given person:name
	 * 
	 * @param participant
	 */
	public void closeConversation(String participant) {
		Logger.log("closing conversation for person " + participant);
		allConversations.remove(participant);
	}

	/**
	 * Returns the conversation inserted after somePerson's, or null when there is at most one, the
	 * person is last, or the person is not found.
	 */
	public FICSConversation getNextConversation(final String somePerson) {
		if (allConversations.size() > 1) {
			final Iterator<FICSConversation> iterator = allConversations.values().iterator();
			while (iterator.hasNext()) {
				final FICSConversation conversation = iterator.next();
				if (conversation.getParticipant().equals(somePerson)) {
					if (iterator.hasNext()) {
						return iterator.next();
					}
				}
			}
		}
		return null;

	}

	public FICSConversation getPreviousConversation(final String somePerson) {
		if (allConversations.size() > 1) {
			FICSConversation candidate = null;
			final Iterator<FICSConversation> iterator = allConversations.values().iterator();
			// Safe because size() > 1 guarantees at least one element.
			candidate = iterator.next();
			while (iterator.hasNext()) {
				FICSConversation nextCandidate = iterator.next();
				if (nextCandidate.getParticipant().equals(somePerson)) {
					return candidate;
				}
				candidate = nextCandidate;
			}
			// Reached when somePerson is first or absent: wraps round to the last conversation.
			return candidate;
		}
		return null;
	}

	/**
	 * @return most recent conversation
	 */
	public FICSConversation getMostRecentConversation() {
		FICSConversation conversation = allConversations.get(lastConversationReceivingMessage);
		if (conversation == null && isOngoingConversations()) {
			// Falls back to the oldest conversation when the last sender's conversation was
			// closed.
			return allConversations.values().iterator().next();
		}
		return conversation;
	}

	/**
	 * Convert a string containing Unicode literals like \\u00e9 into a String
	 * consisting of the actual Unicode character instead, e.g. in this case
	 * the character é.
	 * 
	 * @param original
	 *            String with escaped Unicode Strings
	 * @return String with Unicode characters instead of the escaped Strings
	 */
	public static String decode(final String original) {
		/**
		 * intialise result variable as empty string
		 */
		String result = "";
		/**
		 * Iterate over every character.
		 */
		for (int i = 0; i < original.length(); ++i) {
			char currentChar = original.charAt(i);
			/**
			 * Check if current character is possibly the start of a unicode
			 * escape String: a backslash, followed by at least 5 other
			 * characters.
			 */
			if (currentChar != '\\' || !(i < original.length() - 5)) {
				result += currentChar;
				continue;
			}

			if (original.charAt(i + 1) != 'u') {
				// A backslash not followed by 'u' is kept, and the next character is processed
				// normally.
				result += currentChar;
				continue;
			}
			if (!(isHex(original.charAt(i + 2)) && isHex(original.charAt(i + 3)) && isHex(original.charAt(i + 4)) && isHex(original.charAt(i + 5)))) {
				result += currentChar;
				continue;
			}
			int hexVal = Integer.parseInt("" + original.charAt(i + 2) + original.charAt(i + 3) + original.charAt(i + 4) + original.charAt(i + 5), 16);
			result += (char) hexVal;
			/**
			 * Set counter for loop to the last position within the escaped
			 * Unicode-String
			 */
			i += 5;
		}
		return result;
	}

	/**
	 * Convert a message containing Unicode characters like ä, Ö, etc. into
	 * Strings with escaped Unicode Strings, like \\u00e4
	 * 
	 * @param original
	 * @return escaped String
	 */
	public static String encode(final String original) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < original.length(); ++i) {
			char currentChar = original.charAt(i);
			if (currentChar >= 0x20 && currentChar <= 0x7e) {
				result.append(currentChar);
			} else {
				result.append("\\u");
				String hexString = Integer.toHexString(original.charAt(i) & 0xFFFF);
				for (int j = 0; j < 4 - hexString.length(); ++j) {
					result.append("0");
				}
				result.append(hexString.toLowerCase());
			}
		}
		return new String(result);
	}

	/**
	 * Indicates if selected conversation is not the last conversation received
	 * 
	 * @return true if another conversation follows the selected one
	 */
	public boolean hasNext(final FICSConversation selectedConversation) {
		final Iterator<FICSConversation> iterator = allConversations.values().iterator();
		boolean selectedConversationAtEnd = false;
		boolean hasNext = false;
		// Returns true only if selectedConversation is found and another follows it in insertion
		// order.
		while (iterator.hasNext() && !selectedConversationAtEnd) {
			final FICSConversation conversation = iterator.next();
			if (conversation.equals(selectedConversation)) {
				selectedConversationAtEnd = true;
				if (iterator.hasNext()) {
					hasNext = true;
				}
			}

		}

		return hasNext;
	}

	/**
	 * Indicates if selected conversation is not the first conversation received
	 * 
	 * @return true if the selected conversation is not the first one
	 */
	public boolean hasPrevious(final FICSConversation selectedConversation) {
		final Iterator<FICSConversation> iterator = allConversations.values().iterator();
		// True whenever there are two or more conversations and the first is not the selected one,
		// even if the selected one is not in the map.
		if (iterator.hasNext()) {
			if (allConversations.size() > 1) {
				FICSConversation candidate = iterator.next();
				if (candidate.equals(selectedConversation)) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	public FICSConversation getConversation(final String requestingPlayerName) {

		return allConversations.get(requestingPlayerName);
	}

	/**
	 * 0-9, a-f and A-F count.
	 */
	private static boolean isHex(final char toCheck) {
		if (toCheck >= '0' && toCheck <= '9') {
			return true;
		}
		if ((toCheck >= 'a' && toCheck <= 'f') || (toCheck >= 'A' && toCheck <= 'F')) {
			return true;
		}
		return false;
	}

}
