/*
 * JUnit tests of the request template things: a thing of kind telbedor.openai.requests.<kind>,
 * given attributes, builds through its create action the matching request of the
 * com.theokanning.openai client. They check that attributes are copied and that chat messages are
 * gathered from a list and from child things. They also check that default models are set, empty
 * values stay unset, logit bias values become ints and fine-tune betas are parsed from strings.
 */
package telbedor.openai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class RequestBuildersTest {
	/**
	 * Shared by every create call of one instance; JUnit makes a new instance for each test.
	 */
	final ActionContext actionContext = new ActionContext();

	/** The request made by the create action of a template thing with these attributes. */
	@SuppressWarnings("unchecked")
	<T> T create(String kind, Object... attributes) {
		// The cast is unchecked, so a wrong target type shows up only as a ClassCastException
		// where the result is assigned.
		return (T) template(kind, attributes).doAction("create", actionContext);
	}

	static Thing template(String kind, Object... attributes) {
		Thing thing = new Thing("telbedor.openai.requests." + kind);
		// attributes are name, value pairs: an odd count throws ArrayIndexOutOfBoundsException and
		// a non-String name throws ClassCastException.
		for(int i = 0; i < attributes.length; i += 2) {
			thing.put((String) attributes[i], attributes[i + 1]);
		}
		return thing;
	}

	@Test
	public void eachTemplateGivesItsRequest() {
		CompletionRequest completion = create("CompletionRequest", "prompt", "p", "maxTokens", 5, "temperature", 0.5, "echo", true);
		// One list comparison checks several getters at once; 5 must come back as an Integer and
		// 0.5 as a Double, since equals on boxed numbers of different types is false.
		assertEquals(Arrays.asList("p", 5, 0.5, true), Arrays.asList(completion.getPrompt(), completion.getMaxTokens(), completion.getTemperature(), completion.getEcho()));
		ChatCompletionRequest chat = create("ChatCompletionRequest", "model", "m", "n", 2, "user", "u");
		assertEquals(Arrays.asList("m", 2, "u"), Arrays.asList(chat.getModel(), chat.getN(), chat.getUser()));
		ChatMessage message = create("ChatMessage", "role", "system", "content", "c");
		assertEquals("system c", message.getRole() + " " + message.getContent());
		EditRequest edit = create("EditRequest", "model", "m", "input", "i", "instruction", "fix", "topP", 0.1);
		assertEquals(Arrays.asList("m", "i", "fix", 0.1), Arrays.asList(edit.getModel(), edit.getInput(), edit.getInstruction(), edit.getTopP()));
		EmbeddingRequest embedding = create("EmbeddingRequest", "model", "m", "input", Arrays.asList("a", "b"));
		assertEquals(Arrays.asList("a", "b"), embedding.getInput());
		FineTuneRequest fineTune = create("FineTuneRequest", "trainingFile", "t", "nEpochs", 3, "computeClassificationMetrics", true);
		assertEquals(Arrays.asList("t", 3, true), Arrays.asList(fineTune.getTrainingFile(), fineTune.getNEpochs(), fineTune.getComputeClassificationMetrics()));
		CreateImageVariationRequest variation = create("CreateImageVariationRequest", "n", 2, "size", "256x256", "responseFormat", "url");
		assertEquals(Arrays.asList(2, "256x256", "url"), Arrays.asList(variation.getN(), variation.getSize(), variation.getResponseFormat()));
		CreateImageRequest image = create("CreateImageRequest", "prompt", "fox", "size", "512x512");
		assertEquals("fox 512x512", image.getPrompt() + " " + image.getSize());
		CreateImageEditRequest imageEdit = create("CreateImageEditRequest", "prompt", "hat", "responseFormat", "b64_json");
		assertEquals("hat b64_json", imageEdit.getPrompt() + " " + imageEdit.getResponseFormat());
		ModerationRequest moderation = create("ModerationRequest", "input", "text", "model", "m");
		assertEquals("text m", moderation.getInput() + " " + moderation.getModel());
	}

	@Test
	public void chatMessagesComeFromTheListThenTheChildrenInOrder() {
		ChatMessage first = new ChatMessage("system", "first");
		// The messages attribute supplies the first message; ChatMessage children are appended
		// after it in child order.
		Thing chat = template("ChatCompletionRequest", "messages", new ArrayList<ChatMessage>(Collections.singletonList(first)));
		chat.addChild(template("ChatMessage", "role", "user", "content", "second"));
		// A child of another kind must be skipped, not turned into a message.
		chat.addChild(template("EditRequest", "input", "not a message"));
		chat.addChild(template("ChatMessage", "role", "assistant", "content", "third"));
		List<String> contents = new ArrayList<String>();
		for(ChatMessage message : ((ChatCompletionRequest) chat.doAction("create", actionContext)).getMessages()) {
			contents.add(message.getContent());
		}
		assertEquals(Arrays.asList("first", "second", "third"), contents);
	}

	@Test
	public void defaultModelsAndValuesThatStayUnset() {
		// With no model set, the chat request defaults to gpt-3.5-turbo.
		assertEquals("gpt-3.5-turbo", ((ChatCompletionRequest) create("ChatCompletionRequest")).getModel());
		// Empty strings, an empty list and an n of 0 all count as unset and stay null; even an
		// empty model gets no default.
		CompletionRequest completion = create("CompletionRequest", "model", "", "suffix", "", "stop", Collections.emptyList(), "n", 0);
		assertNull(completion.getModel());
		assertNull(completion.getSuffix());
		assertNull(completion.getStop());
		assertNull(completion.getN());
		// Only an absent model gets the default text-davinci-003.
		assertEquals("text-davinci-003", ((CompletionRequest) create("CompletionRequest")).getModel());
	}

	@Test
	public void logitBiasValuesBecomeInts() {
		Map<String, Object> bias = new HashMap<String, Object>();
		bias.put("1", 2L);
		bias.put("2", " -7 ");
		bias.put("3", 1.9);
		bias.put("4", "high");
		Map<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("1", 2);
		expected.put("2", -7);
		expected.put("3", 1);
		// The expected ints follow the rules of UtilData.getInt with a default of 0: 2L gives 2, "
		// -7 " is trimmed to -7, 1.9 is truncated to 1 and "high" falls back to 0.
		expected.put("4", 0);
		assertEquals(expected, ((CompletionRequest) create("CompletionRequest", "logitBias", bias)).getLogitBias());
		// Chat requests convert logit bias by the same rules.
		assertEquals(expected, ((ChatCompletionRequest) create("ChatCompletionRequest", "logitBias", bias)).getLogitBias());
	}

	@Test
	public void fineTuneBetasAreParsedFromStrings() {
		FineTuneRequest fineTune = create("FineTuneRequest", "trainingFile", "t", "classificationBetas", Arrays.asList("0.5", "1"));
		// Each beta string is parsed as a double, so "1" becomes 1.0.
		assertEquals(Arrays.asList(0.5, 1.0), fineTune.getClassificationBetas());
		try {
			create("FineTuneRequest", "trainingFile", "t", "classificationBetas", Arrays.asList("0.5", "x"));
			fail();
		}catch(NumberFormatException e) {
			// Unlike logit bias, a bad beta is not defaulted: the parse's NumberFormatException
			// reaches the caller with its message for "x".
			assertEquals("For input string: \"x\"", e.getMessage());
		}
	}
}
