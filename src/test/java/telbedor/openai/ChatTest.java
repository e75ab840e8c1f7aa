/*
 * JUnit tests of the chat service built from settings things: one client kept until shutdown,
 * proxy credentials, and how sync, async and streamed requests reach this class as a chat
 * listener. Events are checked in order through next(), as texts such as "result …", "piece …",
 * "error …" and "finished". The expected replies are the words of the last message in reverse
 * order.
 */
package telbedor.openai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.util.TelbeDorUtils;

public class ChatTest extends StandInTest {
	@Test
	public void settingsKeepOneClientUntilShutdown() {
		Thing settings = settings();
		Object service = settings.doAction("getService", actionContext);
		assertSame(service, settings.doAction("getService", actionContext));
		settings.doAction("shutdown", actionContext);
		// After shutdown a different service object comes back, so the old one is not reused.
		assertNotSame(service, settings.doAction("getService", actionContext));
	}

	@Test
	public void proxyCredentialsAreSentAndWithoutThemTheProxyRefuses() {
		ChatService chat = create("telbedor.openai.OpenAIChatService", settings());
		assertEquals("b a", chat.request(messages("a b")));
		// Built with null as the last settings argument, this service must fail with a cause that
		// mentions proxy authentication.
		ChatService refused = create("telbedor.openai.OpenAIChatService", settings(new Thing("telbedor.openai.OpenAiService"), TOKEN, null));
		try {
			refused.request(messages("a b"));
			fail();
		}catch(RuntimeException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("authenticate with proxy"));
		}
	}

	@Test
	public void requestAnswersAndTellsTheUsage() throws Exception {
		ChatService chat = create("telbedor.openai.OpenAIChatService", settings());
		chat.addChatListener(this);
		assertEquals("world wide hello", chat.request(messages("one", "hello wide world")));
		assertEquals("result world wide hello", next());
		ChatMessage reply = (ChatMessage) last;
		assertEquals(4, reply.getUsage().getPromptTokens());
		assertEquals(3, reply.getUsage().getCompletionTokens());
		// The usage reaches the listener's reply: 4 prompt plus 3 completion tokens make the total
		// of 7.
		assertEquals(7, reply.getUsage().getTotalTokens());
	}

	@Test
	public void requestAsyncReachesOnResultOrOnError() throws Exception {
		ChatService chat = create("telbedor.openai.OpenAIChatService", settings());
		chat.addChatListener(this);
		chat.requestAsync(messages("x y"));
		assertEquals("result y x", next());
		chat.requestAsync(Collections.<ChatMessage>emptyList());
		// An empty message list does not throw from requestAsync; it arrives as an error event.
		assertEquals("error [] is too short - 'messages'", next());
		ChatService wrongToken = create("telbedor.openai.OpenAIChatService", settings(new Thing("telbedor.openai.OpenAiService"), "sk-wrong", "alice"));
		wrongToken.addChatListener(this);
		wrongToken.requestAsync(messages("x y"));
		// A wrong key is also reported as an error event.
		assertEquals("error Incorrect API key provided.", next());
	}

	@Test
	public void requestStreamGivesPiecesThenFinishesOnceOrAnError() throws Exception {
		ChatService chat = create("telbedor.openai.OpenAIChatService", settings());
		chat.addChatListener(this);
		chat.requestStream(messages("one two three"));
		assertEquals("piece three", next());
		// Pieces after the first keep a leading space, so joined together they read "three two
		// one".
		assertEquals("piece  two", next());
		assertEquals("piece  one", next());
		assertEquals("finished", next());
		chat.requestStream(Collections.<ChatMessage>emptyList());
		assertEquals("error [] is too short - 'messages'", next());
		// Waits up to one second to check that the failed stream sends nothing after its error,
		// such as a finished event.
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void withoutItsOwnSettingsAServiceUsesTheSharedLocalOnes() {
		settings(TelbeDorUtils.getThingIfNotExistsCreate("_local.telbedor.config.OpenAiService", "_local", "telbedor.openai.OpenAiService"), TOKEN, "alice");
		// This thing has no settings of its own, so the reply must come through the shared
		// settings made at the _local path above.
		ChatService chat = (ChatService) new Thing("telbedor.openai.OpenAIChatService").doAction("create", actionContext);
		assertEquals("local shared", chat.request(messages("shared local")));
	}
}
