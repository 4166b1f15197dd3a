/*
 * Carries the error code, message and request uri; Lombok adds accessors and both constructors.
 */
package cn.com.qj.bff.core.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 拦截器拒绝时返回的JSON */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HtmlJsonReBean {

	private String errCode;
	private String errMsg;
	private String uri;
}
