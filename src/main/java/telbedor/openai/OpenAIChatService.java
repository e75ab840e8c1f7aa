/*
 * Sends chat conversations to the OpenAI chat completion endpoint through an OpenAiService client
 * and turns the replies into telbedor chat messages. The constructor resolves the client and a
 * request template from the configuration thing. createRequest builds every outgoing request from
 * that template, and request, requestAsync and requestStream all go through it. Results, errors
 * and exceptions are pushed to the shared listener list. The async and streaming paths run on the
 * TaskManager executor, so they report only through listeners.
 */
package telbedor.openai;

import com.theokanning.openai.OpenAiHttpException;
import com.theokanning.openai.completion.chat.ChatCompletionChoice;
import com.theokanning.openai.completion.chat.ChatCompletionChunk;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatCompletionResult;
import com.theokanning.openai.service.OpenAiService;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.TokenUsage;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.task.TaskManager;
import telbedor.lang.util.TelbeDorUtils;

/**
 * Chat service backed by an OpenAiService client. It converts telbedor chat messages to the
 * library's message type and reports every outcome to the registered listeners.
 */
public class OpenAIChatService implements ChatService{
	/**
	 * Client used for every call. It stays null when no service thing resolves, and a request then
	 * throws NullPointerException when it calls it.
	 */
	OpenAiService openAiService;
	
	Thing thing;
	
	/**
	 * Context passed to every action the configuration things run, including the per-request
	 * create action.
	 */
	ActionContext actionContext;
	
	/**
	 * Template thing whose create action yields a fresh ChatCompletionRequest for each call. The
	 * messages and stream flag are set afterwards and replace whatever the template put there.
	 */
	Thing requestThing;
	
	/**
	 * Copy-on-write, so worker threads can iterate the list while other threads add or remove
	 * listeners, without ConcurrentModificationException.
	 */
	List<ChatListener> listeners = new CopyOnWriteArrayList<ChatListener>();
	
	public OpenAIChatService(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
		
		// Lookup order is the thing's own getOpenAIService action first, then a local config thing
		// at a fixed path, created on demand. Services without their own setting therefore all
		// fall back to that same path.
		Thing serviceThing = (Thing) thing.doAction("getOpenAIService", actionContext);
		if(serviceThing == null){
			serviceThing = TelbeDorUtils.getThingIfNotExistsCreate("_local.telbedor.config.OpenAiService", "_local", "telbedor.openai.OpenAiService");
		}
		if(serviceThing != null){
			openAiService = (OpenAiService) serviceThing.doAction("getService", actionContext);
		}
		
		// Falls back to a bare request thing when none is configured, so createRequest always has
		// a template.
		requestThing = (Thing) thing.doAction("getChatRequest", actionContext);
		if(requestThing == null){
			requestThing = new Thing("telbedor.openai.requests.ChatCompletionRequest");
		}
	}
	
	@Override
	public void addChatListener(ChatListener listener) {
		// Null and duplicate listeners are ignored, so a listener added twice still receives each
		// event once.
		if(listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}
	
	@Override
	public void removeChatListener(ChatListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Only role and content are copied from each message. A list of three messages gives a request
	 * with three library messages in the same order.
	 */
	private ChatCompletionRequest createRequest(List<ChatMessage> messageList, boolean stream){
		ChatCompletionRequest request = (ChatCompletionRequest) requestThing.doAction("create", actionContext);
		request.setStream(stream);
		
		List<com.theokanning.openai.completion.chat.ChatMessage> messages = new ArrayList<com.theokanning.openai.completion.chat.ChatMessage>();
		for(ChatMessage chatMessage : messageList) {
			com.theokanning.openai.completion.chat.ChatMessage message = new com.theokanning.openai.completion.chat.ChatMessage();
			message.setContent(chatMessage.getContent());
			message.setRole(chatMessage.getRole());
			messages.add(message);
		}
		request.setMessages(messages);
		return request;
	}

	@Override
	public String request(List<ChatMessage> messageList) {
		ChatCompletionRequest request = createRequest(messageList, false);
		// Synchronous: blocks until the API answers and lets any exception reach the caller;
		// requestAsync turns it into a listener callback.
		ChatCompletionResult result = openAiService.createChatCompletion(request);
		StringBuilder sb = new StringBuilder();
		// Contents of all choices are joined in order, so choices "Hi" and " there" give "Hi
		// there".
		for(ChatCompletionChoice choice : result.getChoices()) {
			sb.append(choice.getMessage().getContent());
		}
		
		TokenUsage tokenUsage = new TokenUsage();
		// The library reports counts as long; they are narrowed to int for TokenUsage.
		tokenUsage.setTotalTokens((int) result.getUsage().getTotalTokens());
		tokenUsage.setPromptTokens((int) result.getUsage().getPromptTokens());
		tokenUsage.setCompletionTokens((int) result.getUsage().getCompletionTokens());
		ChatMessage chatMessage = new ChatMessage("assistant", sb.toString());
		chatMessage.setUsage(tokenUsage);
		chatMessage.setSource(request);
		// Listeners get the reply, with usage and the originating request attached, before the
		// caller gets the plain text.
		for(ChatListener listener : listeners) {
			listener.onResult(this, messageList, chatMessage);
		}
		
		return sb.toString();
	}
	
	@Override
	public void requestAsync(List<ChatMessage> messageList) {
		// Exceptions are caught inside the task, so nothing reaches the Future returned by submit.
		TaskManager.getExecutorService().submit(() -> {
			try {
				request(messageList);
			}catch (Exception e) {
				// HTTP errors from the API go to onError with only the message text. Any other
				// exception, including one thrown by a listener in onResult, goes to onException.
				if(e instanceof OpenAiHttpException) {
					String msg = e.getMessage();
					for(ChatListener listener : listeners) {
						listener.onError(this, messageList, null, msg);
					}
				}else {
					for(ChatListener listener : listeners) {
						listener.onException(this, messageList, e);
					}
				}
			}
		});
	}

	@Override
	public void requestStream(List<ChatMessage> messageList) {
		TaskManager.getExecutorService().submit(() -> {
			// Set when the stream fails; doOnError has then told the listeners already.
			AtomicBoolean streamFailed = new AtomicBoolean();
			try {
				ChatCompletionRequest request = createRequest(messageList, true);
				Flowable<ChatCompletionChunk> result = openAiService.streamChatCompletion(request);
				
				// doOnError runs before the error reaches blockingForEach, which then rethrows it
				// into the catch below. The flag set here keeps listeners from hearing of the same
				// failure twice.
				result = result.doOnError(throwable -> {
					streamFailed.set(true);
					if(throwable instanceof OpenAiHttpException) {
						String msg = throwable.getMessage();
						for(ChatListener listener : listeners) {
							listener.onError(this, messageList, null, msg);
						}
					}else {
						for(ChatListener listener : listeners) {
							listener.onException(this, messageList, throwable);
						}
					}
				});
				// Blocks this worker thread until the stream ends, calling the consumer once per
				// chunk in arrival order.
				result.blockingForEach(chatCompletionChunk -> {
					if(chatCompletionChunk == null || chatCompletionChunk.getChoices() == null) {
						return;
					}
					StringBuilder sb = new StringBuilder();
					// A chunk whose choices all have null content is still reported, with empty
					// text.
					for(ChatCompletionChoice choice : chatCompletionChunk.getChoices()) {
						String content = choice.getMessage().getContent();
						if(content != null) {
							sb.append(content);
						}
					}
					
					// Streamed chunks carry no usage figures here, so each message gets an empty
					// TokenUsage, and the final flag passed is false.
					TokenUsage tokenUsage = new TokenUsage();
					ChatMessage chatMessage = new ChatMessage("assistant", sb.toString());
					chatMessage.setUsage(tokenUsage);
					chatMessage.setSource(request);
					for(ChatListener listener : listeners) {
						listener.onStreamResult(this, messageList, chatMessage, false);
					}
				});
				result.doOnComplete(() -> {
					for(ChatListener listener : listeners) {
						listener.onStreamRequestFinished(this, messageList);
					}
				});
				// Reached only after the stream completes normally; this onStreamRequestFinished
				// call is the end signal listeners get.
				for(ChatListener listener : listeners) {
					listener.onStreamRequestFinished(this, messageList);
				}
			}catch (Exception e) {
				// Failures raised before the stream started, such as in createRequest or
				// streamChatCompletion, leave the flag clear and are reported as exceptions here.
				if(streamFailed.get()) {
					return;
				}
				for(ChatListener listener : listeners) {
					listener.onException(this, messageList, e);
				}
			}
		});
	}

	@Override
	public Thing getConfig() {
		return this.thing;
	}
	
	/**
	 * Factory used as an action: the configuration thing is taken from the context variable self.
	 */
	public static OpenAIChatService create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new OpenAIChatService(self, actionContext);
	}
}
