/*
 * Drives the request interceptor's steps one at a time against a cache file rewritten before each
 * test and a RouterServer that collects posted log records. The cache seeds User-Agent
 * environments, domain-to-app entries, resource rules, a blacklist, refusal pages, quality lists
 * and a company tree, and each assertion follows one path through those entries. Logins go through
 * AuthService, so the tokens are ones the interceptor can resolve. Private checks are reached by
 * reflection.
 */
package cn.com.qj.bff.interceptor.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import cn.com.qj.bff.core.auth.AuthBean;
import cn.com.qj.bff.core.auth.AuthService;
import cn.com.qj.bff.core.auth.PermissonList;
import cn.com.qj.bff.core.auth.UserSession;
import cn.com.qj.bff.interceptor.bean.AuthThreadLocal;
import cn.com.qj.bff.interceptor.bean.ExtendInterceptor;
import cn.com.qj.bff.interceptor.bean.InterBean;
import cn.com.qj.bff.springmvc.interceptor.SpringMVCInterceptor;
import standin.RouterServer;

import com.yqbsoft.laser.service.esb.core.cache.dis.DisUtil;
import com.yqbsoft.laser.service.tool.util.JsonUtil;

/** Everything behind the licence check, called on the interceptor bean that WebConfig makes. */
@SpringBootTest
class BaseIntercepterTest {

	/**
	 * Created in a static block so the router's port is known before the dynamic property below is
	 * read at context start; checked failures are wrapped because a static initializer cannot
	 * throw them.
	 */
	static final Path CACHE;
	static final RouterServer ROUTER;
	static {
		try {
			CACHE = Files.createTempDirectory("bff").resolve("cache.json");
			ROUTER = new RouterServer(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@DynamicPropertySource
	static void router(DynamicPropertyRegistry registry) {
		// Router calls from the context go to the local RouterServer.
		registry.add("laser.router.url", () -> "http://localhost:" + ROUTER.getPort() + "/");
	}

	@AfterAll
	static void stop() {
		ROUTER.stop();
	}

	@Autowired
	SpringMVCInterceptor interceptor;
	@Autowired
	AuthService authService;

	/**
	 * JUnit makes a new instance per test method, so each test starts with an empty response;
	 * refusal replaces it on each call.
	 */
	MockHttpServletResponse response = new MockHttpServletResponse();

	@BeforeEach
	void cache() throws Exception {
		System.setProperty("laser.cache.file", CACHE.toString());
		Files.write(CACHE, ("{'OsOAuthEnv-oauthEnvMat':[{'oauthEnvCode':'pc','oauthEnvMat':'Windows,Mac'},"
				+ "{'oauthEnvCode':'wx','oauthEnvMat':'MicroMessenger','oauthEnvLoginconf':'standin.ThirdpartauthStandIn'}],"
				+ "'TmProappEnv-domain-code':{'shop.test-pc':'app1,t1,m1,c1,env1','shop.test-wx':'app1,t1,m1,c1,env2'},"
				+ "'TmProoapp-domain':{'two.test-pc':'app2,t2'},"
				+ "'TmProappEnv-domain':{'shop.test':{'memberCode':'m9','channelCode':'c9'}},"
				+ "'PermissonList-url':{'/web/x.json-app1-t1':{},'/web/login.json-app1-t1':{'permissionLogin':1},"
				+ "'/web/auth.json-app1-t1':{'permissionAuth':1},'/web/vip.json-app1-t1':{'permissionQuality':'vip,gold'}},"
				+ "'UmBlacklist-member':{'bad-t1':'1'},"
				+ "'OsOAuthConfig-proapp':{'app1-pc-t1':{'oauthConfigUrl':'/login','oauthConfigIndexurl':'/index','oauthConfigNoresurl':'/nores','oauthConfigNoperurl':'/noper'}},"
				+ "'UmQualityProapp-list':{'buy-t1':['app1'],'vip-00000000':['app3']},'UmQualityProapp-model':{'buy-app1-t1':'1'},"
				+ "'CmsTginfo-mem':{'tg1-t1':'m1','tg2-t1':'m2'},'OrgEmployee-userinfoCode':{'p1-t1':'co1'},"
				+ "'OrgCompany-companyCode':{'co1-t1':'m0','co2-t1':'m1'},'OrgCompany-companyPcode':{'co1-t1':'co2'}}").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Mock requests do not derive the servlet path from the URI, so it is set to match.
	 */
	MockHttpServletRequest request(String host, String path, String userAgent) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
		request.setServerName(host);
		request.setServletPath(path);
		request.addHeader("User-Agent", userAgent);
		request.addHeader("Accept", "application/json");
		request.setCharacterEncoding("UTF-8");
		return request;
	}

	String login(UserSession user) {
		authService.registWeChart(user);
		// The login reply is JSON whose tokenkey is the token the interceptor accepts.
		return JsonUtil.buildNonNullBinder().getJsonToMap(authService.loginWeChart(user.getUserName(), user.getTenantCode()), String.class, String.class)
				.get("tokenkey");
	}

	/**
	 * Tenant t1 matches the -t1 suffix on the cache keys.
	 */
	UserSession user(String userCode, String quality) {
		UserSession user = new UserSession();
		user.setTenantCode("t1");
		user.setUserName(userCode);
		user.setUserCode(userCode);
		user.setUserinfoQuality(quality);
		return user;
	}

	@Test
	void requestContextFromUserAgentDomainAndCookieGoesIntoHeaders() {
		MockHttpServletRequest request = request("shop.test", "/web/x.json", "Mozilla (Windows NT 10.0)");
		request.setCookies(new Cookie("saas-token-app1-t1", "tok"));
		request.addHeader("companyCode", "co7");
		InterBean interBean = interceptor.mackeInterBean(request);
		// Trace: Windows in the User-Agent selects env pc, shop.test-pc gives app1,t1,m1,c1,env1,
		// the group is app1-t1, and the token comes from the cookie saas-token-app1-t1.
		assertEquals("pc|app1|t1|m1|c1|env1|app1-t1|tok", String.join("|", interBean.getOauthEnvCode(), interBean.getProappCode(),
				interBean.getTenantCode(), interBean.getMemberCode(), interBean.getChannelCode(), interBean.getProappEnvCode(),
				interBean.getGroup(), interBean.getToken()));
		// The full request URL, URL-encoded.
		assertEquals("http%3A%2F%2Fshop.test%2Fweb%2Fx.json", interBean.getRedurl());
		interceptor.putHeader(request, response, interBean);
		assertEquals("t1|app1|m1|c1|env1|pc|co7", String.join("|", response.getHeader("tenantCode"), response.getHeader("proappCode"),
				response.getHeader("memberCode"), response.getHeader("channelCode"), response.getHeader("proappEnvCode"),
				response.getHeader("proappEnv"), response.getHeader("companyCode")));
		// companyCode from the request header is copied both to a response header and to the
		// session.
		assertEquals("co7", request.getSession().getAttribute("companyCode"));
	}

	@Test
	void makeTenantRefusesUnknownEnvironmentsAndDomains() {
		// No environment marker appears in curl/8, so no context is built.
		assertNull(interceptor.mackeInterBean(request("shop.test", "/web/x.json", "curl/8")));
		MockHttpServletRequest unknown = request("other.test", "/web/x.json", "Windows");
		unknown.addHeader("proappCode", "app1");
		unknown.addHeader("tenantCode", "t1");
		// An unknown domain gives 异常访问5 when app and tenant come as headers, and plain 异常访问 when
		// they are absent.
		assertEquals("异常访问5", interceptor.mackeInterBean(unknown).getMsg());
		assertEquals("异常访问", interceptor.mackeInterBean(request("other.test", "/web/x.json", "Windows")).getMsg());
		// two.test-pc maps only to app2,t2; the tenant parameter t2 matches and is used.
		MockHttpServletRequest two = request("two.test", "/web/x.json", "Windows");
		two.addParameter("tenantCode", "t2");
		assertEquals("t2", interceptor.mackeInterBean(two).getTenantCode());
		two.setCookies(new Cookie("tenantCode", "t3"));
		two.removeParameter("tenantCode");
		// With tenantCode only in a cookie, holding t3, the message is 异常访问1.
		assertEquals("异常访问1", interceptor.mackeInterBean(two).getMsg());
	}

	@Test
	void sessionTakesParentMemberAndChannelOfTheDomainAndTokenCookies() {
		MockHttpServletRequest request = request("shop.test", "/web/x.json", "Windows");
		UserSession user = user("u1", "buy");
		interceptor.putSession(request, response, user);
		// The private tryPutSession fills parent member and channel from the shop.test entry of
		// TmProappEnv-domain: m9 and c9.
		ReflectionTestUtils.invokeMethod(interceptor, "tryPutSession", request, response, user,
				DisUtil.getMapAll("TmProappEnv-domain"));
		UserSession session = interceptor.getSession(request);
		assertEquals("m9|c9", session.getUserinfoParentCode() + "|" + session.getUserinfoChannelcode());
		InterBean interBean = interceptor.mackeInterBean(request);
		interBean.setToken("tok");
		interceptor.putTokenCookie(request, response, interBean);
		assertEquals("tok", response.getCookie("saas-token-app1-t1").getValue());
		// The cookie name is exposed to the client in the cookieKey header.
		BaseInterUtil.putCookieKeyHeader(request, response, BaseInterUtil.CookieToken + "-" + interBean.getGroup());
		assertEquals("saas-token-app1-t1", response.getHeader("cookieKey"));
		// A null user clears the session.
		interceptor.putSession(request, response, null);
		assertNull(interceptor.getSession(request));
	}

	AuthBean checkPer(String path, String token) {
		return checkPer(path, token, "good");
	}

	/**
	 * The token is sent as a header named like the cookie; blakmemberCode feeds the blacklist
	 * lookup, so bad hits bad-t1 and good hits nothing.
	 */
	AuthBean checkPer(String path, String token, String memberCode) {
		MockHttpServletRequest request = request("shop.test", path, "Windows");
		if (null != token) {
			request.addHeader("saas-token-app1-t1", token);
		}
		request.addParameter("blakmemberCode", memberCode);
		return interceptor.checkPer(request, interceptor.mackeInterBean(request));
	}

	@Test
	void checkPerGivesTheSessionOfTheTokenAndTheRulesOfTheResource() {
		String token = login(user("u1", "buy"));
		// The rule for /web/x.json is empty, so the token's session is attached and the flag is
		// pass.
		AuthBean pass = checkPer("/web/x.json", token);
		assertEquals(AuthBean.anthFlag_pass, pass.getFlag());
		assertEquals("u1", pass.getUserSession().getUserCode());
		assertNotNull(pass.getPermissonList());
		// An unknown token gives no session.
		assertNull(checkPer("/web/x.json", "forged").getUserSession());
		// No rule for none.json gives nr; the blacklisted member gives nb.
		assertEquals(AuthBean.anthFlag_nr, checkPer("/web/none.json", token).getFlag());
		assertEquals(AuthBean.anthFlag_nb, checkPer("/web/x.json", token, "bad").getFlag());
		// permissionLogin 1 refuses without a token and passes with one.
		assertEquals(AuthBean.anthFlag_nl, checkPer("/web/login.json", null).getFlag());
		assertEquals(AuthBean.anthFlag_pass, checkPer("/web/login.json", token).getFlag());
		// permissionAuth 1 refuses this logged-in user with na.
		assertEquals(AuthBean.anthFlag_na, checkPer("/web/auth.json", token).getFlag());
		// permissionQuality vip,gold: buy shares no entry and gets np, while buy,gold shares gold
		// and passes.
		assertEquals(AuthBean.anthFlag_np, checkPer("/web/vip.json", token).getFlag());
		assertEquals(AuthBean.anthFlag_pass, checkPer("/web/vip.json", login(user("u2", "buy,gold"))).getFlag());
	}

	/**
	 * Builds an auth result with the given flag on a fresh response, so the body holds only this
	 * refusal; every refusal must return false and store upUrl in the session.
	 */
	String refusal(int flag, UserSession userSession) throws Exception {
		MockHttpServletRequest request = request("shop.test", "/web/x.json", "Windows");
		AuthBean authBean = new AuthBean();
		authBean.setFlag(flag);
		authBean.setUserSession(userSession);
		response = new MockHttpServletResponse();
		assertFalse(interceptor.filterAuthBean(request, response, authBean, interceptor.mackeInterBean(request)));
		assertNotNull(request.getSession().getAttribute("upUrl"));
		return response.getContentAsString();
	}

	void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text.contains(part), text);
		}
	}

	@Test
	void filterAuthBeanAnswersEachRefusalWithTheOAuthConfigUrls() throws Exception {
		// The page addresses come from OsOAuthConfig-proapp under app1-pc-t1; they sit in a JSON
		// string inside the body, hence the escaped quotes.
		assertContains(refusal(AuthBean.anthFlag_nr, null), "\"errCode\":\"noresource\"", "资源不存在1", "\\\"norul\\\":\\\"/nores\\\"");
		assertContains(refusal(AuthBean.anthFlag_nl, null), "未登录", "\\\"norul\\\":\\\"/login\\\"", "\\\"indexurl\\\":\\\"/index\\\"");
		assertContains(refusal(AuthBean.anthFlag_np, null), "没有权限", "\\\"norul\\\":\\\"/noper\\\"");
		// na and nb both point to the no-permission page.
		assertContains(refusal(AuthBean.anthFlag_na, null), "没有认证", "/noper");
		assertContains(refusal(AuthBean.anthFlag_nb, null), "黑名单", "/noper");
		UserSession guest = new UserSession();
		guest.setLoginUrl("/signin");
		// A session with a plain login address gets the re-login message, with that address as
		// uri.
		assertContains(refusal(AuthBean.anthFlag_nl, guest), "请重新登录", "\"uri\":\"/signin\"");
		// A login address that names a sign-in class instead leads to a redirect back to the
		// request URL with a code parameter.
		guest.setLoginUrl("standin.ThirdpartauthStandIn");
		refusal(AuthBean.anthFlag_nl, guest);
		assertTrue(response.getRedirectedUrl().startsWith("http://shop.test/web/x.json?code="), response.getRedirectedUrl());
		// A fresh AuthBean with an empty context is let through.
		assertTrue(interceptor.filterAuthBean(request("shop.test", "/web/x.json", "Windows"), response, new AuthBean(), new InterBean()));
	}

	boolean invoke(String name, Object... args) {
		return ReflectionTestUtils.invokeMethod(interceptor, name, args);
	}

	@Test
	void userChecksOfQualityTginfoAndTheSwitchToTheSecondUser() {
		// No quality passes; buy is listed only for app1 under t1, so app2 fails; vip has no t1
		// list yet passes for app3.
		assertTrue(invoke("checkquality", null, "app1", "t1"));
		assertFalse(invoke("checkquality", "buy", "app2", "t1"));
		assertTrue(invoke("checkquality", "vip", "app3", "t1"));
		UserSession user = user("u1", "buy");
		user.setUserPcode("p1");
		// The cache links tg1 to m1 and the chain p1 to co1 (m0) to parent co2 (m1); tg1 is
		// expected to pass, and tg2 (m2) to fail until m2 is in the parent map.
		assertTrue(invoke("checkTginfo", "buy", "app1", "tg1", "t1", user));
		assertFalse(invoke("checkTginfo", "buy", "app1", "tg2", "t1", user));
		user.setUserinfoParentMap(Collections.singletonMap("m2", "x"));
		assertTrue(invoke("checkTginfo", "buy", "app1", "tg2", "t1", user));
		// buy on app9 has no UmQualityProapp-model entry, and a user with no company passes.
		assertTrue(invoke("checkTginfo", "buy", "app9", "tg2", "t1", user("u3", "buy")));

		MockHttpServletRequest request = request("shop.test", "/web/x.json", "Windows");
		// Context headers are put on the response before the switch.
		interceptor.putHeader(request, response, interceptor.mackeInterBean(request));
		UserSession two = user("u2", "vip");
		two.setTicketTokenid("tok2");
		user.setTwoUserSessionBean(two);
		user.setTwoUserSessionTockid("tok2");
		ReflectionTestUtils.invokeMethod(interceptor, "exchangeUser", user, request, response);
		// After exchangeUser, the first session carries the second user's code and quality and
		// records its token, and the token cookie holds tok2.
		assertEquals("u2|vip|tok2", user.getUserCode() + "|" + user.getUserinfoQuality() + "|" + user.getOneUserSessionTockid());
		assertEquals("tok2", response.getCookie("saas-token-app1-t1").getValue());
	}

	@Test
	void accessLogSendsStartAndEndRecordsToTheRouter() throws Exception {
		MockHttpServletRequest request = request("shop.test", "/web/x.json", "Windows");
		request.addParameter("q", "v");
		InterBean interBean = interceptor.mackeInterBean(request);
		AuthBean authBean = new AuthBean();
		authBean.setPermissonList(new PermissonList());
		authBean.getPermissonList().setPermissionLogStart(1);
		authBean.setUserSession(user("u1", "buy"));
		// permissionLogStart 1 asks for the start record; the end record needs permissionLogEnd
		// and the thread-local auth state set before postHandle.
		interceptor.LogStart(request, response, interBean, authBean);
		authBean.getPermissonList().setPermissionLogEnd(1);
		AuthThreadLocal.setAuthBean(request, authBean, interBean);
		interceptor.postHandle(request, response, null, null);
		// Records can arrive after the calls return, so the test polls for up to 100 times 50 ms;
		// their order is not fixed, so the start record is found by content.
		for (int i = 0; i < 100 && ROUTER.logs.size() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, ROUTER.logs.size());
		String start = ROUTER.logs.get(ROUTER.logs.get(0).contains("\"logType\":\"start\"") ? 0 : 1);
		assertContains(start, "\"logType\":\"start\"", "\"logParam\":\"{\\\"q\\\":\\\"v\\\"}\"", "\"logUrl\":\"http://shop.test/web/x.json\"",
				"\"tenantCode\":\"t1\"", "\"userCode\":\"u1\"", "\"logIp\":\"127.0.0.1\"");
		assertTrue(String.join("", ROUTER.logs).contains("\"logType\":\"end\""));
	}

	@Test
	void thirdPartySignInGivesAWorkingToken() {
		MockHttpServletRequest request = request("shop.test", "/web/x.json", "MicroMessenger");
		request.addParameter("code", "c1");
		// MicroMessenger selects env wx, whose oauthEnvLoginconf names a sign-in class; with code
		// c1 in the request, context building returns a token that AuthService resolves to user
		// standin-c1.
		String token = interceptor.mackeInterBean(request).getToken();
		assertEquals("standin-c1", authService.checkOauth(token, "app1", "t1").getUserName());
		// A second call with the same code still yields a token.
		assertNotNull(interceptor.mackeInterBean(request).getToken());
	}

	/**
	 * Public and static, so it has a public no-argument constructor; it records the context it was
	 * handed.
	 */
	public static class Recorder implements ExtendInterceptor {
		@Override
		public void customerHandle(HttpServletRequest request, HttpServletResponse response, InterBean interBean, AuthBean authBean) {
			request.setAttribute("extended", interBean);
		}
	}

	@Test
	void extensionInterceptorNamedByTheResourceIsCalled() {
		MockHttpServletRequest request = request("shop.test", "/web/x.json", "Windows");
		AuthBean authBean = new AuthBean();
		authBean.setPermissonList(new PermissonList());
		authBean.getPermissonList().setCustomerInterceptor(Recorder.class.getName());
		InterBean interBean = new InterBean();
		// The hook named in customerInterceptor must receive this very InterBean.
		interceptor.extendInterceptor(request, response, interBean, authBean);
		assertSame(interBean, request.getAttribute("extended"));
	}
}
