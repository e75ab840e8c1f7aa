/*
 * Creates and edits images through the OpenAI image endpoints and maps the first returned image
 * into telbedor response objects. The constructor resolves the client and two request templates
 * from the configuration thing. createImage and editImage each build a library request from their
 * template, call the API, notify listeners and return the response. Both async variants run the
 * same methods on the TaskManager executor, and every failure is reported through onException,
 * with null returned.
 */
package telbedor.openai;

import com.theokanning.openai.image.CreateImageEditRequest;
import com.theokanning.openai.image.Image;
import com.theokanning.openai.image.ImageResult;
import com.theokanning.openai.service.OpenAiService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.binary.Base64;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.image.CreateImageRequest;
import telbedor.lang.ai.image.CreateImageResponse;
import telbedor.lang.ai.image.EditImageRequest;
import telbedor.lang.ai.image.EditImageResponse;
import telbedor.lang.ai.image.ImageListener;
import telbedor.lang.ai.image.ImageService;
import telbedor.lang.task.TaskManager;
import telbedor.lang.util.TelbeDorUtils;

public class OpenAIImageService implements ImageService {
	Thing thing;
	
	ActionContext actionContext;
	
	OpenAiService openAiService;
	
	String model;
	
	List<ImageListener> listeners = new CopyOnWriteArrayList<ImageListener>();
	
	/**
	 * Template whose create action gives a new library CreateImageRequest per call.
	 */
	Thing createImageRequest;
	
	/**
	 * Template for CreateImageEditRequest, used by editImage.
	 */
	Thing editImageRequest;
	
	public OpenAIImageService(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
		
		this.model = (String) thing.doAction("getModel", actionContext);
		
		// The thing's own service setting comes first, otherwise the local config thing at the
		// fixed path.
		Thing serviceThing = (Thing) thing.doAction("getOpenAIService", actionContext);
		if(serviceThing == null){
			serviceThing = TelbeDorUtils.getThingIfNotExistsCreate("_local.telbedor.config.OpenAiService", "_local", "telbedor.openai.OpenAiService");
		}
		if(serviceThing != null){
			openAiService = (OpenAiService) serviceThing.doAction("getService", actionContext);
		}
		
		createImageRequest = (Thing) thing.doAction("getCreateImageRequest", actionContext);
		if(createImageRequest == null){
			createImageRequest = new Thing("telbedor.openai.requests.CreateImageRequest");
		}
		
		editImageRequest = (Thing) thing.doAction("getEditImageRequest", actionContext);
		if(editImageRequest == null){
			editImageRequest = new Thing("telbedor.openai.requests.CreateImageEditRequest");
		}
	}

	@Override
	public CreateImageResponse createImage(CreateImageRequest request) {
		try {
			// Prompt, size and user are written over the template's values; all other settings
			// come from the template.
			com.theokanning.openai.image.CreateImageRequest req = (com.theokanning.openai.image.CreateImageRequest) createImageRequest.doAction("create", actionContext);
			req.setPrompt(request.getPrompt());
			// Size is sent as width x height text, so width 512 and height 256 give "512x256".
			req.setSize(request.getWidth() + "x" + request.getHeight());
			// A null user keeps whatever the template set.
			if(request.getUser() != null) {
				req.setUser(request.getUser());
			}
			ImageResult result = openAiService.createImage(req);
			CreateImageResponse response = new CreateImageResponse();
			
			// Only the first image is used, even when several are returned. An empty list throws
			// here and ends in onException.
			Image image = result.getData().get(0);
			response.setUrl(image.getUrl());
			// Base64 image data is decoded only when present; when only a URL comes back, the
			// image bytes stay unset.
			if(image.getB64Json() != null && !image.getB64Json().isEmpty()) {
				byte[] img = Base64.decodeBase64(image.getB64Json());
				response.setImage(img);
			}
			for(ImageListener listener : listeners) {
				listener.onCreateImageResult(this, request, response);
			}
			
			return response;
		}catch (Exception e) {
			for(ImageListener listener : listeners) {
				listener.onException(this, request, e);
			}
			return null;
		}
	}

	@Override
	public void createImageAsync(CreateImageRequest request) {
		// createImage catches all failures, so results arrive only through listeners.
		TaskManager.getExecutorService().submit(() -> {
			createImage(request);
		});
	}

	@Override
	public EditImageResponse editImage(EditImageRequest request) {
		try {
			CreateImageEditRequest req = (CreateImageEditRequest) editImageRequest.doAction("create", actionContext);
			req.setPrompt(request.getPrompt());
			req.setSize(request.getWidth() + "x" + request.getHeight());
			if(request.getUser() != null) {
				req.setUser(request.getUser());
			}
			// The image and mask are passed as file paths, which the library uploads together with
			// the request.
			ImageResult result = openAiService.createImageEdit(req, request.getImagePath(), request.getMaskPath());
			EditImageResponse response = new EditImageResponse();
			
			// Same first-image and Base64 handling as createImage.
			Image image = result.getData().get(0);
			response.setUrl(image.getUrl());
			if(image.getB64Json() != null && !image.getB64Json().isEmpty()) {
				byte[] img = Base64.decodeBase64(image.getB64Json());
				response.setImage(img);
			}
			
			for(ImageListener listener : listeners) {
				listener.onEditImageResult(this, request, response);
			}
			
			return response;
		}catch (Exception e) {
			for(ImageListener listener : listeners) {
				listener.onException(this, request, e);
			}
			return null;
		}
	}

	@Override
	public void editImageAsync(EditImageRequest request) {
		TaskManager.getExecutorService().submit(() -> {
			editImage(request);
		});
	}

	@Override
	public void addImageListener(ImageListener listener) {
		// Duplicate listeners are ignored.
		if(!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void removeImageListener(ImageListener listener) {
		listeners.remove(listener);
	}
	
	public static OpenAIImageService create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new OpenAIImageService(self, actionContext);
	}
}
