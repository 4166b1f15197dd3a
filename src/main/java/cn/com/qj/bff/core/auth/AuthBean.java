/*
 * Holds the result of AuthService.check: one of the six flag codes, plus the permission entry that
 * was looked up and the caller's session.
 */
package cn.com.qj.bff.core.auth;

import lombok.Data;

/** 权限校验结果 */
@Data
public class AuthBean {

	/** 通过 */
	public static final int anthFlag_pass = 0;
	/** 没有资源 */
	public static final int anthFlag_nr = 1;
	/** 没有登录 */
	public static final int anthFlag_nl = 2;
	/** 没有权限 */
	public static final int anthFlag_np = 3;
	/** 没有认证 */
	public static final int anthFlag_na = 4;
	/** 黑名单 */
	public static final int anthFlag_nb = 5;

	/**
	 * Always one of the anthFlag_ constants, from 0 (pass) to 5 (blacklist).
	 */
	private int flag;
	private PermissonList permissonList;
	private UserSession userSession;
}
