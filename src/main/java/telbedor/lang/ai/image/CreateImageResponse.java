package telbedor.lang.ai.image;

/**
 * The image made: its URL, or its bytes.
 */
public class CreateImageResponse {
	String url;
	
	/**
	 * Filled instead of url when the b64_json response format is chosen.
	 */
	byte[] image;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}
}
