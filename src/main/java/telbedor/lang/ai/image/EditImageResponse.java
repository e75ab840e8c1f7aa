package telbedor.lang.ai.image;

/**
 * The edited image: its URL, or its bytes.
 */
public class EditImageResponse extends CreateImageResponse {
}
