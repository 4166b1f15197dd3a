package cn.com.qj.bff.core.auth;

import lombok.Data;

/** url 的资源与权限 */
@Data
public class PermissonList {

	/** 1：需要登录 */
	private Integer permissionLogin;
	/** 1：需要认证用户 */
	private Integer permissionAuth;
	/** 可访问的用户类型（逗号分隔），空则不限 */
	private String permissionQuality;
	/** 扩展拦截器类名 */
	private String customerInterceptor;
	/** 1：记录开始日志 */
	private Integer permissionLogStart;
	/** 1：记录结束日志 */
	private Integer permissionLogEnd;
}
