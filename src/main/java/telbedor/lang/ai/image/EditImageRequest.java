package telbedor.lang.ai.image;

/**
 * An image request that edits the image file at imagePath, where the mask file, if any, lets it.
 */
public class EditImageRequest extends CreateImageRequest {
	/**
	 * A missing file makes the edit fail through onException.
	 */
	String imagePath;
	
	/**
	 * May be null, and the edit then runs without a mask.
	 */
	String maskPath;
	
	public EditImageRequest(String prompt, int width, int height, String user, String imagePath, String maskPath) {
		super(prompt, width, height, user);
		this.imagePath = imagePath;
		this.maskPath = maskPath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getMaskPath() {
		return maskPath;
	}
}
