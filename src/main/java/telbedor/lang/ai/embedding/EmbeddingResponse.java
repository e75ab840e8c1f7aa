/*
 * Collects the vectors of one embedding request, with token usage and an untyped source; data
 * starts as an empty list and is never replaced.
 */
package telbedor.lang.ai.embedding;

import java.util.ArrayList;
import java.util.List;

import telbedor.lang.ai.TokenUsage;

/**
 * The vectors of an embedding request, in the order given.
 */
public class EmbeddingResponse {
	Object source;
	
	List<EmbeddingData> data = new ArrayList<EmbeddingData>();
	
	TokenUsage usage;

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<EmbeddingData> getData() {
		return data;
	}

	public void addData(EmbeddingData embeddingData) {
		data.add(embeddingData);
	}

	public TokenUsage getUsage() {
		return usage;
	}

	public void setUsage(TokenUsage usage) {
		this.usage = usage;
	}
}
