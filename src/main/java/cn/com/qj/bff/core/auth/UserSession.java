/*
 * Serializable user session, parsed from the checkToken reply and kept in the HTTP session by
 * BaseInterUtil.putSession. Beyond the user's own codes, it can carry a second session and a map
 * of other users' sessions.
 */
package cn.com.qj.bff.core.auth;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/** 用户会话 */
@Data
public class UserSession implements Serializable {

	/**
	 * The session is stored in the HttpSession, so this fixes the serialized form across class
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String tenantCode;
	private String userCode;
	private String userName;
	private String userPcode;
	private String userinfoQuality;
	private String userinfoParentCode;
	private String userinfoChannelcode;
	private Map<String, String> userinfoParentMap;
	/** 是否认证用户 */
	private Boolean userAuth;
	private String ticketTokenid;
	/** 登录地址：url 或第三方认证类名 */
	private String loginUrl;
	private String oneUserSessionTockid;
	private String twoUserSessionTockid;
	private UserSession twoUserSessionBean;
	/** userCode 对应的其他用户 */
	private Map<String, UserSession> userMap;

	/**
	 * Returns null when userMap is absent or has no entry for the code.
	 */
	public UserSession getUserSession(String userCode) {
		return null == userMap ? null : userMap.get(userCode);
	}
}
