/*
 * Makes or edits images, either blocking and returning the response, or async with the outcome
 * sent to registered image listeners.
 */
package telbedor.lang.ai.image;

/**
 * An AI that makes and edits images.
 */
public interface ImageService {
	public CreateImageResponse createImage(CreateImageRequest request);
	
	public void createImageAsync(CreateImageRequest request);
	
	public EditImageResponse editImage(EditImageRequest request);
	
	public void editImageAsync(EditImageRequest request);
	
	public void addImageListener(ImageListener listener);
	
	public void removeImageListener(ImageListener listener);
}
