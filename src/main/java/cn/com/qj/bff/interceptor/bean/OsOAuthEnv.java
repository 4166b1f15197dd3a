/*
 * Environment record: its code, comma-separated User-Agent markers, and optionally a sign-in class
 * name.
 */
package cn.com.qj.bff.interceptor.bean;

import lombok.Data;

/** 环境：User-Agent 匹配串（逗号分隔）与登录配置（第三方认证类名） */
@Data
public class OsOAuthEnv {

	private String oauthEnvCode;
	private String oauthEnvMat;
	private String oauthEnvLoginconf;
}
