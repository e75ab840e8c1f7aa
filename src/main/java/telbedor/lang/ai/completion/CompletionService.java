/*
 * Text completion AI with a blocking request that returns the response, plus async and streamed
 * requests whose outcomes go to registered listeners; toChatService offers the same AI as a chat
 * service.
 */
package telbedor.lang.ai.completion;

import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatService;

/**
 * A text completion AI.
 */
public interface CompletionService {
	public void addCompletionListener(CompletionListener listener);
	
	public void removeCompletionListener(CompletionListener listener);
	
	public CompletionResponse request(CompletionRequest request);
	
	public void requestAsync(CompletionRequest request);
	
	public void requestStream(CompletionRequest request);
	
	public Thing getConfig();
	
	/**
	 * The same AI behind the chat interface.
	 */
	public ChatService toChatService();
}
