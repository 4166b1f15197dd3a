/*
 * Starts the whole application on a random port and checks its web setup. The first test makes
 * real HTTP calls to the licence gate, rewriting the cache file between calls to move from no
 * data, to a tenant without an end date, to an expired one. The second runs a fresh copy of the
 * registered XSS filter on mock requests. The third takes handlers from the view-controller and
 * resource mappings to check the api-docs redirect and Swagger assets, and checks the UTF-8 string
 * converter.
 */
package cn.com.qj.bff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.ServletRequestPathUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BffApplicationTest {

	/**
	 * The server runs in this JVM, so setting laser.cache.file here points it at this file;
	 * DisUtil re-reads the file on each call, so rewriting it between requests takes effect at
	 * once.
	 */
	static final Path CACHE;
	static {
		try {
			CACHE = Files.createTempDirectory("bff").resolve("cache.json");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@LocalServerPort
	int port;

	/**
	 * Sends one request with a fixed Origin so the CORS echo can be checked; extra headers are
	 * name/value pairs, passed on only when some are given.
	 */
	HttpResponse<String> call(String method, String path, String accept, String... headers) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).header("Accept", accept)
				.header("Origin", "http://a.test").method(method, HttpRequest.BodyPublishers.noBody());
		return HttpClient.newHttpClient().send(0 == headers.length ? builder.build() : builder.headers(headers).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void licenceGateRefusesCoveredPathsWithCorsAndSecurityHeaders() throws Exception {
		System.setProperty("laser.cache.file", CACHE.toString());
		Files.deleteIfExists(CACHE);
		HttpResponse<String> missing = call("POST", "/web/x.json", "application/json");
		// With the file deleted there is no cache data, and the gate answers with the licence
		// error; the header checks below show CORS and security headers are still set on that
		// refusal.
		assertEquals("{\"errCode\":\"license\",\"errMsg\":\"data is error\",\"uri\":\"data is error\"}", missing.body());
		HttpHeaders headers = missing.headers();
		assertEquals("http://a.test", headers.firstValue("Access-Control-Allow-Origin").get());
		assertTrue(headers.firstValue("Access-Control-Expose-Headers").get().contains("tenantCode, proappCode"));
		assertTrue(headers.firstValue("Access-Control-Allow-Headers").get().contains("X-Requested-With"));
		assertEquals("1; mode=block", headers.firstValue("X-XSS-Protection").get());
		assertTrue(headers.firstValue("Cache-Control").get().contains("no-store"));
		// A token cookie without the matching XSRF-TOKEN cookie and X-XSRF-TOKEN header is refused
		// with 403; with the pair it reaches the licence check again.
		assertEquals(403, call("POST", "/web/x.json", "application/json", "Cookie", "saas-token-app1-t1=tok").statusCode());
		assertEquals(missing.body(), call("POST", "/web/x.json", "application/json", "Cookie", "saas-token-app1-t1=tok; XSRF-TOKEN=x",
				"X-XSRF-TOKEN", "x").body());

		// A tenant record without tenantEdate gives the date error, here for a GET that accepts
		// any type.
		Files.write(CACHE, "{'tmtenant-code':{'00000000':{}}}".getBytes(StandardCharsets.UTF_8));
		assertTrue(call("GET", "/web/x.json", "*/*").body().contains("date is error"));

		// An end date in the past with an HTML Accept gives a script page instead of JSON,
		// carrying the expiry message and the server's encoded address as redirectURL.
		Files.write(CACHE, "{'tmtenant-code':{'00000000':{'tenantEdate':'2020-01-01'}}}".getBytes(StandardCharsets.UTF_8));
		String page = call("GET", "/web/x", "text/html").body();
		assertTrue(page.startsWith("<html>\n<script>\nwindow.open('http://localhost:"), page);
		assertTrue(page.contains("license已过期，系统不可用?redirectURL=http%3A%2F%2Flocalhost%3A"), page);

		// This path gets 404 rather than the licence refusal, even while the licence is expired.
		assertEquals(404, call("GET", "/web/os/oauth/token.json", "application/json").statusCode());
	}

	@Autowired
	FilterRegistrationBean<Filter> xssFilterRegistrationBean;

	/**
	 * Runs a new instance of the registered filter class, set up with the registration's init
	 * parameters; MockFilterChain keeps the request it was given, so the result is either the
	 * wrapper or the original.
	 */
	HttpServletRequest filtered(String uri, String path) throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		xssFilterRegistrationBean.getInitParameters().forEach(config::addInitParameter);
		Filter filter = xssFilterRegistrationBean.getFilter().getClass().getDeclaredConstructor().newInstance();
		filter.init(config);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		request.setServletPath(path);
		request.addParameter("content", "<script>alert(1)</script><b>x</b>");
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		return (HttpServletRequest) chain.getRequest();
	}

	@Test
	void xssFilterCleansParametersOutsideTheExcludedPaths() throws Exception {
		assertTrue(xssFilterRegistrationBean.getUrlPatterns().contains("/*"));
		// The URI starts with /css/ but the servlet path is /web/x.json, and cleaning follows the
		// servlet path; the result shows rich-text mode: the script element and its text are gone,
		// the b tag is kept.
		HttpServletRequest cleaned = filtered("/css/../web/x.json", "/web/x.json");
		assertEquals("<b>x</b>", cleaned.getParameter("content"));
		assertEquals("<b>x</b>", cleaned.getParameterValues("content")[0]);
		assertEquals("<b>x</b>", cleaned.getParameterMap().get("content")[0]);
		// This path is expected to be among the registered excludes, so the value arrives
		// unchanged.
		assertEquals("<script>alert(1)</script><b>x</b>", filtered("/web/cms/notice/saveNotice.json", "/web/cms/notice/saveNotice.json").getParameter("content"));
	}

	@Autowired
	HandlerMapping viewControllerHandlerMapping;
	@Autowired
	HandlerMapping resourceHandlerMapping;
	@Autowired
	RequestMappingHandlerAdapter adapter;
	@Autowired
	StringHttpMessageConverter responseBodyConverter;

	/**
	 * Mappings that match parsed path patterns need the parsed path cached on the request before
	 * getHandler.
	 */
	Object handler(HandlerMapping mapping, String path) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
		ServletRequestPathUtils.parseAndCache(request);
		return mapping.getHandler(request).getHandler();
	}

	@Test
	void webSettingsRedirectApiDocsServeSwaggerAndWriteUtf8() throws Exception {
		// The /api-docs view controller answers with a redirect view to the Swagger page.
		ModelAndView redirect = ((Controller) handler(viewControllerHandlerMapping, "/api-docs"))
				.handleRequest(new MockHttpServletRequest("GET", "/api-docs"), new MockHttpServletResponse());
		assertEquals("/swagger-ui.html", ((RedirectView) redirect.getView()).getUrl());
		for (String path : new String[] { "/swagger-ui.html", "/webjars/springfox-swagger-ui/swagger-ui-bundle.js" }) {
			MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
			ServletRequestPathUtils.parseAndCache(request);
			HttpRequestHandler resources = (HttpRequestHandler) resourceHandlerMapping.getHandler(request).getHandler();
			// The resource handler reads the file path from this attribute, which dispatch would
			// normally set; the regex drops the leading slash and an optional webjars/, giving
			// swagger-ui.html and springfox-swagger-ui/swagger-ui-bundle.js.
			request.setAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE, path.replaceFirst("^/(webjars/)?", ""));
			MockHttpServletResponse response = new MockHttpServletResponse();
			resources.handleRequest(request, response);
			assertEquals(200, response.getStatus(), path);
			assertFalse(response.getContentAsString().isEmpty(), path);
		}
		// The string converter bean is in the adapter's list and defaults to UTF-8 instead of its
		// built-in ISO-8859-1.
		assertTrue(adapter.getMessageConverters().contains(responseBodyConverter));
		assertEquals(StandardCharsets.UTF_8, responseBodyConverter.getDefaultCharset());
	}
}
