package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import cn.com.qj.bff.core.auth.UserSession;
import cn.com.qj.bff.core.thirdauthlogin.ThirdpartauthServer;

/**
 * Stand-in for a third-party sign-in service (WeChat and the like), which is not rebuilt: the code
 * comes as the request parameter "code", the user is made from it, and its sign-in signs in at once,
 * sending the browser back to the return url with a new code.
 */
public class ThirdpartauthStandIn implements ThirdpartauthServer {

	@Override
	public String getName() {
		return "standin";
	}

	@Override
	public String getauthcode(HttpServletRequest request) {
		return request.getParameter("code");
	}

	@Override
	public UserSession getUserinfo(String tenantCode, String code) {
		UserSession user = new UserSession();
		user.setTenantCode(tenantCode);
		user.setUserName(getName() + "-" + code);
		user.setUserCode(user.getUserName());
		return user;
	}

	@Override
	public String getWeChartUrl(String returnUrl, String name, String tenantCode) {
		return returnUrl + (returnUrl.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(UUID.randomUUID().toString(), StandardCharsets.UTF_8);
	}
}
