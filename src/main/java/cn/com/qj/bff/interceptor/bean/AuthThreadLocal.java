/*
 * Keeps the check result and request data as request attributes rather than thread locals. They
 * live exactly as long as the request, and preHandle and postHandle can share them even on
 * different threads.
 */
package cn.com.qj.bff.interceptor.bean;

import javax.servlet.http.HttpServletRequest;

import cn.com.qj.bff.core.auth.AuthBean;

/** 本次请求的 AuthBean 与 InterBean，保存在请求中，postHandle 再取 */
public class AuthThreadLocal {

	/**
	 * Prefixed with the class name, so the keys don't clash with other attributes; the getters
	 * return null if setAuthBean was never called for this request.
	 */
	private static final String AUTH_BEAN = AuthThreadLocal.class.getName() + ".authBean";
	private static final String INTER_BEAN = AuthThreadLocal.class.getName() + ".interBean";

	public static void setAuthBean(HttpServletRequest request, AuthBean authBean, InterBean interBean) {
		request.setAttribute(AUTH_BEAN, authBean);
		request.setAttribute(INTER_BEAN, interBean);
	}

	public static AuthBean getAuthBean(HttpServletRequest request) {
		return (AuthBean) request.getAttribute(AUTH_BEAN);
	}

	public static InterBean getInterBean(HttpServletRequest request) {
		return (InterBean) request.getAttribute(INTER_BEAN);
	}
}
