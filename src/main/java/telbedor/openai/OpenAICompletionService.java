/*
 * Sends single text prompts to the OpenAI completion endpoint and wraps the answers as telbedor
 * CompletionResponse objects. As in the chat service, the constructor resolves the client and a
 * request template from the configuration thing, and every request path builds its request with
 * createRequest. The synchronous request returns the response and tells listeners. requestAsync
 * and requestStream run on the TaskManager executor and report only through listeners.
 * toChatService exposes the same service through the chat interface.
 */
package telbedor.openai;

import com.theokanning.openai.OpenAiHttpException;
import com.theokanning.openai.completion.CompletionChoice;
import com.theokanning.openai.completion.CompletionChunk;
import com.theokanning.openai.completion.CompletionRequest;
import com.theokanning.openai.completion.CompletionResult;
import com.theokanning.openai.service.OpenAiService;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.TokenUsage;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.completion.CompletionChatService;
import telbedor.lang.ai.completion.CompletionListener;
import telbedor.lang.ai.completion.CompletionResponse;
import telbedor.lang.ai.completion.CompletionService;
import telbedor.lang.task.TaskManager;
import telbedor.lang.util.TelbeDorUtils;

public class OpenAICompletionService implements CompletionService {
	/**
	 * Null when no service thing resolves; requests then throw when they call it.
	 */
	OpenAiService openAiService;
	
	Thing thing;
	
	ActionContext actionContext;
	
	/**
	 * Template whose create action supplies a new CompletionRequest per call. The prompt and
	 * stream flag are written over its values.
	 */
	Thing requestThing;
	
	/**
	 * Copy-on-write, so worker threads can iterate it while listeners are added or removed.
	 */
	List<CompletionListener> listeners = new CopyOnWriteArrayList<CompletionListener>();
	
	public OpenAICompletionService(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
		
		// The thing's own service setting wins. Otherwise the local config thing at the fixed path
		// is created or reused.
		Thing serviceThing = (Thing) thing.doAction("getOpenAIService", actionContext);
		if(serviceThing == null){
			serviceThing = TelbeDorUtils.getThingIfNotExistsCreate("_local.telbedor.config.OpenAiService", "_local", "telbedor.openai.OpenAiService");
		}
		if(serviceThing != null){
			openAiService = (OpenAiService) serviceThing.doAction("getService", actionContext);
		}
		
		requestThing = (Thing) thing.doAction("getCompletionRequest", actionContext);
		if(requestThing == null){
			requestThing = new Thing("telbedor.openai.requests.CompletionRequest");
		}
	}
	
	@Override
	public void addCompletionListener(CompletionListener listener) {
		// Ignores null and already registered listeners.
		if(listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}
	
	@Override
	public void removeCompletionListener(CompletionListener listener) {
		listeners.remove(listener);
	}
	
	private CompletionRequest createRequest(telbedor.lang.ai.completion.CompletionRequest request, boolean stream){
		CompletionRequest req = (CompletionRequest) requestThing.doAction("create", actionContext);
		// Only the prompt is taken from the telbedor request; all other settings come from the
		// template.
		req.setPrompt(request.getPrompt());
		req.setStream(stream);
		return req;
	}

	@Override
	public CompletionResponse request(telbedor.lang.ai.completion.CompletionRequest request) {
		CompletionRequest req = createRequest(request, false);
		// Blocks until the API answers; exceptions propagate to the caller.
		CompletionResult result = openAiService.createCompletion(req);
		StringBuilder sb = new StringBuilder();
		// Texts of all choices are concatenated in order and null ones are skipped, so choices
		// "a", null, "b" give "ab".
		for(CompletionChoice choice : result.getChoices()) {
			String text = choice.getText();
			if(text != null) {
				sb.append(text);
			}
		}
		
		TokenUsage tokenUsage = new TokenUsage();
		// Counts arrive as long and are narrowed to int.
		tokenUsage.setTotalTokens((int) result.getUsage().getTotalTokens());
		tokenUsage.setPromptTokens((int) result.getUsage().getPromptTokens());
		tokenUsage.setCompletionTokens((int) result.getUsage().getCompletionTokens());
		
		CompletionResponse response = new CompletionResponse();
		// The raw library result is kept as the source alongside the copied fields.
		response.setSource(result);
		response.setSafe(true);
		response.setResult(sb.toString());
		// created is given in seconds since the epoch
		response.setCreated(new Date(result.getCreated() * 1000L));
		response.setUsage(tokenUsage);
		
		// Listeners are told before the response is returned.
		for(CompletionListener listener : listeners) {
			listener.onResult(this, request, response);
		}
		return response;
	}
	
	@Override
	public void requestAsync(telbedor.lang.ai.completion.CompletionRequest request) {
		// The task catches everything, so failures surface only as listener callbacks.
		TaskManager.getExecutorService().submit(() -> {
			try {
				request(request);
			}catch (Exception e) {
				// API HTTP errors reach onError as a message. Other exceptions, including those
				// thrown by onResult listeners, reach onException.
				if(e instanceof OpenAiHttpException) {
					String msg = e.getMessage();
					for(CompletionListener listener : listeners) {
						listener.onError(this, request, null, msg);
					}
				}else {
					for(CompletionListener listener : listeners) {
						listener.onException(this, request, e);
					}
				}
			}
		});
	}

	@Override
	public void requestStream(telbedor.lang.ai.completion.CompletionRequest request) {
		TaskManager.getExecutorService().submit(() -> {
			// Set when the stream fails; doOnError has then told the listeners already.
			AtomicBoolean streamFailed = new AtomicBoolean();
			try {
				CompletionRequest req = createRequest(request, true);
				Flowable<CompletionChunk> result = openAiService.streamCompletion(req);
				
				// doOnError fires before blockingForEach rethrows the error, so the flag tells the
				// catch block that the listeners were already told.
				Flowable<CompletionChunk> stream = result.doOnError(throwable -> {
					streamFailed.set(true);
					if(throwable instanceof OpenAiHttpException) {
						String msg = throwable.getMessage();
						for(CompletionListener listener : listeners) {
							listener.onError(this, request, null, msg);
						}
					}else {
						for(CompletionListener listener : listeners) {
							listener.onException(this, request, throwable);
						}
					}
				});
				// Blocks the worker thread and handles each chunk as it arrives. Because the
				// Consumer is anonymous, the service has to be named as
				// OpenAICompletionService.this inside it.
				stream.blockingForEach(new Consumer<CompletionChunk>() {

					@Override
					public void accept(CompletionChunk completionChunk) throws Exception {
						StringBuilder sb = new StringBuilder();
						if(completionChunk == null || completionChunk.getChoices() == null) {
							return;
						}
						for(CompletionChoice choice : completionChunk.getChoices()) {
							String text = choice.getText();
							if(text != null) {
								sb.append(text);
							}
						}
						
						// Streamed chunks carry no usage here, so each response gets an empty
						// TokenUsage.
						TokenUsage tokenUsage = new TokenUsage();
						
						CompletionResponse response = new CompletionResponse();
						response.setSource(result);
						response.setSafe(true);
						response.setResult(sb.toString());
						response.setUsage(tokenUsage);
						
						for(CompletionListener listener : listeners) {
							listener.onStreamResult(OpenAICompletionService.this, request, response);
						}
					}
				});
				// Runs only when the stream completed without error.
				for(CompletionListener listener : listeners) {
					listener.onStreamFinished(this, request);
				}
			}catch (Exception e) {
				// A clear flag means the failure came before the stream ran, for example from
				// createRequest or streamCompletion, so listeners have not heard of it yet.
				if(streamFailed.get()) {
					return;
				}
				for(CompletionListener listener : listeners) {
					listener.onException(this, request, e);
				}
			}
		});
	}

	@Override
	public Thing getConfig() {
		return this.thing;
	}

	@Override
	public ChatService toChatService() {
		// Adapts this completion service to the ChatService interface through
		// CompletionChatService.
		return new CompletionChatService(this);
	}
	
	/**
	 * Action entry point; the configuration thing comes from the context variable self.
	 */
	public static OpenAICompletionService create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new OpenAICompletionService(self, actionContext);
	}
}
