/*
 * Spring MVC interceptor that runs the base class's permission check before each handler and stops
 * the request when that check fails. Otherwise it stores the resolved service name, the context
 * path and the servlet path as request attributes. When a user session exists, it looks up the
 * request's host name in a cached domain map; on a hit it overwrites the session's parent and
 * channel codes and saves the session back. After the handler it calls the base class's end hook.
 */
package cn.com.qj.bff.springmvc.interceptor;

import cn.com.qj.bff.core.auth.UserSession;
import cn.com.qj.bff.interceptor.service.BaseInterUtil;
import cn.com.qj.bff.interceptor.service.BaseIntercepter;
import cn.com.qj.bff.springmvc.bean.TmProappEnv;

import com.alibaba.fastjson.JSON;
import com.yqbsoft.laser.service.esb.core.cache.dis.DisUtil;
import com.yqbsoft.laser.service.tool.util.StringUtils;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class SpringMVCInterceptor extends BaseIntercepter implements HandlerInterceptor {

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		long s = System.currentTimeMillis();
        logger.info("======请求url======", request.getServletPath()+":"+request.getMethod()+"="+request.getCharacterEncoding()+"="+request.getContentType());
        boolean flag = this.filterPer(request, response);
        //认证失败
        if (!flag) {
            // Returning false makes the dispatcher skip the handler, this interceptor's postHandle
            // and any remaining interceptors.
            return flag;
        }
        //获取提供服务名
        String servername = getRequestservice(request, getTenantCode(request));
        String sysAppContextPath = request.getContextPath();
        String requestUrl = request.getServletPath();
        // These are set only after the permission check passes, for use by later handlers or views
        // of this request.
        request.setAttribute("path_servername", servername);
        request.setAttribute("sysAppContextPath", sysAppContextPath);
        request.setAttribute("requestUrl", requestUrl);
        long s1 = System.currentTimeMillis();
        logger.debug("====preHandle====", s1-s);
        logger.info("======请求服务名======", request.getServerName()+":"+request.getMethod()+"="+request.getCharacterEncoding()+"="+request.getContentType());

        UserSession userSession = BaseInterUtil.getSession(request);
        if (userSession!=null){
            // The whole cached map is fetched on each request that has a session; it is keyed by
            // server host name, with values holding TmProappEnv as JSON.
            Map<String, String> cacheEnvDomain = DisUtil.getMapAll("TmProappEnv-domain");
            tryPutSession(request, response, userSession, cacheEnvDomain);

        }
        
        return true;
	}

    private void tryPutSession(HttpServletRequest request, HttpServletResponse response, UserSession userSession, Map<String, String> cacheEnvDomain) {
        // A null map, or no non-blank entry for this host, leaves the session untouched.
        if (cacheEnvDomain!=null &&  StringUtils.isNotBlank(cacheEnvDomain.get(request.getServerName()))){
            TmProappEnv tmProappEnv = JSON.parseObject(cacheEnvDomain.get(request.getServerName()), TmProappEnv.class);
            userSession.setUserinfoParentCode(tmProappEnv.getMemberCode());
            userSession.setUserinfoChannelcode(tmProappEnv.getChannelCode());
            // Writes the updated session back through the same helper that supplied it.
            BaseInterUtil.putSession(request, response, userSession);
            BaseInterUtil.getSession(request);

        }
    }

    @Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
		long s = System.currentTimeMillis();
		// postHandle runs only when the handler returned without throwing, and before any view is
		// rendered.
		filterEnd(request, response);
        long s1 = System.currentTimeMillis();
        logger.debug("====postHandle====", s1-s);
	}
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // ex is non-null only when request processing ended with an exception; otherwise nothing
        // is logged.
        if (null != ex) {
            logger.error(ex);
        }
    }
	
	/**************************************************************************************
	 * 
	 * 功能描述: 将请求参数（url参数）转换为url拼接成String字符串
	 * 
	 *************************************************************************************/
    @SuppressWarnings("unchecked")
	private String assemblyRequestUrlParams(HttpServletRequest request) {  
        logger.debug("url:"+request.getRequestURI());
        // Builds a query-string form of the parameters and also stores each one as a request
        // attribute whose name has its dots removed. For example, a single parameter user.name=tom
        // yields "user.name=tom" and sets attribute "username" to "tom".
        Map<String, String[]> map = request.getParameterMap();  
        Iterator<String> key = map.keySet().iterator();  
        StringBuffer sb = new StringBuffer();  
        while (key.hasNext()) {  
            String k = key.next();  
            if(StringUtils.isBlank(k)){
                continue;
            }
            String[] value = map.get(k);  
            if(null==value){
                continue;
            }
            if(value.length == 1){  
                String temp = "";  
                // A null or empty first value is written as an empty string.
                if(!StringUtils.isEmpty(value[0]))  
                    temp = value[0];  
                sb.append(k).append("=").append(temp).append("&");  
                request.setAttribute(k.replace(".", ""), temp);
                continue;  
            } 
            if(value.length == 0){ 
                // Per the Servlet API, setting a null attribute removes any attribute of that
                // name.
                request.setAttribute(k.replace(".", ""),null);  
                continue;  
            }
            if(value.length > 1) {  
                sb.append(k).append("=").append(value).append("&");  
                request.setAttribute(k.replace(".", ""), value);
                continue;  
            }
        }
        // Drops the trailing '&'; with no usable parameters the result is the empty string.
        if(sb.length() > 0)  
            return sb.substring(0, sb.length()-1);  
        return sb.toString();  
	}

}
