/*
 * JUnit tests of the embedding and image services. Vectors must come back in input order with
 * usage, and failures must give null plus an exception event. Images are created or edited either
 * as bytes that ImageIO can decode at the asked size or as URLs. A JUnit temporary folder holds
 * the image files the edit tests send.
 */
package telbedor.openai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmeta.Thing;

import telbedor.lang.ai.embedding.EmbeddingRequest;
import telbedor.lang.ai.embedding.EmbeddingResponse;
import telbedor.lang.ai.embedding.EmbeddingService;
import telbedor.lang.ai.image.CreateImageRequest;
import telbedor.lang.ai.image.CreateImageResponse;
import telbedor.lang.ai.image.EditImageRequest;
import telbedor.lang.ai.image.ImageService;

public class EmbeddingImageTest extends StandInTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void embeddingsInOrderWithUsage() throws Exception {
		EmbeddingService embedding = create("telbedor.openai.OpenAIEmbeddingService", settings());
		embedding.addEmbeddingListener(this);
		EmbeddingResponse response = embedding.request(new EmbeddingRequest(Arrays.asList("ab a", "zz"), "u1"));
		assertEquals(2, response.getData().size());
		assertEquals(0, (int) response.getData().get(0).getIndex());
		assertEquals(2.0, response.getData().get(0).getEmbedding().get(0), 0);
		// Each index matches the position of its input: 0 for "ab a" and 1 for "zz".
		assertEquals(1, (int) response.getData().get(1).getIndex());
		assertEquals(2.0, response.getData().get(1).getEmbedding().get(25), 0);
		assertEquals(3, response.getUsage().getTotalTokens());
		assertEquals("result 2", next());
		// Null inputs make request return null rather than throw, and the failure is sent as an
		// exception event.
		assertNull(embedding.request(new EmbeddingRequest(null, null)));
		assertTrue(next().startsWith("exception "));
		embedding.requestAsync(new EmbeddingRequest(Arrays.asList("c"), null));
		assertEquals("result 1", next());
	}

	@Test
	public void createImageAsBytesOfTheSizeOrAsUrl() throws Exception {
		Thing b64 = new Thing("telbedor.openai.requests.CreateImageRequest");
		b64.put("responseFormat", "b64_json");
		// The template's b64_json format makes the service return image bytes, which decode here
		// to the asked 3 by 2 size.
		ImageService images = create("telbedor.openai.OpenAIImageService", settings(), "createImageRequest", b64);
		images.addImageListener(this);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(images.createImage(new CreateImageRequest("fox", 3, 2, null)).getImage()));
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		assertEquals("created fox", next());
		// Without a template the response carries a URL instead of bytes.
		ImageService urls = create("telbedor.openai.OpenAIImageService", settings());
		urls.addImageListener(this);
		urls.createImageAsync(new CreateImageRequest("owl", 4, 4, "u1"));
		assertEquals("created owl", next());
		assertTrue(((CreateImageResponse) last).getUrl().startsWith("https://api.openai.com/images/"));
	}

	@Test
	public void editImageSendsImageAndMask() throws Exception {
		// An opaque blue image and a fully transparent mask, both 4 by 4.
		File imageFile = png(0xff0000ff);
		File maskFile = png(0);
		Thing b64 = new Thing("telbedor.openai.requests.CreateImageEditRequest");
		b64.put("responseFormat", "b64_json");
		ImageService images = create("telbedor.openai.OpenAIImageService", settings(), "editImageRequest", b64);
		images.addImageListener(this);
		byte[] bytes = images.editImage(new EditImageRequest("paint", 2, 2, null, imageFile.getPath(), maskFile.getPath())).getImage();
		BufferedImage edited = ImageIO.read(new ByteArrayInputStream(bytes));
		assertEquals(2, edited.getWidth());
		// The edited image is 2 by 2 though the inputs are 4 by 4, and its pixel must be the
		// prompt's hashCode with alpha set to opaque.
		assertEquals(0xff000000 | "paint".hashCode(), edited.getRGB(1, 1));
		assertEquals("edited paint", next());
		ImageService urls = create("telbedor.openai.OpenAIImageService", settings());
		urls.addImageListener(this);
		// With a null mask the edit must still succeed.
		urls.editImageAsync(new EditImageRequest("keep", 2, 2, null, imageFile.getPath(), null));
		assertEquals("edited keep", next());
		// A missing image file gives null and an exception event instead of a thrown error.
		assertNull(images.editImage(new EditImageRequest("x", 2, 2, null, new File(folder.getRoot(), "missing.png").getPath(), null)));
		assertTrue(next().startsWith("exception "));
	}

	/**
	 * Fills a 4 by 4 ARGB image with one colour and writes it as PNG to a new file in the
	 * temporary folder.
	 */
	private File png(int argb) throws Exception {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		for(int x = 0; x < 4; x++) {
			for(int y = 0; y < 4; y++) {
				image.setRGB(x, y, argb);
			}
		}
		File file = folder.newFile();
		ImageIO.write(image, "png", file);
		return file;
	}
}
