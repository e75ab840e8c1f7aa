package telbedor.lang.ai.chat;

import java.util.List;

import org.xmeta.Thing;

/**
 * A chat AI: sends a message list and answers with the assistant's reply.
 */
public interface ChatService {
	public void addChatListener(ChatListener listener);
	
	public void removeChatListener(ChatListener listener);
	
	/**
	 * Blocks and returns only the reply's text. Listeners still hear the result.
	 */
	public String request(List<ChatMessage> messageList);
	
	/**
	 * The outcome reaches only the chat listeners.
	 */
	public void requestAsync(List<ChatMessage> messageList);
	
	public void requestStream(List<ChatMessage> messageList);
	
	public Thing getConfig();
}
