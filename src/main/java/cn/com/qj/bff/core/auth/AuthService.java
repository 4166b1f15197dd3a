/*
 * Checks tokens through the router and decides access for a url from two cache maps. checkOauth
 * turns a checkToken reply into a UserSession. check runs a fixed chain of tests whose first
 * failure sets the flag. The WeChat methods pass user data to the platform user service and return
 * its raw reply.
 */
package cn.com.qj.bff.core.auth;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import cn.com.qj.bff.common.send.PostParamMap;
import cn.com.qj.bff.common.service.HtmlIBaseService;

import com.alibaba.fastjson.JSON;
import com.yqbsoft.laser.service.esb.core.cache.dis.DisUtil;
import com.yqbsoft.laser.service.suppercore.cache.dis.SupDisUtil;
import com.yqbsoft.laser.service.tool.util.StringUtils;

/** 认证与权限：token 由平台用户服务校验，url 的资源与权限来自缓存 */
@Service
public class AuthService {

	@Autowired
	private HtmlIBaseService htmlIBaseService;

	/** token 有效则返回用户会话，否则null */
	public UserSession checkOauth(String token, String proappCode, String tenantCode) {
		PostParamMap<String, Object> pmap = new PostParamMap<String, Object>("um.user.checkToken");
		pmap.put("token", token);
		pmap.put("proappCode", proappCode);
		pmap.put("tenantCode", tenantCode);
		String rs = htmlIBaseService.send(pmap);
		// A blank reply covers both a failed call and a non-200 status from send; any other text
		// is parsed as JSON into the session.
		return StringUtils.isBlank(rs) ? null : JSON.parseObject(rs, UserSession.class);
	}

	/**
	 * 没有资源：PermissonList-url 中没有 url-终端-租户；黑名单：UmBlacklist-member 中有 会员-租户；
	 * 没有登录、没有认证、没有权限：按 PermissonList 的 permissionLogin、permissionAuth、permissionQuality
	 */
	public AuthBean check(AuthCheck authCheck) {
		AuthBean authBean = new AuthBean();
		// Key example: url /a.json, terminal p1 and tenant t1 give /a.json-p1-t1; no entry means
		// the url is not a known resource.
		PermissonList permissonList = DisUtil.getMapJson("PermissonList-url",
				authCheck.getUrl() + "-" + authCheck.getProappCode() + "-" + authCheck.getTenantCode(), PermissonList.class);
		authBean.setPermissonList(permissonList);
		UserSession userSession = authCheck.getUserSession();
		// Order matters, and the first matching branch wins: a missing resource comes before the
		// blacklist, then login, authentication and quality. For example, a url needing login with
		// no session gets the no-login flag even if it also needs authentication.
		if (null == permissonList) {
			authBean.setFlag(AuthBean.anthFlag_nr);
		} else if (StringUtils.isNotBlank(authCheck.getMemberCode())
				&& StringUtils.isNotBlank(SupDisUtil.getMap("UmBlacklist-member", authCheck.getMemberCode() + "-" + authCheck.getTenantCode()))) {
			authBean.setFlag(AuthBean.anthFlag_nb);
		} else if (Integer.valueOf(1).equals(permissonList.getPermissionLogin()) && (null == userSession || StringUtils.isBlank(userSession.getUserCode()))) {
			authBean.setFlag(AuthBean.anthFlag_nl);
		} else if (Integer.valueOf(1).equals(permissonList.getPermissionAuth()) && (null == userSession || !Boolean.TRUE.equals(userSession.getUserAuth()))) {
			authBean.setFlag(AuthBean.anthFlag_na);
		} else if (StringUtils.isNotBlank(permissonList.getPermissionQuality()) && (null == userSession || StringUtils.isBlank(userSession.getUserinfoQuality())
				|| Collections.disjoint(Arrays.asList(permissonList.getPermissionQuality().split(",")), Arrays.asList(userSession.getUserinfoQuality().split(","))))) {
			authBean.setFlag(AuthBean.anthFlag_np);
		} else {
			authBean.setFlag(AuthBean.anthFlag_pass);
		}
		return authBean;
	}

	/** 注册第三方用户，返回注册的用户名；用户已存在返回空 */
	public String registWeChart(UserSession userSession) {
		PostParamMap<String, Object> pmap = new PostParamMap<String, Object>("um.user.registWeChart");
		pmap.putParamToJson("userSession", userSession);
		// Returns the router's body as is, or null when the call fails.
		return htmlIBaseService.send(pmap);
	}

	/** 登录，返回含 tokenkey 的JSON */
	public String loginWeChart(String userName, String tenantCode) {
		PostParamMap<String, Object> pmap = new PostParamMap<String, Object>("um.user.loginWeChart");
		pmap.put("userName", userName);
		pmap.put("tenantCode", tenantCode);
		return htmlIBaseService.send(pmap);
	}
}
