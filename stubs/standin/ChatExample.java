/*
 * Example that plays the host: it sets the shared OpenAI settings to reach the API stand-in
 * through its proxy, makes a chat service from a chat settings thing, sends the prompt given on
 * the command line and prints the reply and its token usage.
 */
package standin;

import java.util.Collections;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.util.TelbeDorUtils;

public class ChatExample {
	/** PROXY_PORT TOKEN PROXY_USER PROXY_PASSWORD PROMPT */
	public static void main(String[] args) {
		Thing settings = TelbeDorUtils.getThingIfNotExistsCreate("_local.telbedor.config.OpenAiService", "_local", "telbedor.openai.OpenAiService");
		settings.put("token", args[1]);
		settings.put("httpProxyHost", "127.0.0.1");
		settings.put("httpProxyPort", Integer.valueOf(args[0]));
		settings.put("userName", args[2]);
		settings.put("password", args[3]);

		ActionContext actionContext = new ActionContext();
		ChatService chat = (ChatService) new Thing("telbedor.openai.OpenAIChatService").doAction("create", actionContext);
		chat.addChatListener(new ChatListener() {
			public void onResult(ChatService chatService, List<ChatMessage> messages, ChatMessage result) {
				System.out.println("tokens: prompt " + result.getUsage().getPromptTokens() + ", completion "
						+ result.getUsage().getCompletionTokens() + ", total " + result.getUsage().getTotalTokens());
			}

			public void onError(ChatService chatService, List<ChatMessage> messages, ChatMessage result, String error) {
				System.err.println(error);
			}

			public void onException(ChatService chatService, List<ChatMessage> messages, Throwable exception) {
				exception.printStackTrace();
			}

			public void onStreamResult(ChatService chatService, List<ChatMessage> messages, ChatMessage result, boolean finished) {
				System.out.print(result.getContent());
			}

			public void onStreamRequestFinished(ChatService chatService, List<ChatMessage> messages) {
				System.out.println();
			}
		});
		System.out.println("reply: " + chat.request(Collections.singletonList(new ChatMessage("user", args[4]))));
		settings.doAction("shutdown", actionContext);
	}
}
