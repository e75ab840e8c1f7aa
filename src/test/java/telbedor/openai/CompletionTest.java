/*
 * JUnit tests of the completion service and of the chat service from toChatService, checking reply
 * text, usage, creation time and listener events in order; the replies are the prompt's words
 * reversed.
 */
package telbedor.openai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.completion.CompletionRequest;
import telbedor.lang.ai.completion.CompletionResponse;
import telbedor.lang.ai.completion.CompletionService;

public class CompletionTest extends StandInTest {
	@Test
	public void requestGivesTextUsageAndCreated() throws Exception {
		CompletionService completion = create("telbedor.openai.OpenAICompletionService", settings());
		completion.addCompletionListener(this);
		// Now is floored to whole seconds, so a created time with only second precision still
		// passes the lower bound.
		long before = System.currentTimeMillis() / 1000 * 1000;
		CompletionResponse response = completion.request(new CompletionRequest("hello big world"));
		assertEquals("world big hello", response.getResult());
		assertEquals(6, response.getUsage().getTotalTokens());
		assertTrue(response.getCreated().getTime() >= before && response.getCreated().getTime() <= System.currentTimeMillis());
		assertEquals("result world big hello", next());
	}

	@Test
	public void requestStreamAndAsync() throws Exception {
		CompletionService completion = create("telbedor.openai.OpenAICompletionService", settings());
		completion.addCompletionListener(this);
		completion.requestStream(new CompletionRequest("a b"));
		assertEquals("piece b", next());
		assertEquals("piece  a", next());
		assertEquals("finished", next());
		completion.requestStream(new CompletionRequest(""));
		assertEquals("error 'prompt' must not be empty", next());
		completion.requestAsync(new CompletionRequest(""));
		// An empty prompt ends in an error event on both the stream and async paths, not in an
		// exception.
		assertEquals("error 'prompt' must not be empty", next());
	}

	@Test
	public void chatOverCompletionPromptsWithAllMessages() throws Exception {
		CompletionService completion = create("telbedor.openai.OpenAICompletionService", settings());
		ChatService chat = completion.toChatService();
		chat.addChatListener(this);
		// The prompt is "system: be brief\nuser: hi there\n", so all its words, role prefixes
		// included, come back reversed.
		assertEquals("there hi user: brief be system:", chat.request(Arrays.asList(new ChatMessage("system", "be brief"), new ChatMessage("user", "hi there"))));
		assertEquals("result there hi user: brief be system:", next());
		assertEquals(6, ((ChatMessage) last).getUsage().getPromptTokens());
		chat.requestAsync(messages("c d"));
		// One user message gives the prompt "user: c d\n", which reversed is "d c user:".
		assertEquals("result d c user:", next());
		chat.requestStream(messages("e"));
		assertEquals("piece e", next());
		// The second piece starts with a space, as in the plain completion stream.
		assertEquals("piece  user:", next());
		assertEquals("finished", next());
	}
}
