/*
 * Contract for a third-party sign-in provider: take the authorization code from a request, turn it
 * into a UserSession for a tenant, and build the provider's login address.
 */
package cn.com.qj.bff.core.thirdauthlogin;

import javax.servlet.http.HttpServletRequest;

import cn.com.qj.bff.core.auth.UserSession;

/** 第三方认证：类名配置在 OsOAuthEnv.oauthEnvLoginconf 或 UserSession.loginUrl */
public interface ThirdpartauthServer {

	String getName();

	/** 请求中的第三方授权码 */
	String getauthcode(HttpServletRequest request);

	/** 授权码对应的用户 */
	UserSession getUserinfo(String tenantCode, String code);

	/** 第三方登录地址，登录后回到 returnUrl */
	String getWeChartUrl(String returnUrl, String name, String tenantCode);
}
