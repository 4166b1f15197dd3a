/*
 * Holds four page addresses that refusals point users to: login, index, no-resource and
 * no-permission.
 */
package cn.com.qj.bff.interceptor.bean;

import lombok.Data;

/** 终端、环境、租户的认证配置：登录、首页、无资源、无权限地址 */
@Data
public class OsOAuthConfigDomain {

	private String oauthConfigUrl;
	private String oauthConfigIndexurl;
	private String oauthConfigNoresurl;
	private String oauthConfigNoperurl;
}
