/*
 * Member and channel codes that a domain maps to in the cache.
 */
package cn.com.qj.bff.springmvc.bean;

import lombok.Data;

/** 域名对应的终端环境：会员与渠道 */
@Data
public class TmProappEnv {

	private String memberCode;
	private String channelCode;
}
