package telbedor.lang.ai.chat;

import telbedor.lang.ai.TokenUsage;

/**
 * One chat message; a reply also carries its token usage and the request it answers.
 */
public class ChatMessage {
	String role;
	
	String content;
	
	/**
	 * Null until set, because the constructor fills only role and content.
	 */
	TokenUsage usage;
	
	/**
	 * The object this message was made from, if any. Completion-backed replies hold their
	 * CompletionResponse here.
	 */
	Object source;
	
	public ChatMessage(String role, String content) {
		this.role = role;
		this.content = content;
	}

	public String getRole() {
		return role;
	}

	public String getContent() {
		return content;
	}

	public TokenUsage getUsage() {
		return usage;
	}

	public void setUsage(TokenUsage usage) {
		this.usage = usage;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}
}
