/*
 * Callbacks a chat service makes as its requests end, each given the service and the message list
 * that was sent, so one listener can serve several services and requests at once.
 */
package telbedor.lang.ai.chat;

import java.util.List;

/**
 * Hears the outcomes of a chat service's requests.
 */
public interface ChatListener {
	public void onResult(ChatService chatService, List<ChatMessage> messages, ChatMessage result);
	
	public void onError(ChatService chatService, List<ChatMessage> messages, ChatMessage result, String error);
	
	public void onException(ChatService chatService, List<ChatMessage> messages, Throwable exception);
	
	public void onStreamResult(ChatService chatService, List<ChatMessage> messages, ChatMessage result, boolean finished);
	
	public void onStreamRequestFinished(ChatService chatService, List<ChatMessage> messages);
}
