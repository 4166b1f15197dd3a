/*
 * Builds the start and end access log rows for a request from its parameter map, the InterBean and
 * the AuthBean. Both entry points share one builder and differ only in the type text.
 */
package cn.com.qj.bff.interceptor.bean;

import java.util.Date;
import java.util.Map;

import cn.com.qj.bff.core.auth.AuthBean;
import cn.com.qj.bff.core.auth.UserSession;

import com.yqbsoft.laser.service.tool.util.JsonUtil;

/** 访问日志：请求开始与结束的记录 */
public class LogLogHandler {

	public static LogLogDomainBean logControlStart(Map<String, Object> map, InterBean interBean, AuthBean authBean) {
		return logControl("start", map, interBean, authBean);
	}

	public static LogLogDomainBean logControlEnd(Map<String, Object> map, InterBean interBean, AuthBean authBean) {
		return logControl("end", map, interBean, authBean);
	}

	/**
	 * interBean and authBean must not be null, since both are read without checks; logDate is the
	 * time the row is built, not the request time.
	 */
	private static LogLogDomainBean logControl(String logType, Map<String, Object> map, InterBean interBean, AuthBean authBean) {
		LogLogDomainBean logLogDomain = new LogLogDomainBean();
		logLogDomain.setLogType(logType);
		logLogDomain.setLogParam(JsonUtil.buildNonNullBinder().toJson(map));
		logLogDomain.setLogUrl(interBean.getUrl());
		logLogDomain.setTenantCode(interBean.getTenantCode());
		logLogDomain.setProappCode(interBean.getProappCode());
		logLogDomain.setLogIp(interBean.getIp());
		logLogDomain.setLogDate(new Date());
		UserSession userSession = authBean.getUserSession();
		// An anonymous request leaves the user fields null.
		if (null != userSession) {
			logLogDomain.setUserCode(userSession.getUserCode());
			logLogDomain.setUserName(userSession.getUserName());
		}
		return logLogDomain;
	}
}
