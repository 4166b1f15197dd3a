/*
 * Hook with one method that receives the request, response, request context and auth result; a
 * resource names its implementation by class name.
 */
package cn.com.qj.bff.interceptor.bean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cn.com.qj.bff.core.auth.AuthBean;

/** 扩展拦截器：部署方实现，类名配置在 PermissonList.customerInterceptor */
public interface ExtendInterceptor {

	void customerHandle(HttpServletRequest request, HttpServletResponse response, InterBean interBean, AuthBean authBean);
}
