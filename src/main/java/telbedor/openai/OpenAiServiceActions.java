/*
 * Provides the actions of the OpenAI service configuration thing: building an OpenAiService
 * client, caching it on the thing and shutting it down. getOpenAiService returns the cached client
 * or builds one through the createService action. createService calls initObjectMapper and
 * initOkHttpClient so the thing can adjust the JSON mapper and HTTP client before they are built.
 * shutdown stops the client's executor and clears the cache, so the next lookup builds a new
 * client.
 */
package telbedor.openai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.theokanning.openai.OpenAiApi;
import com.theokanning.openai.service.OpenAiService;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import retrofit2.Retrofit;

public class OpenAiServiceActions {
	
	public static OpenAiService getOpenAiService(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		// Key under which the client is cached in the thing's static data; shutdown clears the
		// same key.
		String key = "_openai_service_";
		OpenAiService service = (OpenAiService) self.getStaticData(key);
		// Built on the first call and reused afterwards until shutdown clears the key.
		if(service == null) {
			service = (OpenAiService) self.doAction("createService", actionContext);
			self.setStaticData(key, service);
		}
		return service;
	}
	
	public static OpenAiService createService(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String token = (String) self.doAction("getToken", actionContext);
		// The timeout is in milliseconds and must be non-null, because it is unboxed for
		// Duration.ofMillis.
		Long timeout = (Long) self.doAction("getTimeout", actionContext);
		
		ObjectMapper objectMapper = OpenAiService.defaultObjectMapper();
        // Starts from the library's default client with the token and timeout, then opens a
        // builder so the hooks can add to it.
        OkHttpClient.Builder builder = OpenAiService.defaultClient(token, Duration.ofMillis(timeout)).newBuilder();

        // Both hooks must run before the build below; changes made to the mapper or builder after
        // that would not reach the client.
        self.doAction("initObjectMapper", actionContext, "objectMapper", objectMapper);
        self.doAction("initOkHttpClient", actionContext, "builder", builder);
        
        OkHttpClient client = builder.build();
        Retrofit retrofit = OpenAiService.defaultRetrofit(client, objectMapper);

        OpenAiApi api = retrofit.create(OpenAiApi.class);
        // The client's executor is handed on so that shutdown can stop it.
        return new OpenAiService(api, client.dispatcher().executorService());
	}
	
	public static void initOkHttpClient(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		OkHttpClient.Builder builder = (OkHttpClient.Builder) actionContext.getObject("builder");
		
		String httpProxyHost = (String) self.doAction("getHttpProxyHost", actionContext);
		Integer httpProxyPort = (Integer) self.doAction("getHttpProxyPort", actionContext);
		String userName = (String) self.doAction("getUserName", actionContext);
		String password = (String) self.doAction("getPassword", actionContext);
		
		// A proxy is set only when both host and port are given; one alone is ignored.
		if(httpProxyHost != null && httpProxyPort != null) {
			builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxyHost, httpProxyPort)));
		}
		// Credentials are sent only after the proxy answers with an authentication challenge;
		// OkHttp then retries with the Proxy-Authorization header.
		if(userName != null) {
			builder.proxyAuthenticator((route, response) -> {
                String credential = Credentials.basic(userName, password);
                return response.request().newBuilder()
                    .header("Proxy-Authorization", credential)
                    .build();
            });
		}
	}
	
	public static void shutdown(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		// Resolved through the getService action. The finally block clears the cache even if
		// stopping the executor throws.
		OpenAiService openAiService = (OpenAiService) self.doAction("getService", actionContext);
		if(openAiService != null) {
			try {
				openAiService.shutdownExecutor();
			}finally {
				String key = "_openai_service_";
				self.setStaticData(key, null);
			}
		}
	}
}
