package telbedor.lang.ai.embedding;

/**
 * An AI that turns texts into vectors.
 */
public interface EmbeddingService {
	/**
	 * Returns null on failure, after onException, in the tests.
	 */
	public EmbeddingResponse request(EmbeddingRequest request);
	
	/**
	 * The outcome reaches only the listeners.
	 */
	public void requestAsync(EmbeddingRequest request);
	
	public void addEmbeddingListener(EmbeddingListener listener);
	
	public void removeEmbeddingListener(EmbeddingListener listener);
}
