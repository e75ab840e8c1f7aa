/*
 * Adapts a completion service to the chat interface: a message list is flattened into one prompt
 * and sent as a completion request, and the completion text comes back as an assistant message.
 * The requests map ties each request made here to its message list, so completion callbacks can be
 * passed on to chat listeners along with the messages that were sent. Callbacks for requests that
 * are not in the map are dropped.
 */
package telbedor.lang.ai.completion;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatService;

/**
 * A chat service over a completion service. The prompt is made of all messages in order, one
 * "role: content" line each, and the completion's text is the assistant's reply. It listens to the
 * completion service and tells its own chat listeners what happens to the requests it sent.
 */
public class CompletionChatService implements ChatService, CompletionListener {
	CompletionService completionService;
	
	/**
	 * Copy-on-write, so listeners may be added or removed while a callback loop is iterating.
	 */
	List<ChatListener> listeners = new CopyOnWriteArrayList<ChatListener>();
	
	/** The message list behind each completion request this service has sent and not yet seen end. */
	Map<CompletionRequest, List<ChatMessage>> requests = new ConcurrentHashMap<CompletionRequest, List<ChatMessage>>();
	
	public CompletionChatService(CompletionService completionService) {
		this.completionService = completionService;
		// Registered before any request can be sent, so this service hears the callbacks for its
		// first request too.
		completionService.addCompletionListener(this);
	}
	
	private CompletionRequest createRequest(List<ChatMessage> messageList) {
		StringBuilder prompt = new StringBuilder();
		for(ChatMessage message : messageList) {
			// For system "be brief" and user "hi there" the prompt is "system: be brief\nuser: hi
			// there\n"; the role prefixes are plain text and may be echoed in the reply.
			prompt.append(message.getRole()).append(": ").append(message.getContent()).append("\n");
		}
		CompletionRequest request = new CompletionRequest(prompt.toString());
		// Keyed by the request object; CompletionRequest does not override equals, so requests
		// with equal prompts stay separate entries.
		requests.put(request, messageList);
		return request;
	}
	
	private ChatMessage toMessage(CompletionResponse response) {
		// A new message is built on each call, so each listener gets its own object; the source
		// keeps the completion response.
		ChatMessage message = new ChatMessage("assistant", response.getResult());
		message.setUsage(response.getUsage());
		message.setSource(response);
		return message;
	}

	@Override
	public void addChatListener(ChatListener listener) {
		if(listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void removeChatListener(ChatListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String request(List<ChatMessage> messageList) {
		CompletionRequest request = createRequest(messageList);
		try {
			return completionService.request(request).getResult();
		}finally {
			// Done in finally so a throwing call cannot leave its entry behind; if onResult
			// already removed the entry, this does nothing.
			requests.remove(request);
		}
	}

	@Override
	public void requestAsync(List<ChatMessage> messageList) {
		completionService.requestAsync(createRequest(messageList));
	}

	@Override
	public void requestStream(List<ChatMessage> messageList) {
		completionService.requestStream(createRequest(messageList));
	}

	@Override
	public Thing getConfig() {
		return completionService.getConfig();
	}

	@Override
	public void onResult(CompletionService service, CompletionRequest request, CompletionResponse response) {
		// remove, not get, so a request is reported to chat listeners at most once.
		List<ChatMessage> messages = requests.remove(request);
		if(messages != null) {
			for(ChatListener listener : listeners) {
				listener.onResult(this, messages, toMessage(response));
			}
		}
	}

	@Override
	public void onError(CompletionService service, CompletionRequest request, CompletionResponse response, String error) {
		List<ChatMessage> messages = requests.remove(request);
		if(messages != null) {
			for(ChatListener listener : listeners) {
				// The completion response is not converted; chat listeners get null as the result.
				listener.onError(this, messages, null, error);
			}
		}
	}

	@Override
	public void onException(CompletionService service, CompletionRequest request, Throwable exception) {
		List<ChatMessage> messages = requests.remove(request);
		if(messages != null) {
			for(ChatListener listener : listeners) {
				listener.onException(this, messages, exception);
			}
		}
	}

	@Override
	public void onStreamResult(CompletionService service, CompletionRequest request, CompletionResponse response) {
		// get, not remove: the entry must outlive every piece until onStreamFinished.
		List<ChatMessage> messages = requests.get(request);
		if(messages != null) {
			for(ChatListener listener : listeners) {
				// Always false here; the end of a stream comes only through
				// onStreamRequestFinished.
				listener.onStreamResult(this, messages, toMessage(response), false);
			}
		}
	}

	@Override
	public void onStreamFinished(CompletionService service, CompletionRequest request) {
		List<ChatMessage> messages = requests.remove(request);
		if(messages != null) {
			for(ChatListener listener : listeners) {
				listener.onStreamRequestFinished(this, messages);
			}
		}
	}
}
