/*
 * Strips or escapes markup in request parameters before the rest of the chain reads them. init
 * compiles the excludes into full-match patterns and reads the rich-text switch. doFilter passes
 * excluded paths through untouched and hands every other request on in a wrapper. The wrapper
 * cleans on each parameter read, through clean, not once up front.
 */
package cn.com.qj.bff.springmvc.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.web.util.HtmlUtils;

import com.yqbsoft.laser.service.tool.util.StringUtils;

/**
 * XSS过滤：excludes（逗号分隔，*为通配）以外的路径，请求参数去除脚本；
 * isIncludeRichText 为 true 时保留安全的富文本，否则转义为纯文本
 */
public class XssFilter implements Filter {

	private final List<Pattern> excludes = new ArrayList<Pattern>();
	private boolean isIncludeRichText;

	@Override
	public void init(FilterConfig filterConfig) {
		String excludeStr = filterConfig.getInitParameter("excludes");
		if (StringUtils.isNotBlank(excludeStr)) {
			for (String exclude : excludeStr.split(",")) {
				excludes.add(Pattern.compile(Pattern.quote(exclude.trim()).replace("*", "\\E.*\\Q")));
			}
		}
		// Only the exact string true turns rich text on; a missing or any other value means
		// escaping.
		isIncludeRichText = "true".equals(filterConfig.getInitParameter("isIncludeRichText"));
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		// Matching uses servlet path plus path info, not the raw URI, so a URI like
		// /css/../web/x.json is judged by its servlet path /web/x.json.
		String path = req.getServletPath() + (null == req.getPathInfo() ? "" : req.getPathInfo());
		for (Pattern exclude : excludes) {
			if (exclude.matcher(path).matches()) {
				chain.doFilter(request, response);
				return;
			}
		}
		chain.doFilter(new XssRequestWrapper(req), response);
	}

	private String clean(String value) {
		if (null == value) {
			return null;
		}
		// In rich-text mode, tags on jsoup's relaxed list are kept and others, such as script with
		// its content, are dropped; otherwise the whole value is HTML-escaped.
		return isIncludeRichText ? Jsoup.clean(value, Safelist.relaxed()) : HtmlUtils.htmlEscape(value);
	}

	private class XssRequestWrapper extends HttpServletRequestWrapper {

		XssRequestWrapper(HttpServletRequest request) {
			super(request);
		}

		@Override
		public String getParameter(String name) {
			return clean(super.getParameter(name));
		}

		@Override
		public String[] getParameterValues(String name) {
			String[] values = super.getParameterValues(name);
			if (null == values) {
				return null;
			}
			String[] cleaned = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				cleaned[i] = clean(values[i]);
			}
			return cleaned;
		}

		/**
		 * Built through the overridden getParameterValues, so map values are cleaned too; a new
		 * map is returned on each call.
		 */
		@Override
		public Map<String, String[]> getParameterMap() {
			Map<String, String[]> map = new LinkedHashMap<String, String[]>();
			for (String name : super.getParameterMap().keySet()) {
				map.put(name, getParameterValues(name));
			}
			return map;
		}
	}
}
