package telbedor.lang.ai.embedding;

import java.util.List;

/**
 * The texts to embed, and the end user who asks.
 */
public class EmbeddingRequest {
	/**
	 * A null list makes the request fail through onException.
	 */
	List<String> inputs;
	
	/**
	 * May be null.
	 */
	String userId;
	
	public EmbeddingRequest(List<String> inputs, String userId) {
		this.inputs = inputs;
		this.userId = userId;
	}

	public List<String> getInputs() {
		return inputs;
	}

	public String getUserId() {
		return userId;
	}
}
