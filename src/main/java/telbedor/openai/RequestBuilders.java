/*
 * Turns the configuration held by a Thing into OpenAI client request objects, one static factory
 * per request type. Each factory reads `self` from the ActionContext and calls getter actions on
 * it such as getModel or getN. It copies only the values that are present into the library's
 * builder, so anything left out keeps the builder's own default. Each factory except
 * createChatMessage then calls the Thing's `init` action with the builder, and only after that
 * calls build. A getter that returns an object of another type fails at its cast with a
 * ClassCastException.
 */
package telbedor.openai;

import com.theokanning.openai.completion.CompletionRequest;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.edit.EditRequest;
import com.theokanning.openai.embedding.EmbeddingRequest;
import com.theokanning.openai.finetune.FineTuneRequest;
import com.theokanning.openai.image.CreateImageEditRequest;
import com.theokanning.openai.image.CreateImageRequest;
import com.theokanning.openai.image.CreateImageVariationRequest;
import com.theokanning.openai.moderation.ModerationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.util.UtilData;

/**
 * The factories share no state, and each call starts a fresh builder, so one Thing can be turned
 * into a request many times.
 */
public class RequestBuilders {

	/**
	 * Builds a text completion request from the getters on `self`, then hands the builder to
	 * `init` for final changes.
	 */
	public static CompletionRequest createCompletionRequest(ActionContext actionContext){
		// Every factory expects the calling Thing under the name `self`; without it, the first
		// doAction call throws a NullPointerException.
		Thing self = (Thing) actionContext.getObject("self");
		CompletionRequest.CompletionRequestBuilder builder = CompletionRequest.builder();
		String model = (String) self.doAction("getModel", actionContext);
		// An empty model string is treated as missing, so the builder's own model value stays in
		// place.
		if(model != null && !model.isEmpty()){
			builder.model(model);
		}
		String suffix = (String) self.doAction("getSuffix", actionContext);
		if(suffix != null && !suffix.isEmpty()){
			builder.suffix(suffix);
		}
		Integer maxTokens = (Integer) self.doAction("getMaxTokens", actionContext);
		if(maxTokens != null){
			builder.maxTokens(maxTokens);
		}
		Double temperature = (Double) self.doAction("getTemperature", actionContext);
		if(temperature != null){
			builder.temperature(temperature);
		}
		Double topP = (Double) self.doAction("getTopP", actionContext);
		if(topP != null){
			builder.topP(topP);
		}
		Integer n = (Integer) self.doAction("getN", actionContext);
		// Only a positive n is copied, so 0 or -1 leaves n unset; the chat factory below copies
		// any non-null n.
		if(n != null && n > 0){
			builder.n(n);
		}
		Boolean stream = (Boolean) self.doAction("isStream", actionContext);
		if(stream != null){
			builder.stream(stream);
		}
		Integer logprobs = (Integer) self.doAction("getLogprobs", actionContext);
		if(logprobs != null){
			builder.logprobs(logprobs);
		}
		Boolean echo = (Boolean) self.doAction("isEcho", actionContext);
		if(echo != null){
			builder.echo(echo);
		}
		// An empty stop list is skipped, so no empty array is set on the request.
		List<String> stop = (List<String>) self.doAction("getStop", actionContext);
		if(stop != null && stop.size() > 0){
			builder.stop(stop);
		}
		Double presencePenalty = (Double) self.doAction("getPresencePenalty", actionContext);
		if(presencePenalty != null){
			builder.presencePenalty(presencePenalty);
		}
		Double frequencyPenalty = (Double) self.doAction("getFrequencyPenalty", actionContext);
		if(frequencyPenalty != null){
			builder.frequencyPenalty(frequencyPenalty);
		}
		Integer bestOf = (Integer) self.doAction("getBestOf", actionContext);
		if(bestOf != null){
			builder.bestOf(bestOf);
		}
		String prompt = (String) self.doAction("getPrompt", actionContext);
		if(prompt != null){
			builder.prompt(prompt);
		}
		String user = (String) self.doAction("getUser", actionContext);
		if(user != null){
			builder.user(user);
		}
		// Logit bias values may come back as any object and are turned into Integers one key at a
		// time.
		Map<String, Object> logitBias = (Map<String, Object>) self.doAction("getLogitBias", actionContext);
		if(logitBias != null && logitBias.isEmpty() == false){
			Map<String, Integer> bias = new HashMap<String, Integer>();
			for(String key : logitBias.keySet()){
				// UtilData.getInt is called with 0 as its second argument; keys stay unchanged, so
				// a map with two keys gives a bias map with two keys.
				bias.put(key, UtilData.getInt(logitBias.get(key), 0));
			}
			builder.logitBias(bias);
		}
		
		// `init` runs after all getters have been copied, so anything it sets on the passed
		// `builder` overrides them; it must come before build, because later changes would not
		// reach the returned request.
		self.doAction("init", actionContext, "builder", builder);
		
		return builder.build();
	}
	
	/**
	 * Builds a chat completion request; its messages come from getMessages plus one message per
	 * ChatMessage child.
	 */
	public static ChatCompletionRequest createChatCompletionRequest(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		ChatCompletionRequest.ChatCompletionRequestBuilder builder = ChatCompletionRequest.builder();
		String model = (String) self.doAction("getModel", actionContext);
		// If getMessages returns a list, the child messages are appended to that same list object
		// instead of a copy. For example, two returned messages and one child give three messages.
		List<ChatMessage> messages = (List<ChatMessage>) self.doAction("getMessages", actionContext);
		for(Thing message : self.getChilds("ChatMessage")){
			ChatMessage msg = (ChatMessage) message.doAction("create", actionContext);
			// A child whose `create` action returns null is skipped rather than added as a null
			// entry.
			if(msg != null){
				// The list is created lazily, so with no getMessages list and no child producing a
				// message, `messages` stays null and is never set.
				if(messages == null){
					messages = new ArrayList<ChatMessage>();
				}
				messages.add(msg);
			}
		}
		
		// All getters are read before anything is copied, so each getter runs once, in this order,
		// whatever values the others return.
		Double temperature = (Double) self.doAction("getTemperature", actionContext);
		Double topP = (Double) self.doAction("getTopP", actionContext);
		Integer n = (Integer) self.doAction("getN", actionContext);
		Boolean stream = (Boolean) self.doAction("isStream", actionContext);
		List<String> stop = (List<String>) self.doAction("getStop", actionContext);
		Integer maxTokens = (Integer) self.doAction("getMaxTokens", actionContext);
		Double presencePenalty = (Double) self.doAction("getPresencePenalty", actionContext);
		Double frequencyPenalty = (Double) self.doAction("getFrequencyPenalty", actionContext);
		Map<String, Object> logitBias = (Map<String, Object>) self.doAction("getLogitBias", actionContext);
		String user = (String) self.doAction("getUser", actionContext);
		
		if(model != null && !model.isEmpty()){
			builder.model(model);
		}
		if(messages != null){
			builder.messages(messages);
		}
		if(temperature != null){
			builder.temperature(temperature);
		}
		if(topP != null){
			builder.topP(topP);
		}
		// Unlike the completion factory, any non-null n is copied, including 0 or negative values.
		if(n != null){
			builder.n(n);
		}
		if(stream != null){
			builder.stream(stream);
		}
		if(stop != null && stop.size() > 0){
			builder.stop(stop);
		}
		if(maxTokens != null){
			builder.maxTokens(maxTokens);
		}
		if(presencePenalty != null){
			builder.presencePenalty(presencePenalty);
		}
		if(frequencyPenalty != null){
			builder.frequencyPenalty(frequencyPenalty);
		}
		if(logitBias != null && logitBias.isEmpty() == false){
			Map<String, Integer> bias = new HashMap<String, Integer>();
			for(String key : logitBias.keySet()){
				bias.put(key, UtilData.getInt(logitBias.get(key), 0));
			}
			builder.logitBias(bias);
		}
		// An empty user string is skipped here, while the completion factory copies it as it is.
		if(user != null && user.isEmpty() == false){
			builder.user(user);
		}
		
		// As in the other factories, `init` sees the builder only after every value and message
		// has been set.
		self.doAction("init", actionContext, "builder", builder);
		return builder.build();
	}
	
	/**
	 * Makes one chat message from the role and content getters; the chat factory calls this
	 * through each child's `create` action. It has no `init` step and no builder, and a null role
	 * or content leaves that field unset.
	 */
	public static ChatMessage createChatMessage(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		ChatMessage message = new ChatMessage();
		String role = (String) self.doAction("getRole", actionContext);
		String content = (String) self.doAction("getContent", actionContext);
		
		if(role != null){
			message.setRole(role);
		}
		if(content != null){
			message.setContent(content);
		}
		
		return message;
	}
	
	/**
	 * Builds an edit request. Only null values are skipped, so an empty model, input or
	 * instruction is copied as it is.
	 */
	public static EditRequest createEditRequest(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		EditRequest.EditRequestBuilder builder = EditRequest.builder();
		String model = (String) self.doAction("getModel", actionContext);
		String input = (String) self.doAction("getInput", actionContext);
		String instruction = (String) self.doAction("getInstruction", actionContext);
		Integer n = (Integer) self.doAction("getN", actionContext);
		Double temperature = (Double) self.doAction("getTemperature", actionContext);
		Double topP = (Double) self.doAction("getTopP", actionContext);
		
		if(model != null){
			builder.model(model);
		}
		if(input != null){
			builder.input(input);
		}
		if(instruction != null){
			builder.instruction(instruction);
		}
		if(n != null){
			builder.n(n);
		}
		if(temperature != null){
			builder.temperature(temperature);
		}
		if(topP != null){
			builder.topP(topP);			
		}
		self.doAction("init", actionContext, "builder", builder);
		return builder.build();
	}
	
	/**
	 * Builds an embedding request. The input must come back from getInput as a List of Strings,
	 * not as a single String.
	 */
	public static EmbeddingRequest createEmbeddingRequest(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		EmbeddingRequest.EmbeddingRequestBuilder builder = EmbeddingRequest.builder();
		String model = (String) self.doAction("getModel", actionContext);
		String user = (String) self.doAction("getUser", actionContext);
		List<String> input = (List<String>) self.doAction("getInput", actionContext);
		
		if(model != null){
			builder.model(model);
		}
		if(user != null){
			builder.user(user);
		}
		// An empty input list is still copied, unlike the stop lists in the completion factories.
		if(input != null){
			builder.input(input);
		}
		
		self.doAction("init", actionContext, "builder", builder);
		return builder.build();
	}
	
	/**
	 * Builds a fine-tune request. Every value but the betas is copied as soon as it is non-null.
	 */
	public static FineTuneRequest createFineTuneRequest(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		FineTuneRequest.FineTuneRequestBuilder builder = FineTuneRequest.builder();
		String trainingFile = (String) self.doAction("getTrainingFile", actionContext);
		String validationFile = (String) self.doAction("getValidationFile", actionContext);
		String model = (String) self.doAction("getModel", actionContext);
		Integer nEpochs = (Integer) self.doAction("getNEpochs", actionContext);
		Integer batchSize = (Integer) self.doAction("getBatchSize", actionContext);
		Double learningRateMultiplier = (Double) self.doAction("getLearningRateMultiplier", actionContext);
		Double promptLossWeight = (Double) self.doAction("getPromptLossWeight", actionContext);
		Boolean computeClassificationMetrics = (Boolean) self.doAction("isComputeClassificationMetrics", actionContext);
		Integer classificationNClasses = (Integer) self.doAction("getClassificationNClasses", actionContext);
		String classificationPositiveClass = (String) self.doAction("getClassificationPositiveClass", actionContext);
		List<String> classificationBetas = (List<String>) self.doAction("getClassificationBetas", actionContext);
		String suffix = (String) self.doAction("getSuffix", actionContext);
		
		if(trainingFile != null){
			builder.trainingFile(trainingFile);
		}
		if(validationFile != null){
			builder.validationFile(validationFile);
		}
		if(model != null){
			builder.model(model);
		}
		if(nEpochs != null){
			builder.nEpochs(nEpochs);
		}
		if(batchSize != null){
			builder.batchSize(batchSize);
		}
		if(learningRateMultiplier != null){
			builder.learningRateMultiplier(learningRateMultiplier);
		}
		if(promptLossWeight != null){
			builder.promptLossWeight(promptLossWeight);
		}
		if(computeClassificationMetrics != null){
			builder.computeClassificationMetrics(computeClassificationMetrics);
		}
		if(classificationNClasses != null){
			builder.classificationNClasses(classificationNClasses);
		}
		if(classificationPositiveClass != null){
			builder.classificationPositiveClass(classificationPositiveClass);
		}
		// Betas arrive as strings and are parsed one by one. For example, ["0.5", "1"] becomes
		// [0.5, 1.0]. A string that is not a number throws NumberFormatException, so no request is
		// built and `init` is never called.
		if(classificationBetas!= null && classificationBetas.size() > 0){
			List<Double> betas = new ArrayList<Double>();
			for(String classificationBeta : classificationBetas){
				betas.add(Double.parseDouble(classificationBeta));
			}
			builder.classificationBetas(betas);
		}
		if(suffix != null){
			builder.suffix(suffix);
		}
		
		self.doAction("init", actionContext, "builder", builder);
		
		return builder.build();
	}
	
	/**
	 * Builds an image variation request from n, size, response format and user; this request type
	 * has no prompt getter.
	 */
	public static CreateImageVariationRequest createCreateImageVariationRequest(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		CreateImageVariationRequest.CreateImageVariationRequestBuilder builder = CreateImageVariationRequest.builder();
		Integer n = (Integer) self.doAction("getN", actionContext);
		String size = (String) self.doAction("getSize", actionContext);
		String responseFormat = (String) self.doAction("getResponseFormat", actionContext);
		String user = (String) self.doAction("getUser", actionContext);
		
		if(n != null){
			builder.n(n);
		}
		if(size != null){
			builder.size(size);
		}
		if(responseFormat != null){
			builder.responseFormat(responseFormat);
		}
		if(user != null){
			builder.user(user);
		}
		self.doAction("init", actionContext, "builder", builder);
		
		return builder.build();
	}
	
	/**
	 * Builds an image generation request from a prompt and the same n, size, response format and
	 * user getters as the variation factory.
	 */
	public static CreateImageRequest createCreateImageRequest(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		CreateImageRequest.CreateImageRequestBuilder builder = CreateImageRequest.builder();
		String prompt = (String) self.doAction("getPrompt", actionContext);
		Integer n = (Integer) self.doAction("getN", actionContext);
		String size = (String) self.doAction("getSize", actionContext);
		String responseFormat = (String) self.doAction("getResponseFormat", actionContext);
		String user = (String) self.doAction("getUser", actionContext);
		
		if(prompt != null){
			builder.prompt(prompt);
		}
		if(n != null){
			builder.n(n);
		}
		if(size != null){
			builder.size(size);
		}
		if(responseFormat != null){
			builder.responseFormat(responseFormat);
		}
		if(user != null){
			builder.user(user);
		}
		
		self.doAction("init", actionContext, "builder", builder);
		return builder.build();
	}
	
	/**
	 * Reads the same five getters as the image generation factory and copies them only when
	 * non-null.
	 */
	public static CreateImageEditRequest createCreateImageEditRequest(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		CreateImageEditRequest.CreateImageEditRequestBuilder builder = CreateImageEditRequest.builder();
		String prompt = (String) self.doAction("getPrompt", actionContext);
		Integer n = (Integer) self.doAction("getN", actionContext);
		String size = (String) self.doAction("getSize", actionContext);
		String responseFormat = (String) self.doAction("getResponseFormat", actionContext);
		String user = (String) self.doAction("getUser", actionContext);
		
		if(prompt != null){
			builder.prompt(prompt);
		}
		if(n != null){
			builder.n(n);
		}
		if(size != null){
			builder.size(size);
		}
		if(responseFormat != null){
			builder.responseFormat(responseFormat);
		}
		if(user != null){
			builder.user(user);
		}
		
		self.doAction("init", actionContext, "builder", builder);
		return builder.build();
	}
	
	/**
	 * Builds a moderation request from a single input string and an optional model, then runs
	 * `init` like the other factories.
	 */
	public static ModerationRequest createModerationRequest(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		ModerationRequest.ModerationRequestBuilder builder = ModerationRequest.builder();
		String input = (String) self.doAction("getInput", actionContext);
		String model = (String) self.doAction("getModel", actionContext);
		
		if(input != null){
			builder.input(input);
		}
		if(model != null){
			builder.model(model);
		}
		
		self.doAction("init", actionContext, "builder", builder);
		return builder.build();
	}
}
