package telbedor.lang.ai.image;

/**
 * Hears the outcomes of an image service's requests; onException gets either kind of request.
 */
public interface ImageListener {
	public void onCreateImageResult(ImageService service, CreateImageRequest request, CreateImageResponse response);
	
	public void onEditImageResult(ImageService service, EditImageRequest request, EditImageResponse response);
	
	/**
	 * request is an EditImageRequest when an edit failed, so check with instanceof.
	 */
	public void onException(ImageService service, CreateImageRequest request, Throwable exception);
}
