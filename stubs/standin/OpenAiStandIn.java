/*
 * Stand-in for the OpenAI API, for runs and tests on this machine; nothing here reaches the real
 * service. It listens on 127.0.0.1 as an HTTP proxy that answers CONNECT by tunnelling to its own
 * HTTPS server, whose certificate for api.openai.com it makes with the JDK's keytool. Every answer
 * is computed from the request: a reply is the words of the text in reverse order, an embedding
 * counts the letters a-z, an image is a PNG of the requested size.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Differs from the OpenAI API in what tests can see. Usage counts whitespace-separated words
 * rather than the model's tokens. Every embedding has 26 dimensions. Unlike the real service,
 * every request is accepted whatever the model name, as long as a model is given.
 */
public class OpenAiStandIn {
	public static final String STORE_PASSWORD = "changeit";

	private static final String HOST = "api.openai.com";

	private final ObjectMapper mapper = new ObjectMapper();

	private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "openai-stand-in");
		thread.setDaemon(true);
		return thread;
	});

	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

	private final String token;

	private final String proxyAuthorization;

	private final HttpsServer https;

	private final ServerSocket proxy;

	/**
	 * Starts on 127.0.0.1:port (0 for any free port); with a proxy user, CONNECT needs his Basic
	 * credentials. The key store file is made when it does not exist.
	 */
	public OpenAiStandIn(int port, String token, String proxyUser, String proxyPassword, File keyStoreFile) throws Exception {
		this.token = token;
		this.proxyAuthorization = proxyUser == null ? null : "Basic " + Base64.getEncoder().encodeToString((proxyUser + ":" + proxyPassword).getBytes(StandardCharsets.ISO_8859_1));
		if(!keyStoreFile.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", HOST,
				"-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "3650", "-storetype", "PKCS12",
				"-keystore", keyStoreFile.getPath(), "-storepass", STORE_PASSWORD).inheritIO().start().waitFor() != 0) {
			throw new IOException("keytool could not make " + keyStoreFile);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.setExecutor(threads);
		https.start();
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		threads.execute(() -> {
			while(!proxy.isClosed()) {
				try {
					Socket client = proxy.accept();
					threads.execute(() -> tunnel(client));
				}catch(IOException e) {
					// closed
				}
			}
		});
	}

	public int getPort() {
		return proxy.getLocalPort();
	}

	/** PORT TOKEN KEYSTORE [PROXY_USER PROXY_PASSWORD] */
	public static void main(String[] args) throws Exception {
		OpenAiStandIn standIn = new OpenAiStandIn(Integer.parseInt(args[0]), args[1], args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null, new File(args[2]));
		System.out.println("OpenAI API stand-in: proxy on 127.0.0.1:" + standIn.getPort());
		Thread.currentThread().join();
	}

	private void tunnel(Socket client) {
		try(Socket socket = client) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String requestLine = readLine(in);
			String authorization = null;
			for(String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				if(line.toLowerCase().startsWith("proxy-authorization:")) {
					authorization = line.substring(20).trim();
				}
			}
			if(!requestLine.startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}else if(proxyAuthorization != null && !proxyAuthorization.equals(authorization)) {
				out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"openai-stand-in\"\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}else {
				try(Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					threads.execute(() -> pump(server, socket));
					pump(socket, server);
				}
			}
		}catch(IOException e) {
			// the client went away
		}
	}

	private static void pump(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		}catch(IOException e) {
			// one side closed
		}finally {
			try {
				from.close();
				to.close();
			}catch(IOException e) {
				// already closed
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for(int c = in.read(); c != '\n'; c = in.read()) {
			if(c < 0) {
				throw new IOException("connection closed");
			}
			if(c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/** An answer in the API's error shape. */
	private static class ApiError extends Exception {
		final int status;

		final String type;

		ApiError(int status, String message, String type) {
			super(message);
			this.status = status;
			this.type = type;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if(path.startsWith("/images/")) {
				byte[] image = images.get(path);
				if(image == null) {
					throw new ApiError(404, "No image at " + path, "invalid_request_error");
				}
				send(exchange, 200, "image/png", image);
				return;
			}
			if(!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				throw new ApiError(401, "Incorrect API key provided.", "invalid_request_error");
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			if(path.equals("/v1/images/edits")) {
				editImage(exchange, multipart(exchange, body));
				return;
			}
			JsonNode request = mapper.readTree(body);
			if(path.equals("/v1/images/generations")) {
				String prompt = required(request.path("prompt").asText(""), "prompt");
				int[] size = size(request.path("size").asText("1024x1024"));
				BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
				paint(image, null, prompt);
				sendImage(exchange, image, request.path("n").asInt(1), request.path("response_format").asText("url"));
				return;
			}
			if(!request.hasNonNull("model")) {
				throw new ApiError(400, "You must provide a model parameter", "invalid_request_error");
			}
			if(path.equals("/v1/chat/completions")) {
				JsonNode messages = request.path("messages");
				if(messages.size() == 0) {
					throw new ApiError(400, "[] is too short - 'messages'", "invalid_request_error");
				}
				int promptTokens = 0;
				for(JsonNode message : messages) {
					// The API counts tokenizer tokens plus overhead for each message, whereas this
					// sum counts words across all messages. For example, "hello there" and "hi"
					// give 3, yet the reply reverses only the last message.
					promptTokens += words(message.path("content").asText("")).size();
				}
				complete(exchange, request, messages.get(messages.size() - 1).path("content").asText(""), promptTokens, true);
			}else if(path.equals("/v1/completions")) {
				String prompt = required(request.path("prompt").asText(""), "prompt");
				complete(exchange, request, prompt, words(prompt).size(), false);
			}else if(path.equals("/v1/embeddings")) {
				embed(exchange, request);
			}else {
				throw new ApiError(404, "Invalid URL (" + exchange.getRequestMethod() + " " + path + ")", "invalid_request_error");
			}
		}catch(ApiError e) {
			ObjectNode error = mapper.createObjectNode();
			error.putObject("error").put("message", e.getMessage()).put("type", e.type);
			send(exchange, e.status, "application/json", mapper.writeValueAsBytes(error));
		}
	}

	private static String required(String value, String name) throws ApiError {
		if(value.trim().isEmpty()) {
			throw new ApiError(400, "'" + name + "' must not be empty", "invalid_request_error");
		}
		return value;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for(String word : text.trim().split("\\s+")) {
			if(!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	private ObjectNode result(String object, JsonNode request) {
		ObjectNode result = mapper.createObjectNode();
		result.put("id", object + "-" + UUID.randomUUID()).put("object", object).put("created", System.currentTimeMillis() / 1000);
		return result.put("model", request.path("model").asText());
	}

	private void addChoices(ObjectNode result, int n, String text, String messageField) {
		ArrayNode choices = result.putArray("choices");
		for(int i = 0; i < n; i++) {
			ObjectNode choice = choices.addObject().put("index", i);
			if(messageField == null) {
				choice.put("text", text);
			}else {
				choice.putObject(messageField).put("role", "assistant").put("content", text);
			}
		}
	}

	/** The reply is the prompt's words in reverse order, whole or as one server-sent event a word. */
	private void complete(HttpExchange exchange, JsonNode request, String prompt, int promptTokens, boolean chat) throws IOException {
		List<String> words = words(prompt);
		Collections.reverse(words);
		int n = request.path("n").asInt(1);
		String object = chat ? "chat.completion" : "text_completion";
		if(request.path("stream").asBoolean()) {
			exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
			exchange.sendResponseHeaders(200, 0);
			try(OutputStream out = exchange.getResponseBody()) {
				for(int i = 0; i < words.size(); i++) {
					ObjectNode chunk = result(chat ? object + ".chunk" : object, request);
					// Unlike the API, which sends the role only in the first delta and ends with a
					// chunk whose finish_reason is "stop", every delta here carries the role. No
					// chunk has a finish_reason and no chunk has usage.
					addChoices(chunk, n, (i == 0 ? "" : " ") + words.get(i), chat ? "delta" : null);
					out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
				out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		ObjectNode result = result(object, request);
		addChoices(result, n, String.join(" ", words), chat ? "message" : null);
		// With n choices, completion_tokens is n times the reply's word count. For example, n=2
		// and three words give 6.
		result.putObject("usage").put("prompt_tokens", promptTokens).put("completion_tokens", n * words.size()).put("total_tokens", promptTokens + n * words.size());
		send(exchange, 200, "application/json", mapper.writeValueAsBytes(result));
	}

	/** One vector an input: how often each letter a-z occurs in it. */
	private void embed(HttpExchange exchange, JsonNode request) throws IOException, ApiError {
		JsonNode input = request.path("input");
		// Rejects only an empty string or an empty array. Other JSON, such as a number, is
		// accepted and counted as text.
		if(input.size() == 0 && input.asText("").isEmpty()) {
			throw new ApiError(400, "'input' must not be empty", "invalid_request_error");
		}
		ObjectNode result = mapper.createObjectNode().put("object", "list").put("model", request.path("model").asText());
		ArrayNode data = result.putArray("data");
		int tokens = 0;
		for(JsonNode text : input.isArray() ? input : mapper.createArrayNode().add(input)) {
			ArrayNode vector = data.addObject().put("object", "embedding").put("index", data.size() - 1).putArray("embedding");
			double[] counts = new double[26];
			for(char c : text.asText().toLowerCase().toCharArray()) {
				if(c >= 'a' && c <= 'z') {
					counts[c - 'a']++;
				}
			}
			for(double count : counts) {
				vector.add(count);
			}
			tokens += words(text.asText()).size();
		}
		result.putObject("usage").put("prompt_tokens", tokens).put("total_tokens", tokens);
		send(exchange, 200, "application/json", mapper.writeValueAsBytes(result));
	}

	/** The uploaded image scaled to the size asked, painted from the prompt where the mask is clear. */
	private void editImage(HttpExchange exchange, Map<String, byte[]> parts) throws IOException, ApiError {
		if(parts.get("image") == null) {
			throw new ApiError(400, "'image' is a required property", "invalid_request_error");
		}
		String prompt = required(field(parts, "prompt", ""), "prompt");
		int[] size = size(field(parts, "size", "1024x1024"));
		BufferedImage image = scale(parts.get("image"), size);
		paint(image, parts.containsKey("mask") ? scale(parts.get("mask"), size) : null, prompt);
		sendImage(exchange, image, Integer.parseInt(field(parts, "n", "1")), field(parts, "response_format", "url"));
	}

	private static String field(Map<String, byte[]> parts, String name, String defaultValue) {
		return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : defaultValue;
	}

	private static int[] size(String size) throws ApiError {
		Matcher matcher = Pattern.compile("(\\d+)x(\\d+)").matcher(size);
		if(!matcher.matches()) {
			throw new ApiError(400, size + " is not a valid size", "invalid_request_error");
		}
		return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
	}

	private static BufferedImage scale(byte[] png, int[] size) throws IOException, ApiError {
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(png));
		if(source == null) {
			throw new ApiError(400, "Invalid image file", "invalid_request_error");
		}
		BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
		for(int x = 0; x < size[0]; x++) {
			for(int y = 0; y < size[1]; y++) {
				image.setRGB(x, y, source.getRGB(x * source.getWidth() / size[0], y * source.getHeight() / size[1]));
			}
		}
		return image;
	}

	/** Paints the prompt's colour wherever the mask, if any, is fully transparent. */
	private static void paint(BufferedImage image, BufferedImage mask, String prompt) {
		for(int x = 0; x < image.getWidth(); x++) {
			for(int y = 0; y < image.getHeight(); y++) {
				if(mask == null || mask.getRGB(x, y) >>> 24 == 0) {
					image.setRGB(x, y, 0xff000000 | prompt.hashCode());
				}
			}
		}
	}

	private void sendImage(HttpExchange exchange, BufferedImage image, int n, String responseFormat) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ObjectNode result = mapper.createObjectNode().put("created", System.currentTimeMillis() / 1000);
		ArrayNode data = result.putArray("data");
		for(int i = 0; i < n; i++) {
			if("b64_json".equals(responseFormat)) {
				data.addObject().put("b64_json", Base64.getEncoder().encodeToString(png.toByteArray()));
			}else {
				String path = "/images/" + UUID.randomUUID() + ".png";
				images.put(path, png.toByteArray());
				data.addObject().put("url", "https://" + HOST + path);
			}
		}
		send(exchange, 200, "application/json", mapper.writeValueAsBytes(result));
	}

	/** The form fields of a multipart/form-data body, by name. */
	private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) throws ApiError {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		if(!boundary.find()) {
			throw new ApiError(400, "Expected a multipart/form-data body", "invalid_request_error");
		}
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for(String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary.group(1)))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
			if(name.find() && part.endsWith("\r\n")) {
				parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
