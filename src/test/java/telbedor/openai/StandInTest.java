package telbedor.openai;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

import standin.OpenAiStandIn;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.completion.CompletionListener;
import telbedor.lang.ai.completion.CompletionRequest;
import telbedor.lang.ai.completion.CompletionResponse;
import telbedor.lang.ai.completion.CompletionService;
import telbedor.lang.ai.embedding.EmbeddingListener;
import telbedor.lang.ai.embedding.EmbeddingRequest;
import telbedor.lang.ai.embedding.EmbeddingResponse;
import telbedor.lang.ai.embedding.EmbeddingService;
import telbedor.lang.ai.image.CreateImageRequest;
import telbedor.lang.ai.image.CreateImageResponse;
import telbedor.lang.ai.image.EditImageRequest;
import telbedor.lang.ai.image.EditImageResponse;
import telbedor.lang.ai.image.ImageListener;
import telbedor.lang.ai.image.ImageService;

/**
 * Runs against the OpenAI API stand-in, started once per JVM with proxy user alice, and records
 * what services tell their listeners as text events.
 */
public abstract class StandInTest implements ChatListener, CompletionListener, EmbeddingListener, ImageListener {
	static final String TOKEN = "sk-test";

	/**
	 * Null until the first startStandIn in this JVM; every test class afterwards reuses the same
	 * instance and port.
	 */
	static OpenAiStandIn standIn;

	final ActionContext actionContext = new ActionContext();

	/**
	 * Unbounded, so add never blocks a callback. The test thread takes the lines in the order the
	 * callbacks added them.
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/**
	 * Volatile so the test thread sees a payload written by a callback running on another thread.
	 */
	volatile Object last;

	@BeforeClass
	public static synchronized void startStandIn() throws Exception {
		if(standIn == null) {
			System.setProperty("javax.net.ssl.trustStore", "target/standin.p12");
			System.setProperty("javax.net.ssl.trustStorePassword", OpenAiStandIn.STORE_PASSWORD);
			// Port 0 lets the proxy take any free port, which the settings later read through
			// getPort. The proxy user and password here must match the ones that settings puts.
			standIn = new OpenAiStandIn(0, TOKEN, "alice", "secret", new File("target/standin.p12"));
		}
	}

	/** Client settings that reach the stand-in through its proxy, as userName if not null. */
	static Thing settings(Thing settings, String token, String userName) {
		settings.put("token", token);
		settings.put("httpProxyHost", "127.0.0.1");
		// Stored as an Integer, because getPort returns an int that is autoboxed.
		settings.put("httpProxyPort", standIn.getPort());
		if(userName != null) {
			settings.put("userName", userName);
			settings.put("password", "secret");
		}
		return settings;
	}

	static Thing settings() {
		return settings(new Thing("telbedor.openai.OpenAiService"), TOKEN, "alice");
	}

	/** The service made by the create action of a config thing of the descriptor. */
	@SuppressWarnings("unchecked")
	<T> T create(String descriptor, Thing settings, Object... attributes) {
		Thing config = new Thing(descriptor);
		config.put("openAIService", settings);
		// The attributes are name/value pairs. For example, create(d, s, "model", "m") puts
		// model=m. An odd count throws ArrayIndexOutOfBoundsException on the last name.
		for(int i = 0; i < attributes.length; i += 2) {
			config.put((String) attributes[i], attributes[i + 1]);
		}
		// The cast is unchecked, so asking for the wrong T fails later at the caller with
		// ClassCastException.
		return (T) config.doAction("create", actionContext);
	}

	static List<ChatMessage> messages(String... contents) {
		ChatMessage[] messages = new ChatMessage[contents.length];
		for(int i = 0; i < contents.length; i++) {
			messages[i] = new ChatMessage("user", contents[i]);
		}
		// Arrays.asList gives a fixed-size list, so callers cannot add messages to it.
		return Arrays.asList(messages);
	}

	String next() throws InterruptedException {
		// poll returns null after 30 seconds without a line, and the assert then fails the test
		// with "no event" instead of letting it hang.
		String event = events.poll(30, TimeUnit.SECONDS);
		assertNotNull("no event", event);
		return event;
	}

	public void onResult(ChatService service, List<ChatMessage> messages, ChatMessage result) {
		last = result;
		events.add("result " + result.getContent());
	}

	public void onError(ChatService service, List<ChatMessage> messages, ChatMessage result, String error) {
		events.add("error " + error);
	}

	public void onException(ChatService service, List<ChatMessage> messages, Throwable exception) {
		events.add("exception " + exception);
	}

	public void onStreamResult(ChatService service, List<ChatMessage> messages, ChatMessage result, boolean finished) {
		events.add("piece " + result.getContent());
	}

	public void onStreamRequestFinished(ChatService service, List<ChatMessage> messages) {
		events.add("finished");
	}

	public void onResult(CompletionService service, CompletionRequest request, CompletionResponse response) {
		last = response;
		events.add("result " + response.getResult());
	}

	public void onError(CompletionService service, CompletionRequest request, CompletionResponse response, String error) {
		events.add("error " + error);
	}

	public void onException(CompletionService service, CompletionRequest request, Throwable exception) {
		events.add("exception " + exception);
	}

	public void onStreamResult(CompletionService service, CompletionRequest request, CompletionResponse response) {
		events.add("piece " + response.getResult());
	}

	public void onStreamFinished(CompletionService service, CompletionRequest request) {
		events.add("finished");
	}

	public void onResult(EmbeddingService service, EmbeddingRequest request, EmbeddingResponse response) {
		last = response;
		// The line records only the vector count. For example, two inputs give "result 2".
		events.add("result " + response.getData().size());
	}

	public void onException(EmbeddingService service, EmbeddingRequest request, Throwable exception) {
		events.add("exception " + exception);
	}

	public void onCreateImageResult(ImageService service, CreateImageRequest request, CreateImageResponse response) {
		last = response;
		// The line takes the prompt from the request, because the response does not carry it.
		events.add("created " + request.getPrompt());
	}

	public void onEditImageResult(ImageService service, EditImageRequest request, EditImageResponse response) {
		last = response;
		events.add("edited " + request.getPrompt());
	}

	public void onException(ImageService service, CreateImageRequest request, Throwable exception) {
		events.add("exception " + exception);
	}
}
