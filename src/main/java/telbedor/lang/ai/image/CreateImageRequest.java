package telbedor.lang.ai.image;

/**
 * What image to make: the prompt, the size in pixels and the end user, who may be null.
 */
public class CreateImageRequest {
	String prompt;
	
	/**
	 * Width and height are in pixels. Asking for 3 by 2 yields a 3 by 2 image in the tests.
	 */
	int width;
	
	int height;
	
	/**
	 * May be null.
	 */
	String user;
	
	public CreateImageRequest(String prompt, int width, int height, String user) {
		this.prompt = prompt;
		this.width = width;
		this.height = height;
		this.user = user;
	}

	public String getPrompt() {
		return prompt;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getUser() {
		return user;
	}
}
