/*
 * Calls the platform router by POSTing a URL-encoded form whose first field is the api code,
 * followed by the map's non-null entries. send waits and returns the body only for status 200,
 * turning errors and other statuses into null. sendMesReBeanInAsync fires the same request and
 * only logs failures. Both share one HTTP client and the router URL read from configuration.
 */
package cn.com.qj.bff.common.service;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import cn.com.qj.bff.common.send.PostParamMap;

/** 平台路由：以表单 POST 调用 apiCode 与参数 */
@Service
public class HtmlIBaseService {

	private static final Logger logger = LoggerFactory.getLogger(HtmlIBaseService.class);

	/**
	 * One client, reused by every call of this singleton bean.
	 */
	private final HttpClient client = HttpClient.newHttpClient();

	@Value("${laser.router.url}")
	private String routerUrl;

	/** 调用并返回应答，失败返回null */
	public String send(PostParamMap<String, Object> pmap) {
		try {
			HttpResponse<String> response = client.send(request(pmap), HttpResponse.BodyHandlers.ofString());
			// Any other status, such as a 3xx or 500, yields null just like an exception, so
			// callers cannot tell the cases apart.
			return 200 == response.statusCode() ? response.body() : null;
		} catch (Exception e) {
			logger.error(pmap.getApiCode(), e);
			return null;
		}
	}

	/** 异步调用，不等应答 */
	public void sendMesReBeanInAsync(PostParamMap<String, Object> pmap) {
		// The request is built before sending, so an encoding error is thrown to the caller; only
		// send failures reach exceptionally, which logs and swallows them.
		client.sendAsync(request(pmap), HttpResponse.BodyHandlers.discarding()).exceptionally(e -> {
			logger.error(pmap.getApiCode(), e);
			return null;
		});
	}

	private HttpRequest request(PostParamMap<String, Object> pmap) {
		// Example: api code um.user.checkToken and token "a b" give
		// apiCode=um.user.checkToken&token=a+b. Null values are skipped, and other values are
		// written with String.valueOf.
		StringBuilder form = new StringBuilder("apiCode=").append(encode(pmap.getApiCode()));
		for (Map.Entry<String, Object> param : pmap.entrySet()) {
			if (null != param.getValue()) {
				form.append('&').append(encode(param.getKey())).append('=').append(encode(String.valueOf(param.getValue())));
			}
		}
		return HttpRequest.newBuilder(URI.create(routerUrl)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
