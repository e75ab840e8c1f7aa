/*
 * Callbacks a completion service makes about its requests, each given the request object, so one
 * listener can tell many requests apart; streamed pieces come through onStreamResult before
 * onStreamFinished.
 */
package telbedor.lang.ai.completion;

/**
 * Hears the outcomes of a completion service's requests.
 */
public interface CompletionListener {
	public void onResult(CompletionService service, CompletionRequest request, CompletionResponse response);
	
	public void onError(CompletionService service, CompletionRequest request, CompletionResponse response, String error);
	
	public void onException(CompletionService service, CompletionRequest request, Throwable exception);
	
	public void onStreamResult(CompletionService service, CompletionRequest request, CompletionResponse response);
	
	public void onStreamFinished(CompletionService service, CompletionRequest request);
}
