/*
 * Input to AuthService.check: url, terminal and tenant locate the permission entry, memberCode the
 * blacklist entry, and userSession feeds the login checks.
 */
package cn.com.qj.bff.core.auth;

import lombok.Data;

/** 权限校验参数 */
@Data
public class AuthCheck {

	private String tenantCode;
	private String proappCode;
	private String token;
	private String method;
	private String url;
	private String contextPath;
	private String memberCode;
	private UserSession userSession;
}
