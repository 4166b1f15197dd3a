/*
 * One access log row: type start or end, url, request parameters as JSON, tenant, terminal, user,
 * client ip and time.
 */
package cn.com.qj.bff.interceptor.bean;

import java.util.Date;

import lombok.Data;

/** 访问日志记录 */
@Data
public class LogLogDomainBean {

	private String logType;
	private String logUrl;
	private String logParam;
	private String tenantCode;
	private String proappCode;
	private String userCode;
	private String userName;
	private String logIp;
	private Date logDate;
}
