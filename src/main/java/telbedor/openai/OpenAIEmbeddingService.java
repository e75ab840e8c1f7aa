/*
 * Turns telbedor embedding requests into OpenAI embedding calls and copies each returned vector
 * into an EmbeddingResponse. The constructor reads the model once and resolves the client. request
 * makes the call, tells listeners and returns the response, and requestAsync runs the same method
 * on the TaskManager executor. Failures do not propagate: listeners get onException and request
 * returns null.
 */
package telbedor.openai;

import com.theokanning.openai.Usage;
import com.theokanning.openai.embedding.Embedding;
import com.theokanning.openai.embedding.EmbeddingResult;
import com.theokanning.openai.service.OpenAiService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.TokenUsage;
import telbedor.lang.ai.embedding.EmbeddingData;
import telbedor.lang.ai.embedding.EmbeddingListener;
import telbedor.lang.ai.embedding.EmbeddingRequest;
import telbedor.lang.ai.embedding.EmbeddingResponse;
import telbedor.lang.ai.embedding.EmbeddingService;
import telbedor.lang.task.TaskManager;
import telbedor.lang.util.TelbeDorUtils;

public class OpenAIEmbeddingService implements EmbeddingService {
	Thing thing;
	
	ActionContext actionContext;
	
	OpenAiService openAiService;
	
	/**
	 * Read once at construction, so later changes to the thing's model are not seen by this
	 * instance.
	 */
	String model;
	
	List<EmbeddingListener> listeners = new CopyOnWriteArrayList<EmbeddingListener>();
	
	public OpenAIEmbeddingService(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
		
		this.model = (String) thing.doAction("getModel", actionContext);
		
		// The thing's own service setting comes first, otherwise the local config thing at the
		// fixed path.
		Thing serviceThing = (Thing) thing.doAction("getOpenAIService", actionContext);
		if(serviceThing == null){
			serviceThing = TelbeDorUtils.getThingIfNotExistsCreate("_local.telbedor.config.OpenAiService", "_local", "telbedor.openai.OpenAiService");
		}
		if(serviceThing != null){
			openAiService = (OpenAiService) serviceThing.doAction("getService", actionContext);
		}
	}

	@Override
	public EmbeddingResponse request(EmbeddingRequest request) {
		try {
			com.theokanning.openai.embedding.EmbeddingRequest.EmbeddingRequestBuilder builder = com.theokanning.openai.embedding.EmbeddingRequest.builder();
			// Inputs, user id and the configured model are the only fields set on the library
			// request.
			builder.input(request.getInputs());
			builder.user(request.getUserId());
			builder.model(this.model);
			
			EmbeddingResult result = openAiService.createEmbeddings(builder.build());
			
			EmbeddingResponse response = new EmbeddingResponse();
			response.setSource(result);
			// One EmbeddingData per returned vector, keeping the index that ties it to the input
			// at the same position.
			for(Embedding embedding : result.getData()) {
				EmbeddingData data = new EmbeddingData();
				data.setEmbedding(embedding.getEmbedding());
				data.setObject(embedding.getObject());
				data.setIndex(embedding.getIndex());
				
				response.addData(data);
			}
			TokenUsage usage = new TokenUsage();
			Usage apiUsage = result.getUsage();
			// Usage can be absent, and TokenUsage then keeps its defaults. Counts are narrowed
			// from long to int.
			if(apiUsage != null) {
				usage.setTotalTokens((int) apiUsage.getTotalTokens());
				usage.setCompletionTokens((int) apiUsage.getCompletionTokens());
				usage.setPromptTokens((int) apiUsage.getPromptTokens());
			}
			response.setUsage(usage);
			
			for(EmbeddingListener listener : listeners) {
				listener.onResult(this, request, response);
			}
			return response;
		}catch (Exception e) {
			for(EmbeddingListener listener : listeners) {
				listener.onException(this, request, e);
			}
			return null;
		}
	}

	@Override
	public void requestAsync(EmbeddingRequest request) {
		// request already catches everything, so the result reaches callers only through
		// listeners.
		TaskManager.getExecutorService().submit(() -> {
			request(request);
		});
	}

	@Override
	public void addEmbeddingListener(EmbeddingListener listener) {
		// Duplicate listeners are ignored.
		if(!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void removeEmbeddingListener(EmbeddingListener listener) {
		listeners.remove(listener);
	}
	
	public static OpenAIEmbeddingService create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new OpenAIEmbeddingService(self, actionContext);
	}
}
