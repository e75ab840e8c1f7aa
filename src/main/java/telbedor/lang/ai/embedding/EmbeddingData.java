/*
 * Holds one input's vector with the index of that input in the request, so vectors can be matched
 * back to inputs; index is a boxed Integer and may be null.
 */
package telbedor.lang.ai.embedding;

import java.util.List;

/**
 * The vector of one input, with the input's index.
 */
public class EmbeddingData {
	List<Double> embedding;
	
	String object;
	
	Integer index;

	public List<Double> getEmbedding() {
		return embedding;
	}

	public void setEmbedding(List<Double> embedding) {
		this.embedding = embedding;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
}
