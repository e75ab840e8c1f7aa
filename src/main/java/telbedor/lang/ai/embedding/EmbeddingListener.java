package telbedor.lang.ai.embedding;

/**
 * Hears the outcomes of an embedding service's requests.
 */
public interface EmbeddingListener {
	public void onResult(EmbeddingService service, EmbeddingRequest request, EmbeddingResponse response);
	
	/**
	 * After this, the blocking request returns null rather than throwing.
	 */
	public void onException(EmbeddingService service, EmbeddingRequest request, Throwable exception);
}
