package telbedor.lang.ai.completion;

/**
 * A text completion request: the prompt to continue.
 */
public class CompletionRequest {
	/**
	 * No equals override, so requests are told apart by identity.
	 */
	String prompt;
	
	public CompletionRequest(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}
}
