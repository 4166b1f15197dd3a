/*
 * Per-request data the interceptor gathers: environment codes and login settings, tenant,
 * terminal, member, channel, the token and its cookie group, client host and ip, and the url with
 * its encoded redirect form.
 */
package cn.com.qj.bff.interceptor.bean;

import lombok.Data;

/** 请求的业务参数：环境、租户、终端、会员、渠道、token */
@Data
public class InterBean {

	private String oauthEnvCode;
	private String oauthEnvLoginconf;
	private String oauthParentEnvCode;
	private String oauthParentEnvLoginconf;
	private String tenantCode;
	private String proappCode;
	private String tginfoCode;
	private String orgUsercode;
	private String memberCode;
	private String channelCode;
	private String proappEnvCode;
	/**
	 * Suffix of the token cookie name saas-token-group; putTokenCookie writes nothing when it is
	 * blank.
	 */
	private String group;
	private String token;
	private String hostname;
	private String ip;
	private String url;
	private String redurl;
	private String msg;
}
