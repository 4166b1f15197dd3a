/*
 * Static helpers for the interceptor that read codes from a request and write them back out. Each
 * code is looked up in the header, then the request parameter, then the cookie of the same name.
 * The token uses a group-scoped cookie name. Headers written to the response can be read back to
 * form that cookie. Other helpers keep the company code and the UserSession in the HTTP session,
 * build cache keys, rebuild the request url and find the client ip.
 */
package cn.com.qj.bff.interceptor.service;

import cn.com.qj.bff.core.auth.UserSession;
import cn.com.qj.bff.interceptor.bean.InterBean;
import cn.com.qj.bff.interceptor.bean.OsOAuthConfigDomain;

import com.yqbsoft.laser.service.esb.core.cache.dis.DisUtil;
import com.yqbsoft.laser.service.suppercore.cache.dis.SupDisUtil;
import com.yqbsoft.laser.service.tool.util.StringUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 请求参数工具：各代码依次取请求头、请求参数、cookie（名称相同）
 */
public class BaseInterUtil {

	public static final String TenantCode = "tenantCode";
	public static final String ProappCode = "proappCode";
	public static final String TginfoCode = "tginfoCode";
	public static final String MemberCcode = "memberCode";
	public static final String DelearchannelCode = "channelCode";
	public static final String ProappEnv = "proappEnv";
	public static final String ProappEnvCode = "proappEnvCode";
	public static final String OrgUsercode_KEY = "orgUsercode";
	public static final String COMPANYCODE_KEY = "companyCode";
	/** token 的cookie名前缀，cookie名为 saas-token-分组 */
	public static final String CookieToken = "saas-token";
	/** 响应头：token 的cookie名 */
	public static final String CookieKey = "cookieKey";
	/** 请求头：代替访问域名查找推广信息 */
	public static final String TginfoCodeDomain = "tginfoDomain";
	public static final String AGENT = "agent";
	public static final String AGENT1 = "saas-agent";
	public static final String USERAGENT1 = "User-Agent";
	/** session：登录后回到的地址 */
	public static final String UP_URL = "upUrl";
	/**
	 * Session attribute holding the UserSession.
	 */
	private static final String USER_SESSION = "saas-userSession";

	/**
	 * Never returns null: no cookies gives an empty map. If two cookies share a name, the later
	 * one wins.
	 */
	public static Map<String, String> getSaaSCookies(HttpServletRequest request) {
		Map<String, String> cookieMap = new HashMap<String, String>();
		if (null != request && null != request.getCookies()) {
			for (Cookie cookie : request.getCookies()) {
				cookieMap.put(cookie.getName(), cookie.getValue());
			}
		}
		return cookieMap;
	}

	/**
	 * A blank header falls through to the parameter, and a blank parameter to the cookie; the
	 * result can still be null or blank.
	 */
	private static String getCode(HttpServletRequest request, String name, Map<String, String> cookieMap) {
		String code = request.getHeader(name);
		if (StringUtils.isBlank(code)) {
			code = request.getParameter(name);
		}
		if (StringUtils.isBlank(code) && null != cookieMap) {
			code = cookieMap.get(name);
		}
		return code;
	}

	public static String getTenantCode(HttpServletRequest request, Map<String, String> cookieMap) {
		return getCode(request, TenantCode, cookieMap);
	}

	public static String getTenantCode(HttpServletRequest request) {
		return getTenantCode(request, getSaaSCookies(request));
	}

	public static String getProappCode(HttpServletRequest request, Map<String, String> cookieMap) {
		return getCode(request, ProappCode, cookieMap);
	}

	public static String getProappCode(HttpServletRequest request) {
		return getProappCode(request, getSaaSCookies(request));
	}

	public static String getTginfoCode(HttpServletRequest request, Map<String, String> cookieMap) {
		return getCode(request, TginfoCode, cookieMap);
	}

	public static String getTginfoCode(HttpServletRequest request) {
		return getTginfoCode(request, getSaaSCookies(request));
	}

	public static String getOrgUsercode(HttpServletRequest request, Map<String, String> cookieMap) {
		return getCode(request, OrgUsercode_KEY, cookieMap);
	}

	public static String getTginfoCodeDomain(HttpServletRequest request) {
		return request.getHeader(TginfoCodeDomain);
	}

	/** 访问的域名 */
	public static String getRelDoamin(HttpServletRequest request, Map<String, String> cookieMap) {
		// Always the request's server name; the cookie map is not read.
		return request.getServerName();
	}

	public static String getTokenGroup(String proappCode, String tenantCode, String tginfoCode) {
		// Example: p1, t1 and no tginfo give p1-t1; with tginfo g, p1-t1-g.
		return proappCode + "-" + tenantCode + (StringUtils.isBlank(tginfoCode) ? "" : "-" + tginfoCode);
	}

	/** 请求头或cookie中的token */
	public static String getToKen(HttpServletRequest request, String group, Map<String, String> cookieMap) {
		String name = CookieToken + "-" + group;
		String token = request.getHeader(name);
		// Unlike getCode, this never reads a request parameter, only the header and then the
		// cookie.
		return StringUtils.isBlank(token) && null != cookieMap ? cookieMap.get(name) : token;
	}

	public static void putTokenCookie(HttpServletRequest request, HttpServletResponse response, InterBean interBean) {
		if (null != interBean && StringUtils.isNotBlank(interBean.getGroup())) {
			putCookie(response, CookieToken + "-" + interBean.getGroup(), interBean.getToken());
		}
	}

	/** 分组取自 putHeader 已写入响应的终端、租户、推广代码 */
	public static void putTokenCookie(HttpServletRequest request, HttpServletResponse response, String token) {
		// Must run after putProappHeader and putTenantHeader; otherwise getHeader returns null and
		// the cookie name contains the text null, for example saas-token-null-null.
		putCookie(response, CookieToken + "-" + getTokenGroup(response.getHeader(ProappCode), response.getHeader(TenantCode),
				response.getHeader(TginfoCode)), token);
	}

	private static void putCookie(HttpServletResponse response, String name, String value) {
		// A blank value writes no cookie at all, so an existing token cookie is never cleared
		// here.
		if (null == response || StringUtils.isBlank(value)) {
			return;
		}
		Cookie cookie = new Cookie(name, value);
		// Path / sends the cookie with every path of the site.
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	private static void putHeader(HttpServletResponse response, String name, String value) {
		if (null != response && StringUtils.isNotBlank(value)) {
			// setHeader replaces any earlier value of the same name, and a blank value leaves the
			// header untouched.
			response.setHeader(name, value);
		}
	}

	public static void putCookieKeyHeader(HttpServletRequest request, HttpServletResponse response, String cookieKey) {
		putHeader(response, CookieKey, cookieKey);
	}

	public static void putTenantHeader(HttpServletRequest request, HttpServletResponse response, String tenantCode) {
		putHeader(response, TenantCode, tenantCode);
	}

	public static void putProappHeader(HttpServletRequest request, HttpServletResponse response, String proappCode) {
		putHeader(response, ProappCode, proappCode);
	}

	public static void putMemberCodeHeader(HttpServletRequest request, HttpServletResponse response, String memberCode) {
		putHeader(response, MemberCcode, memberCode);
	}

	public static void putChannelCodeHeader(HttpServletRequest request, HttpServletResponse response, String channelCode) {
		putHeader(response, DelearchannelCode, channelCode);
	}

	public static void putProappEnvCodeHeader(HttpServletRequest request, HttpServletResponse response, String proappEnvCode) {
		putHeader(response, ProappEnvCode, proappEnvCode);
	}

	public static void putTginfoHeader(HttpServletRequest request, HttpServletResponse response, String tginfoCode) {
		putHeader(response, TginfoCode, tginfoCode);
	}

	public static void putProappEnvHeader(HttpServletRequest request, HttpServletResponse response, String oauthEnvCode) {
		putHeader(response, ProappEnv, oauthEnvCode);
	}

	public static void putOrgUsercodeHeader(HttpServletRequest request, HttpServletResponse response, String orgUsercode) {
		putHeader(response, OrgUsercode_KEY, orgUsercode);
	}

	/** 请求中的公司代码，没有则取session中的 */
	public static String getSessionCompany(HttpServletRequest request, HttpServletResponse response) {
		String companyCode = getCode(request, COMPANYCODE_KEY, getSaaSCookies(request));
		// getSession(false) only reads an existing session and never creates one.
		HttpSession session = request.getSession(false);
		if (StringUtils.isBlank(companyCode) && null != session) {
			companyCode = (String) session.getAttribute(COMPANYCODE_KEY);
		}
		return companyCode;
	}

	public static void setSessionCompany(HttpServletRequest request, HttpServletResponse response, String companyCode) {
		if (StringUtils.isBlank(companyCode)) {
			return;
		}
		// getSession() creates a session if none exists, and the code is also echoed in a response
		// header.
		request.getSession().setAttribute(COMPANYCODE_KEY, companyCode);
		putHeader(response, COMPANYCODE_KEY, companyCode);
	}

	public static UserSession getSession(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return null == session ? null : (UserSession) session.getAttribute(USER_SESSION);
	}

	/** 没有用户会话则清除 */
	public static void putSession(HttpServletRequest request, HttpServletResponse response, UserSession userSession) {
		if (null != userSession) {
			// Storing creates a session when needed; clearing uses getSession(false), so it never
			// creates one just to remove the attribute.
			request.getSession().setAttribute(USER_SESSION, userSession);
		} else if (null != request.getSession(false)) {
			request.getSession(false).removeAttribute(USER_SESSION);
		}
	}

	/** 缓存 key 中 域名[/contextPath]-环境 对应的值 */
	public static String getCacheComTenantCode(String key, String domain, String contextPath, String oauthEnvCode) {
		// Key example: domain a.com, contextPath shop and env e1 give a.com/shop-e1; a blank
		// contextPath gives a.com-e1.
		return SupDisUtil.getMap(key, domain + (StringUtils.isBlank(contextPath) ? "" : "/" + contextPath) + "-" + oauthEnvCode);
	}

	/** 终端-环境-租户 的认证配置 */
	public static OsOAuthConfigDomain getOsOAuthConfigDomain(String proappCode, String oauthEnvCode, String tenantCode, String host, String tginfoCode) {
		// The cache key uses only the terminal, environment and tenant.
		return DisUtil.getMapJson("OsOAuthConfig-proapp", proappCode + "-" + oauthEnvCode + "-" + tenantCode, OsOAuthConfigDomain.class);
	}

	/** scheme://host[:port] */
	public static String getRequestservice(HttpServletRequest request, String tenantCode) {
		int port = request.getServerPort();
		boolean defaultPort = ("http".equals(request.getScheme()) && 80 == port) || ("https".equals(request.getScheme()) && 443 == port);
		return request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
	}

	public static String getUrl(HttpServletRequest request) {
		String query = request.getQueryString();
		// getRequestURL has no query string, so it is added back after a ?.
		return request.getRequestURL() + (StringUtils.isBlank(query) ? "" : "?" + query);
	}

	public static String getRedurl(HttpServletRequest request, String url) {
		return null == url ? null : URLEncoder.encode(url, StandardCharsets.UTF_8);
	}

	public static Boolean isJsonRequest(HttpServletRequest request) {
		String accept = request.getHeader("Accept");
		// Any one of the three is enough: a .json path, an Accept header that mentions JSON, or an
		// AJAX header.
		return request.getRequestURI().endsWith(".json") || (null != accept && accept.contains("application/json"))
				|| "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
	}

	public static String getIpAddress(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		return StringUtils.isBlank(ip) ? request.getRemoteAddr() : ip.split(",")[0].trim();
	}
}
