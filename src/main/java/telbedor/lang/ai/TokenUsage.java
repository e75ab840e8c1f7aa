/*
 * Holds the prompt, completion and total token counts of one request as plain mutable fields; the
 * setters do no checks, so the total is whatever the caller stores, not a computed sum.
 */
package telbedor.lang.ai;

/**
 * Token counts of one AI request.
 */
public class TokenUsage {
	int totalTokens;
	
	int promptTokens;
	
	int completionTokens;

	public int getTotalTokens() {
		return totalTokens;
	}

	public void setTotalTokens(int totalTokens) {
		this.totalTokens = totalTokens;
	}

	public int getPromptTokens() {
		return promptTokens;
	}

	public void setPromptTokens(int promptTokens) {
		this.promptTokens = promptTokens;
	}

	public int getCompletionTokens() {
		return completionTokens;
	}

	public void setCompletionTokens(int completionTokens) {
		this.completionTokens = completionTokens;
	}
}
