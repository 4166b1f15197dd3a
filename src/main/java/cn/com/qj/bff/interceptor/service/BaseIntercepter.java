/*
 * Decides whether an incoming servlet request may proceed, and writes the rejection itself when it
 * may not. filterPer resolves the request's environment, tenant, terminal and tginfo codes into an
 * InterBean from headers, cookies and cache lookups keyed by domain and context path. It then
 * resolves the user session through AuthService and applies license, tenant, quality, ownership,
 * member-code and flag checks in a fixed order, rejecting through a JSON body or an HTML script
 * redirect. On success it stores the beans in AuthThreadLocal, which filterEnd later reads to
 * write the end log. Third-party login servers are created by reflection and cached in a static
 * map shared by all instances.
 */
package cn.com.qj.bff.interceptor.service;

import cn.com.qj.bff.common.send.PostParamMap;
import cn.com.qj.bff.common.service.HtmlIBaseService;
import cn.com.qj.bff.core.auth.AuthBean;
import cn.com.qj.bff.core.auth.AuthCheck;
import cn.com.qj.bff.core.auth.AuthService;
import cn.com.qj.bff.core.auth.PermissonList;
import cn.com.qj.bff.core.auth.UserSession;
import cn.com.qj.bff.core.bean.HtmlJsonReBean;
import cn.com.qj.bff.core.intercepter.AbstractIntercepter;
import cn.com.qj.bff.core.thirdauthlogin.ThirdpartauthServer;
import cn.com.qj.bff.interceptor.bean.AuthThreadLocal;
import cn.com.qj.bff.interceptor.bean.ExtendInterceptor;
import cn.com.qj.bff.interceptor.bean.InterBean;
import cn.com.qj.bff.interceptor.bean.LogLogDomainBean;
import cn.com.qj.bff.interceptor.bean.LogLogHandler;
import cn.com.qj.bff.interceptor.bean.OsOAuthConfigDomain;
import cn.com.qj.bff.interceptor.bean.OsOAuthEnv;

import com.yqbsoft.laser.service.esb.core.cache.dis.DisUtil;
import com.yqbsoft.laser.service.suppercore.cache.dis.SupDisUtil;
import com.yqbsoft.laser.service.suppercore.router.TmTenantReDomain;
import com.yqbsoft.laser.service.tool.util.BeanUtils;
import com.yqbsoft.laser.service.tool.util.DateUtil;
import com.yqbsoft.laser.service.tool.util.JsonUtil;
import com.yqbsoft.laser.service.tool.util.ListUtil;
import com.yqbsoft.laser.service.tool.util.MapUtil;
import com.yqbsoft.laser.service.tool.util.StringUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Apart from the private checks, most steps are protected methods that delegate to BaseInterUtil,
 * so a subclass can replace any single step of the filterPer pipeline.
 */
public abstract class BaseIntercepter extends AbstractIntercepter{

    /**
     * Prefix of every logger key written by this class, for example BaseIntercepter.tenant.
     */
    private String sys_code = "BaseIntercepter";
    /**
     * Used only by saveLogLog, to post log records asynchronously.
     */
    @Autowired
    private HtmlIBaseService htmlIBaseService;
    
    /**
     * Static, so every instance and subclass shares one ThirdpartauthServer per class name. The
     * concurrent map lets parallel requests read and insert safely. Two requests that both miss
     * may each create an instance, and the later put wins.
     */
    private static final Map<String,Object> thirdAuthLoginMap = new ConcurrentHashMap<String, Object>();
    /** 
     * 1、是否配置拦截器
     * 2、是否配置拦截器class
     * 3、class是否存在
     * 4、是否通过
     */
    protected void extend(HttpServletRequest request, HttpServletResponse response,InterBean interBean,AuthBean authBean){
    	// Runs a per-permission custom interceptor named in the PermissonList. Without a session
    	// bean, request, response, permission list or class name it does nothing. A new instance
    	// is created on every call, unlike the cached third-party servers.
    	if(null==authBean||null==request||null==response) {
    		return ;
    	}
    	PermissonList permissonList=authBean.getPermissonList();
    	if(null==permissonList) {
    		return ;
    	}
    	String className=permissonList.getCustomerInterceptor();
    	if(StringUtils.isBlank(className)) {
    		return ;
    	}
    	// Only names with a dot after the first character are loaded, so com.x.MyInter is used
    	// while MyInter or .MyInter are ignored.
    	if(className.indexOf(".")>0) {//全路径
    		try {
				Class<?> clazz=Class.forName(className);
				// newInstance needs an accessible no-argument constructor, and the cast fails if
				// the class does not implement ExtendInterceptor. Both failures land in the catch,
				// are logged, and the request continues.
				ExtendInterceptor extendInterceptor=(ExtendInterceptor) clazz.newInstance();
				if(null!=extendInterceptor) {
					extendInterceptor.customerHandle(request, response, interBean, authBean);
				}
			} catch (Exception e) {
				logger.error("extend", "e", e);
			}
    	}
    }
    
    /**
     * Resolves sessions in checkPer and getUserSession, and registers and logs in third-party
     * users in userProcessing.
     */
    @Autowired
    public AuthService authService;
    
    /**
     * Sends the record to the log.log.saveLog service, with the bean serialised as JSON under
     * logLogDomainBean. Because the send is async, the response is not held up by logging.
     */
    protected void saveLogLog(LogLogDomainBean logLogDomain){
        PostParamMap<String, Object> pmap=new PostParamMap<String, Object>("log.log.saveLog");
        pmap.putParamToJson("logLogDomainBean", logLogDomain);
        htmlIBaseService.sendMesReBeanInAsync(pmap);
    }
    
    protected String getRequestservice(HttpServletRequest request,String tenantCode) {
    	return BaseInterUtil.getRequestservice(request, tenantCode);
    }
    
    /**
     * Every rejection goes through here. A JSON-style request gets an HtmlJsonReBean(errCode,
     * errMsg, uri) body. Any other request gets a small HTML page whose script opens the target in
     * the top window. No HTTP redirect status is used. A null response writes nothing.
     */
    protected void sendRedirect(HttpServletRequest request ,HttpServletResponse response ,String errCode,String errMsg,String uri,String redirectURL,String tenantCode) {
    	if(null==response) {
    		return ;
    	}
    	Boolean isJsonRequest = isJsonRequest(request);
    	if (isJsonRequest) {
    		// The charset is taken from the request's own character encoding.
    		response.setContentType("text/json; charset=" + request.getCharacterEncoding());
  		  try {
  			response.getWriter().print(JsonUtil.buildNormalBinder().toJson(new HtmlJsonReBean(errCode,errMsg,uri)));
  		} catch (Exception e) {
  			logger.error("AbstractIntercepter.sendRedirect.json", errMsg, e);
  		}
    	}else {
    		// try-with-resources closes the writer once the page is written.
    		try(PrintWriter out = response.getWriter()) {
    			out.println("<html>");
    			out.println("<script>");
				// Any uri containing http is opened as given. Otherwise the address is built: with
				// getRequestservice returning S, context path /web, uri noresource and redirectURL
				// R, the script opens S/web/noresource?redirectURL=R.
				if(StringUtils.isNotBlank(uri)&&uri.indexOf("http")>-1) {
					out.println("window.open('" + uri + "','_top')");
				}else {
					out.println("window.open('" + String.format("%s%s/%s?redirectURL=%s", getRequestservice(request,tenantCode),request.getContextPath(),uri, redirectURL) + "','_top')");
				}
    			out.println("</script>");
    			out.println("</html>");
    			out.flush();
    		} catch (Exception e) {
    			logger.error("AbstractIntercepter.sendRedirect.url", errMsg, e);
    		}
    	}
		
    }
    /**
     * Chooses between the JSON and HTML branches of sendRedirect.
     */
    protected Boolean isJsonRequest(HttpServletRequest request) {
    	return BaseInterUtil.isJsonRequest(request);
    }

    /**
     * Adds the CORS headers. Expose-Headers lists every custom header name BaseInterUtil uses, so
     * browser scripts can read them. filterPer calls this first, so even early rejections carry
     * the headers.
     */
    private void setHeaderOrigin(HttpServletResponse response,HttpServletRequest request) {
    	if(null==response) {
    		return ;
    	}
    	String header=BaseInterUtil.ProappEnv+", "+BaseInterUtil.MemberCcode+", "+BaseInterUtil.TenantCode+", "+BaseInterUtil.ProappCode+", "+BaseInterUtil.TginfoCode+", "+BaseInterUtil.CookieToken+", "+BaseInterUtil.COMPANYCODE_KEY+", "+BaseInterUtil.OrgUsercode_KEY+", "+BaseInterUtil.CookieKey+", "+BaseInterUtil.DelearchannelCode+", "+BaseInterUtil.TginfoCodeDomain+", " +
    			BaseInterUtil.AGENT+", " +BaseInterUtil.AGENT1+", " +BaseInterUtil.USERAGENT1;
	    response.addHeader("Access-Control-Expose-Headers",header );
		// Origin is echoed back only when no Allow-Origin header was set earlier, which keeps the
		// header from appearing twice.
		if(StringUtils.isEmpty(response.getHeader("Access-Control-Allow-Origin")))
		{
			response.addHeader("Access-Control-Allow-Origin", request.getHeader("Origin"));
		}
		
		// The allowed request headers are the same custom names plus the common standard ones. The
		// tenant and proapp names appear twice.
		response.addHeader("Access-Control-Allow-Headers", header+ ", Content-Type, Content-Length, Authorization, Accept, X-Requested-With,"+BaseInterUtil.TenantCode+","+BaseInterUtil.ProappCode);
    }
    
    /**
     * Collects the terminal codes allowed for each comma-separated quality code. For quality
     * buy,vip and tenant T it reads cache map UmQualityProapp-list at buy-T, or buy-00000000 when
     * that is empty, then vip-T or vip-00000000. It concatenates the results without removing
     * duplicates. A blank quality gives null.
     */
    private List<String> getQuality(String quality,String tenantCode){
    	if(StringUtils.isBlank(quality)) {
			return null;
		}
    	String[] qualityS=quality.split(",");
    	if(null==qualityS) {
    		return null;
    	}
    	List<String> listAll=new ArrayList<String>();
    	for (String string : qualityS) {
    		String platkey=string+"-"+"00000000";
    		String key=string+"-"+tenantCode;
    		List<String> list=SupDisUtil.getMapListJson("UmQualityProapp-list", key,String.class);
    		if(ListUtil.isEmpty(list)) {
    			list=SupDisUtil.getMapListJson("UmQualityProapp-list", platkey,String.class);
    		}
			if(ListUtil.isNotEmpty(list)) {
				listAll.addAll(list);
			}
		}
    	return listAll;
    }
    /**
     * 皮肤和终端验证
     * @param quality
     * @param proappCode
     * @return
     */
    private boolean checkquality(String quality,String proappCode,String tenantCode){
    	// The request's terminal must appear in the allowed list for the user's qualities. A blank
    	// proappCode passes, and a blank quality is treated as buy. The buy list is always added
    	// to the user's own lists. For example, with quality vip, tenant T and terminal P, buy-T =
    	// [A] and vip-T empty, so vip-00000000 = [P] is used; the check list becomes [A, P], which
    	// contains P, so the check passes.
    	if(StringUtils.isBlank(proappCode)) {
    		return true;
    	}
    	if(StringUtils.isBlank(quality)) {
			quality="buy";
		}
    	String platbuykey="buy-00000000";
    	String buykey="buy-"+tenantCode;
        String key=quality+"-"+tenantCode;
        List<String> buylist=SupDisUtil.getMapListJson("UmQualityProapp-list", buykey,String.class);
        if(ListUtil.isEmpty(buylist)) {
        	buylist=SupDisUtil.getMapListJson("UmQualityProapp-list", platbuykey,String.class);
        }
		List<String> list=getQuality(quality, tenantCode);
		// Fails when neither the buy list nor the quality lists exist for this tenant or the
		// fallback key.
		if(ListUtil.isEmpty(list)&&ListUtil.isEmpty(buylist)) {
			logger.error(sys_code+".checkquality.str", key);
			return false;
		}
		// Blank entries are dropped before the contains check.
		List<String> checklist=new ArrayList<String>();
		if(ListUtil.isNotEmpty(buylist)) {
			for (String string : buylist) {
				if(StringUtils.isNotBlank(string)) {
					checklist.add(string);
				}
			}
		}
		if(ListUtil.isNotEmpty(list)) {
			for (String string : list) {
				if(StringUtils.isNotBlank(string)) {
					checklist.add(string);
				}
			}
		}
		if(checklist.contains(proappCode)) {
			return true;
		}
		logger.error(sys_code+".checkquality.contains", proappCode+"="+list.toString());
		return false;
    }
    /**
     * Returns false when ownership must be checked. That happens when UmQualityProapp-model holds
     * 1 under quality-proapp-tenant for any of the user's quality codes, or under
     * buy-proapp-tenant. For example, quality vip, terminal P and tenant T read vip-P-T, then
     * buy-P-T. A blank argument returns true, so no ownership check is made.
     */
    private boolean checkQualityTginfo(String quality,String proappCode,String tenantCode){
    	if(StringUtils.isBlank(quality)||StringUtils.isBlank(proappCode)||StringUtils.isBlank(tenantCode)) {
    		return true;
    	}
    	String[] qualityS=quality.split(",");
    	if(null==qualityS) {
    		return true;
    	}
    	for (String string : qualityS) {
			String tg=SupDisUtil.getMap("UmQualityProapp-model", string+"-"+proappCode+"-"+tenantCode);
			if("1".equals(tg)) {
				return false;
			}
		}
    	String tg=SupDisUtil.getMap("UmQualityProapp-model", "buy"+"-"+proappCode+"-"+tenantCode);
		if("1".equals(tg)) {
			return false;
		}
		return true;
    }
    /**
     * 归属验证
     * @param quality
     * @param proappCode
     * @param tginfoCode
     * @param tenantCode
     * @return
     */
    private boolean checkTginfo(String quality,String proappCode,String tginfoCode,String tenantCode,UserSession userSesionBean){
  	  // Ownership check for a tginfo code. A null session fails. A blank tginfoCode passes, and so
  	  // does a terminal with no model flag 1. Otherwise the member that owns the tginfo, from
  	  // CmsTginfo-mem, must be a key with a non-blank value in the user's parent map, or must own
  	  // one of the user's companies or their ancestors.
  	  if(null==userSesionBean) {
  		  return false;
  	  }
  	  if(StringUtils.isBlank(tginfoCode)) {//后台管理
		return true;
	}
  	  if(checkQualityTginfo(quality, proappCode, tenantCode)) {
  		  return true;
  	  }
    	String userinfoCode=userSesionBean.getUserPcode();
    	if(StringUtils.isBlank(userinfoCode)) {
    		return false;
    	}
    	// Without an owning member there is nothing to match, so the check fails.
    	String memberCode=SupDisUtil.getMap("CmsTginfo-mem", tginfoCode+"-"+tenantCode);
    	if(StringUtils.isBlank(memberCode)) {
    		return false;
    	}
    	if(null!=userSesionBean.getUserinfoParentMap()&&StringUtils.isNotBlank(userSesionBean.getUserinfoParentMap().get(memberCode))) {
    		return true;
    	}
    	// The user's companies are held as one comma-separated string per user and tenant.
    	String companyStr=SupDisUtil.getMap("OrgEmployee-userinfoCode", userinfoCode+"-"+tenantCode);
    	if(StringUtils.isBlank(companyStr)) {
    		return false;
    	}
    	String[] companys=companyStr.split(",");
    	for (int i = 0; i < companys.length; i++) {
			String company=companys[i];
			if(check(company,memberCode,tenantCode)) {
				return true;
			}
		}
    	return false;
    }
    /**
     * Walks up the company tree. The check passes when a company, or any parent reached through
     * OrgCompany-companyPcode, maps to the member in OrgCompany-companyCode. For example, target
     * M1, company C1 mapping to M2 and parent C0 mapping to M1: C1 does not match, so the call
     * recurses on C0, which matches. A blank company, member or parent ends the walk with false.
     */
    private boolean check(String company,String memberCode,String tenantCode){
    	if(StringUtils.isBlank(company)) {
    		return false;
    	}
    	if(StringUtils.isBlank(memberCode)) {
    		return false;
    	}
    	String cacheuserinfoCode=SupDisUtil.getMap("OrgCompany-companyCode", company+"-"+tenantCode);
    	if(StringUtils.isBlank(cacheuserinfoCode)) {
    		return false;
    	}
    	if(memberCode.equals(cacheuserinfoCode)) {
    		return true;
    	}
    	String companyPcode=SupDisUtil.getMap("OrgCompany-companyPcode", company+"-"+tenantCode);
    	if(StringUtils.isBlank(companyPcode)) {
    		return false;
    	}
    	return check(companyPcode,memberCode,tenantCode);
    }
    
	/**
	 * Reads the tenant record stored under 00000000 in the tmtenant-code cache and returns a
	 * message that blocks the request, or an empty string that lets it pass. A missing request,
	 * record or end date returns a non-blank message, which blocks.
	 */
	protected String checklicense(HttpServletRequest request) {
		if(null==request) {
			return "request is null";
		}
		TmTenantReDomain tmTenant=(TmTenantReDomain)DisUtil.getMapJson("tmtenant-code", "00000000", TmTenantReDomain.class);
		if(null==tmTenant) {
			return "data is error";
		}
		if(null==tmTenant.getTenantEdate()) {
			return "date is error";
		}
		// With the day count between now and the end date at 1 to 7 the check passes. Only a count
		// of 0 or less returns the expiry message; counts above 7 also pass, through the final
		// return.
		if(0<DateUtil.getBetweenDays(new Date(), tmTenant.getTenantEdate())&&DateUtil.getBetweenDays(new Date(), tmTenant.getTenantEdate())<=7) {
			return "";
		}
		if(0>=DateUtil.getBetweenDays(new Date(), tmTenant.getTenantEdate())) {
			return "license已过期，系统不可用";
		}
		return "";
	}
    /**
	 * 验证权限
	 * @param request
	 * @param response
	 * @return boolean
	 */
	protected boolean filterPer(HttpServletRequest request ,HttpServletResponse response) {
		// Order of steps: CORS, license, context resolution, echo headers, authentication, tenant,
		// quality, tginfo and member checks, session storage, flag handling, cookie group,
		// extension, start log, thread-local storage. Every false return has already written its
		// rejection, except a null AuthBean, which returns with no body.
		setHeaderOrigin(response, request);
		String url=getUrl(request);
		String redurl=getRedurl(request, url);
		String msg=checklicense(request);
		if(StringUtils.isNotBlank(msg)) {
	          // The license message is passed as both errMsg and uri. It has no http in it, so the
	          // HTML branch builds a relative address from it.
	          sendRedirect(request, response, "license",msg, msg, redurl,null);
	          return false;
		}
		//获取业务参数
		InterBean interBean=mackeInterBean(request);
     	// A null InterBean means the request could not be mapped: no matching environment, no
     	// domain, or a terminal code given without a tenant.
     	if(null==interBean) {
     		logger.error(sys_code+".interBean", url+":"+request.getMethod()+" interBean is null");
     		sendRedirect(request, response, "noresource","非法访问", "noresource", redurl,null);
            return false;
     	}if(StringUtils.isNotBlank(interBean.getMsg())) {
     		logger.error(sys_code+".interBean.Msg", url+":"+request.getMethod()+" interBean Msg is "+interBean.getMsg());
     		sendRedirect(request, response, "noresource",interBean.getMsg(), "noresource", redurl,null);
            return false;
     	}
     	// Runs before authentication, so the resolved codes are echoed even if a later check
     	// rejects the request.
     	putHeader(request, response, interBean);

    	//权限校验
 		AuthBean authBean=checkPer(request, interBean);
 		if(null==authBean) {
            return false;
 		}

 		
 		// Stays true while the primary session is in place. After exchangeUser swaps to the
 		// secondary session, the tginfo step cannot swap again and rejects instead.
 		boolean exflag=true;
 		 // The tenant and quality checks run only for requests that carry a user session.
 		 if(null!=authBean&&null!=authBean.getUserSession()&&null!=interBean) {
 			// The session must belong to the tenant the request was resolved to.
 			if(!interBean.getTenantCode().equals(authBean.getUserSession().getTenantCode())) {
     			logger.error(sys_code+".tenant", authBean.getUserSession().getTenantCode()+"-"+interBean.getTenantCode());
                sendRedirect(request, response, "tenant","非法访问4", "noresource", redurl,null);
                return false;
     		}  
 			// If the primary session fails the quality check, the secondary session, when present,
 			// is tried. If it passes, the sessions are swapped and the request continues as the
 			// secondary user.
 			if(!checkquality(authBean.getUserSession().getUserinfoQuality(),interBean.getProappCode(), interBean.getTenantCode())){
 				if(null==authBean.getUserSession().getTwoUserSessionBean()||!checkquality(authBean.getUserSession().getTwoUserSessionBean().getUserinfoQuality(),interBean.getProappCode(), interBean.getTenantCode())) {
 					 logger.error(sys_code+".quality", authBean.getUserSession().getUserinfoQuality()+"-"+interBean.getProappCode()+"-"+interBean.getTginfoCode()+"-"+interBean.getTenantCode());
 		             sendRedirect(request, response, "quality","非法访问3", "noresource", redurl,null);
 		             return false;
 				}
 				exchangeUser(authBean.getUserSession(), request, response);
 				exflag=false;
     		} 
 		}
 		
 		// The ownership check runs only when the request names a tginfo code and the session has a
 		// quality. Its fallback to the secondary session follows the same pattern as the quality
 		// step.
 		if(StringUtils.isNotBlank(interBean.getTginfoCode())&&null!=authBean.getUserSession()&&StringUtils.isNotBlank(authBean.getUserSession().getUserinfoQuality())) {
        	if(!checkTginfo(authBean.getUserSession().getUserinfoQuality(),interBean.getProappCode(),interBean.getTginfoCode(),interBean.getTenantCode(),authBean.getUserSession())){
        		if(!exflag||null==authBean.getUserSession().getTwoUserSessionBean()||!checkTginfo(authBean.getUserSession().getTwoUserSessionBean().getUserinfoQuality(),interBean.getProappCode(),interBean.getTginfoCode(),interBean.getTenantCode(),authBean.getUserSession().getTwoUserSessionBean())) {
        			 logger.error(sys_code+".tginfo", authBean.getUserSession().getUserinfoQuality()+"-"+interBean.getProappCode()+"-"+interBean.getTginfoCode()+"-"+interBean.getTenantCode());
	                 sendRedirect(request, response, "tginfo","非法访问2", "noresource", redurl,null);
	                 return false;
        		}
        		exchangeUser(authBean.getUserSession(), request, response);
				exflag=false;
        	}
     	}
 		
 		if(authBean.getUserSession() != null){
 			UserSession userSession = authBean.getUserSession();
            // The resolved member code must equal either the session's parent code or its pcode.
            // For example, member M1 with parent M1 passes, while parent M2 and pcode M3 is
            // rejected.
            if(!interBean.getMemberCode().equals(userSession.getUserinfoParentCode()) && !interBean.getMemberCode().equals(userSession.getUserPcode())){
            	logger.error(sys_code+".memberCode", userSession.getUserinfoParentCode()+"-"+userSession.getUserPcode()+"-"+interBean.getMemberCode());
                sendRedirect(request, response, "memberCode","用户未获得此域名的登录权限", "noresource", redurl,null);
                return false;
            }
         }
 		// Stores the session, possibly swapped, before the flag checks, so it is already saved
 		// when filterAuthBean rejects the request.
 		putSession(request,response,authBean.getUserSession());
		//格式化权限
        boolean flag=filterAuthBean(request,response,authBean,interBean);

		// filterAuthBean has already written the rejection, so only the return value is left to
		// handle.
		if(!flag) {//判断权限控制
			return false;
		}

		//权限后置处理
		if(StringUtils.isNotBlank(interBean.getGroup())) {
			// With group G, the cookie key header is set to the CookieToken name followed by -G.
			BaseInterUtil.putCookieKeyHeader(request, response, BaseInterUtil.CookieToken+"-"+interBean.getGroup());
		}

		//扩展拦截器
		extendInterceptor(request, response, interBean,authBean);

		//Log记录
		LogStart(request, response, interBean,authBean);

		//线程设置数据
		AuthThreadLocal.setAuthBean(request,authBean,interBean);
		// AuthThreadLocal now holds both beans, and filterEnd reads them back. A request that
		// returned false earlier stores nothing, so it produces no end log.
		return true;
	}
	/********************************************
	 * 业务处理  --------切换用户
	 *******************************************/
	private void exchangeUser(UserSession userSession, HttpServletRequest request, HttpServletResponse response){

        // Without a secondary session there is nothing to swap to.
        if(null == userSession || null == userSession.getTwoUserSessionBean()){
           return;
        }

		// Both token ids are read before the copy, so the values swapped below are the ones held
		// before it, whatever the copy overwrites.
		String one = userSession.getOneUserSessionTockid();
		String two = userSession.getTwoUserSessionTockid();
		try {
			// Copies the secondary's properties onto the primary object in place, so every holder
			// of this UserSession reference, including the AuthBean, now sees the secondary user.
			BeanUtils.copyAllPropertys(userSession,userSession.getTwoUserSessionBean());
			//交换主副
			userSession.setOneUserSessionTockid(two);
			userSession.setTwoUserSessionTockid(one);
			//更改cookies中的值
			BaseInterUtil.putTokenCookie(request, response, userSession == null ? null:userSession.getTicketTokenid()   );
		}catch(Exception e){
			// Errors are swallowed, and the caller continues with whatever state the session has
			// reached.
			return;
		}
	}
	/********************************************
	 * 业务处理  --------扩展拦截器
	 *******************************************/
	protected void extendInterceptor(HttpServletRequest request, HttpServletResponse response,InterBean interBean,AuthBean authBean){
		// Hook for subclasses. By default it runs the interceptor named in the permission list.
		extend(request, response, interBean,authBean);
	}
	/********************************************
	 * 业务处理  --------日志end
	 *******************************************/
	protected void filterEnd(HttpServletRequest request, HttpServletResponse response) {
		//log
		LogStend(request, response);
		
	}
	/**
	 * Writes the end log only when the permission list's log-end flag is 1. It does nothing when
	 * filterPer did not store the beans for this request.
	 */
	protected void LogStend(HttpServletRequest request, HttpServletResponse response) {
		if(null==request||null==response) {
			return;
		}
		InterBean interBean=AuthThreadLocal.getInterBean(request);
		AuthBean authBean=AuthThreadLocal.getAuthBean(request);
		if(null==interBean||null==authBean) {
			return;
		}
		PermissonList permissonList=authBean.getPermissonList();
		if(null==permissonList) {
			return ;
		}
		// The null test comes first because comparing with 1 unboxes the flag.
		if(null!=permissonList.getPermissionLogEnd()&&1==permissonList.getPermissionLogEnd()) {
			Map<String,Object> map=wrapperLogLogRequestParam(request);
			LogLogDomainBean logLogDomain=LogLogHandler.logControlEnd(map, interBean, authBean);
			saveLogLog(logLogDomain);
		}
		
	}

    /********************************************
	 * 业务处理  --------日志
	 *******************************************/
	protected void LogStart(HttpServletRequest request, HttpServletResponse response,InterBean interBean,AuthBean authBean) {
		// Same as LogStend, but uses the log-start flag and LogControlStart. filterPer calls it
		// after the extension runs.
		if(null==request||null==response||null==interBean||null==authBean) {
			return;
		}
		PermissonList permissonList=authBean.getPermissonList();
		if(null==permissonList) {
			return ;
		}
		if(null!=permissonList.getPermissionLogStart()&&1==permissonList.getPermissionLogStart()) {
			Map<String,Object> map=wrapperLogLogRequestParam(request);
			LogLogDomainBean logLogDomain=LogLogHandler.logControlStart(map, interBean, authBean);
			saveLogLog(logLogDomain);
		}
		
	}
	/**
	 * Flattens request parameters for the log. A parameter with a single value is stored as a
	 * String, and any other as the String array. For example, a=1 gives "1", and b=1&b=2 gives
	 * ["1","2"].
	 */
	private Map<String, Object> wrapperLogLogRequestParam(
			HttpServletRequest request) {
		Map<String,Object> map=new HashMap<String,Object>();
		Map<String, String[]> requestParamtersMap=request.getParameterMap();
		if(MapUtil.isNotEmpty(requestParamtersMap)){
			for (String key:requestParamtersMap.keySet()){
				if(null!=requestParamtersMap.get(key)&&requestParamtersMap.get(key).length==1){
					map.put(key, requestParamtersMap.get(key)[0]);
				}else{
					map.put(key, requestParamtersMap.get(key));
				}
			}

		}
		return map;
	}
    /********************************************
	 * 业务处理  --------  设置请求头
	 *******************************************/
	protected void putHeader(HttpServletRequest request,HttpServletResponse response,InterBean interBean) {
		// Echoes each resolved code through its BaseInterUtil writer. The company code is read
		// from the session and written straight back.
		if(null==request||null==response||null==interBean) {
			return ;
		}
		BaseInterUtil.putTenantHeader(request, response, interBean.getTenantCode());
		BaseInterUtil.putProappHeader(request, response, interBean.getProappCode());
		BaseInterUtil.putMemberCodeHeader(request, response, interBean.getMemberCode());
		BaseInterUtil.putChannelCodeHeader(request, response, interBean.getChannelCode());
		BaseInterUtil.putProappEnvCodeHeader(request, response, interBean.getProappEnvCode());
		BaseInterUtil.putTginfoHeader(request, response, interBean.getTginfoCode());
		BaseInterUtil.putProappEnvHeader(request, response, interBean.getOauthEnvCode());
		String companyCode=BaseInterUtil.getSessionCompany(request,response);
		BaseInterUtil.setSessionCompany(request, response, companyCode);
		BaseInterUtil.putOrgUsercodeHeader(request, response, interBean.getOrgUsercode());
	}
	
	protected void putTokenCookie(HttpServletRequest request,HttpServletResponse response,InterBean interBean) {
		BaseInterUtil.putTokenCookie(request, response, interBean);
	}
	
	protected String getUrl(HttpServletRequest request) {
		return BaseInterUtil.getUrl(request);
	}
    
    protected String getRedurl(HttpServletRequest request,String url) {
    	return BaseInterUtil.getRedurl(request, url);
	}
  
	/********************************************
	 * 业务处理
	 *******************************************/
	protected boolean filterAuthBean(HttpServletRequest request, HttpServletResponse response,AuthBean authBean,InterBean interBean){
		// Maps the AuthBean flag to a response. Each failure stores redurl in the session under
		// UP_URL and builds a JSON map with the keys norul, redurl, loginurl and indexurl from the
		// OAuth config. That JSON goes to sendRedirect as the uri. When no config is found, an
		// empty map is serialised. Flags not tested here return true.
		if(null == interBean || null==request || null==response){
			return false;
		}
       	String url=interBean.getUrl();
    	String redurl=interBean.getRedurl();
    	String norul="";
    	// The host and tginfo code used to find the OAuth config are read without the cookie map.
    	String host=getDomain(request,null);
    	String tginfoCode=getTginfoCode(request);
		// filterPer returns before this point when the AuthBean is null, so this branch serves
		// other callers.
		if(null == authBean){
			//session设定定向url
			request.getSession().setAttribute(BaseInterUtil.UP_URL, redurl);
			logger.debug(sys_code+".preHandle", url+":"+request.getMethod()+" authBean is null");
			OsOAuthConfigDomain osOAuthConfigReDomain=BaseInterUtil.getOsOAuthConfigDomain(interBean.getProappCode(), interBean.getOauthEnvCode(), interBean.getTenantCode(),host,tginfoCode);
			Map<String, String> rmap = new HashMap<String,String>();
			if(null!=osOAuthConfigReDomain) {
				rmap.put("norul", null==osOAuthConfigReDomain.getOauthConfigNoresurl()?"":osOAuthConfigReDomain.getOauthConfigNoresurl());
				rmap.put("redurl", redurl);
				rmap.put("loginurl", null==osOAuthConfigReDomain.getOauthConfigUrl()?"":osOAuthConfigReDomain.getOauthConfigUrl());
				rmap.put("indexurl", null==osOAuthConfigReDomain.getOauthConfigIndexurl()?"":osOAuthConfigReDomain.getOauthConfigIndexurl());
			}
			norul = JsonUtil.buildNormalBinder().toJson(rmap);
			sendRedirect(request, response, "noresource","资源不存在",norul,redurl,interBean.getTenantCode());
            return false;
		}
		//权限
    	//没有资源
    	if(AuthBean.anthFlag_nr == authBean.getFlag()){
    		request.getSession().setAttribute(BaseInterUtil.UP_URL, redurl);
    		logger.debug(sys_code+".preHandle",url+":"+request.getMethod()+" is no resource");
    		OsOAuthConfigDomain osOAuthConfigReDomain=BaseInterUtil.getOsOAuthConfigDomain(interBean.getProappCode(), interBean.getOauthEnvCode(), interBean.getTenantCode(),host,tginfoCode);
    		Map<String, String> rmap = new HashMap<String,String>();
    		if(null!=osOAuthConfigReDomain) {
    			rmap.put("norul", null==osOAuthConfigReDomain.getOauthConfigNoresurl()?"":osOAuthConfigReDomain.getOauthConfigNoresurl());
    			rmap.put("redurl", redurl);
    			rmap.put("loginurl", null==osOAuthConfigReDomain.getOauthConfigUrl()?"":osOAuthConfigReDomain.getOauthConfigUrl());
    			rmap.put("indexurl", null==osOAuthConfigReDomain.getOauthConfigIndexurl()?"":osOAuthConfigReDomain.getOauthConfigIndexurl());
    		}
    		norul = JsonUtil.buildNormalBinder().toJson(rmap);
    		sendRedirect(request, response, "noresource","资源不存在1", norul, redurl,interBean.getTenantCode());
            return false;
    	}
    	//没有登录
    	if(AuthBean.anthFlag_nl == authBean.getFlag()){
    		request.getSession().setAttribute(BaseInterUtil.UP_URL, redurl);
    		if(null == authBean.getUserSession()){
    			logger.debug(sys_code+".preHandle",url+":"+request.getMethod()+" is no userSession");
    			OsOAuthConfigDomain osOAuthConfigReDomain=BaseInterUtil.getOsOAuthConfigDomain(interBean.getProappCode(), interBean.getOauthEnvCode(), interBean.getTenantCode(),host,tginfoCode);
    			Map<String, String> rmap = new HashMap<String,String>();
    			if(null!=osOAuthConfigReDomain) {
    				rmap.put("norul", null==osOAuthConfigReDomain.getOauthConfigUrl()?"":osOAuthConfigReDomain.getOauthConfigUrl());
    				rmap.put("redurl", redurl);
    				rmap.put("loginurl", null==osOAuthConfigReDomain.getOauthConfigUrl()?"":osOAuthConfigReDomain.getOauthConfigUrl());
    				rmap.put("indexurl", null==osOAuthConfigReDomain.getOauthConfigIndexurl()?"":osOAuthConfigReDomain.getOauthConfigIndexurl());
    			}
    			norul = JsonUtil.buildNormalBinder().toJson(rmap);
        		sendRedirect(request, response, "nologin","未登录",norul,redurl,interBean.getTenantCode());
                return false;
    		}
    		// When a session exists, the login URL comes from the session, and a null one becomes
    		// an empty string.
    		String loginUrl =authBean.getUserSession().getLoginUrl();
    		if(null==loginUrl) {
    			loginUrl="";
    		}
    		logger.debug(sys_code+".preHandle",url+":"+request.getMethod()+" is no login");
    		// A login URL with no slash and a dot after the first character is taken as a
    		// third-party server class name, for example com.x.SomeAuth. The browser then gets a
    		// real HTTP redirect to that server's login address. Paths such as /login or login go
    		// through sendRedirect.
    		if(loginUrl.indexOf("/")<0&&loginUrl.indexOf(".")>0) {
    			String thirdLoginUrl=getThirdLoginUrl(request, interBean.getTenantCode(), loginUrl);
    			try {
    				if(null==thirdLoginUrl) {
    	    			thirdLoginUrl="";
    	    		}
    				response.sendRedirect(thirdLoginUrl);
				} catch (Exception e) {
					logger.error(sys_code+".preHandle",url+":"+request.getMethod()+"--"+loginUrl+":"+thirdLoginUrl+" is no thirdLoginUrl");
				}
    		}else {
    			sendRedirect(request, response, "nologin","请重新登录", loginUrl, redurl,interBean.getTenantCode());
    		}
            return false;
    	}
    	//没有权限、认证、黑名单
    	if(AuthBean.anthFlag_np == authBean.getFlag()|| AuthBean.anthFlag_na == authBean.getFlag()|| AuthBean.anthFlag_nb == authBean.getFlag()){
    		request.getSession().setAttribute(BaseInterUtil.UP_URL, redurl);
    		OsOAuthConfigDomain osOAuthConfigReDomain=BaseInterUtil.getOsOAuthConfigDomain(interBean.getProappCode(), interBean.getOauthEnvCode(), interBean.getTenantCode(),host,tginfoCode);
			Map<String, String> rmap = new HashMap<String,String>();
			if(null!=osOAuthConfigReDomain) {
				rmap.put("norul", null==osOAuthConfigReDomain.getOauthConfigNoperurl()?"":osOAuthConfigReDomain.getOauthConfigNoperurl());
				rmap.put("redurl", redurl);
				rmap.put("loginurl", null==osOAuthConfigReDomain.getOauthConfigUrl()?"":osOAuthConfigReDomain.getOauthConfigUrl());
				rmap.put("indexurl", null==osOAuthConfigReDomain.getOauthConfigIndexurl()?"":osOAuthConfigReDomain.getOauthConfigIndexurl());
			}
			norul = JsonUtil.buildNormalBinder().toJson(rmap);
    		String msg="没有权限";
			if(AuthBean.anthFlag_na == authBean.getFlag()) {
    				msg="没有认证";
    		}else if(AuthBean.anthFlag_nb == authBean.getFlag()){
    			msg="黑名单";
    		}
            logger.debug(sys_code+".preHandle",url+":"+request.getMethod()+" is no permisson");
            sendRedirect(request, response, "noper",msg, norul, redurl,interBean.getTenantCode());
            return false;
    	}
		return true;
	}
	
	/**
	 * Returns null for blank input or an unknown class. Otherwise the server builds its login
	 * address from a return address made of the request service, the context path and the servlet
	 * path.
	 */
	private String getThirdLoginUrl(HttpServletRequest request,String tenantCode,String loginUrl) {
		if(null==request||StringUtils.isBlank(tenantCode)||StringUtils.isBlank(loginUrl)) {
			return null;
		}
		ThirdpartauthServer thirdpartauthServer=getThirdAuthServer(loginUrl);
        if(null==thirdpartauthServer){
            return null;
        }
        return thirdpartauthServer.getWeChartUrl(getRequestservice(request, tenantCode)+request.getContextPath()+request.getServletPath(), thirdpartauthServer.getName(), tenantCode);
	}

	/**
	 * Builds the AuthCheck from the InterBean and the request, and returns null when either is
	 * missing. The member code is the first blakmemberCode parameter. Without a token no session
	 * is set, so AuthService sees an anonymous check.
	 */
	protected AuthBean checkPer(HttpServletRequest request,InterBean interBean){
		if(null!=request&&null!=interBean) {
			AuthCheck authCheck=new AuthCheck();
			authCheck.setTenantCode(interBean.getTenantCode());                                       //租户
			authCheck.setProappCode(interBean.getProappCode());                                       //终端
			authCheck.setToken(interBean.getToken());                                                 //token
			authCheck.setMethod(request.getMethod());                                                 //请求方法
			authCheck.setUrl(request.getServletPath());                                               //请求url
			authCheck.setContextPath(request.getContextPath());
			String[] memberCodeS=request.getParameterValues("blakmemberCode");
			if(null!=memberCodeS) {
			    authCheck.setMemberCode(memberCodeS[0]);                                                 //会员
			}
			if(StringUtils.isNotBlank(interBean.getToken())) {
				UserSession userSession= authService.checkOauth(interBean.getToken(),interBean.getProappCode(),interBean.getTenantCode());
				// When the request names an org user other than the session's user, that user's
				// session is looked up in the user map. Its ticket token is recorded as the
				// secondary token id, which exchangeUser later swaps in.
				if(null!=userSession&&StringUtils.isNotBlank(interBean.getOrgUsercode())&&null!=userSession.getUserMap()) {
					if(!userSession.getUserCode().equals(interBean.getOrgUsercode())) {
						 UserSession twouserSession =userSession.getUserSession(interBean.getOrgUsercode());
						 if(null!=twouserSession) {
							 userSession.setTwoUserSessionTockid(twouserSession.getTicketTokenid());
						 }
					} 
					
				}
				if(null==userSession) {
					logger.debug(sys_code+".checkPer.userSession", interBean.getToken()+":"+interBean.getProappCode()+":"+interBean.getTenantCode());
				}
			    authCheck.setUserSession(userSession);
			}
			AuthBean authBean= authService.check(authCheck);
			if(null!=authBean) {
				// The resolved session, or null, is attached to the result whatever AuthService
				// set.
				authBean.setUserSession(authCheck.getUserSession());
			}
			return authBean;
		}
		return null;
	}
	
	/**
	 * Needs both token and tenant. The terminal code may be blank.
	 */
	protected UserSession getUserSession(InterBean interBean) {
		if(null==interBean) {
			return null;
		}
		if(StringUtils.isNotBlank(interBean.getToken())&&StringUtils.isNotBlank(interBean.getTenantCode())) {
			return authService.checkOauth(interBean.getToken(), interBean.getProappCode(), interBean.getTenantCode());
		}
		return null;
	}
	
	protected void putSession(HttpServletRequest request,HttpServletResponse response,UserSession userSession) {
		BaseInterUtil.putSession(request, response, userSession);
	}
	
	protected UserSession getSession(HttpServletRequest request) {
		return BaseInterUtil.getSession(request);
	}

	/********************************************
	 * 业务参数
	 *******************************************/
	private InterBean makeEnvInfo(HttpServletRequest request) {
		// Turns each matched environment string code|loginconf into InterBean fields. The first
		// entry sets the primary environment, and each later entry overwrites the parent
		// environment, so the last match wins. For example, [APP|com.x.A, WEB|] gives env APP with
		// loginconf com.x.A, and parent WEB with an empty loginconf.
		List<String> envList=getEnvInfo(request);
        if(ListUtil.isEmpty(envList)) {
            logger.error(sys_code+".makeEnvInfo.getEnvInfo", "envList is null");
            return null;
        }
	    InterBean interBean=new InterBean();
        for (String envinfo : envList) {
            // One blank entry or blank code rejects the whole list.
            if(StringUtils.isBlank(envinfo)) {
                logger.error(sys_code+".makeEnvInfo.envinfo", "envinfo is null");
                return null;
            }
            // The pipe is escaped because split takes a regex. Trailing empty fields are dropped,
            // so WEB| splits to [WEB], and the loginconf stays empty.
            String[] envinfostr=envinfo.split("\\|");
            if(null==envinfostr||envinfostr.length<1) {
            	 logger.error(sys_code+".makeEnvInfo.envinfostr", "envinfostr is null");
                 return null;
            }
            String oauthEnvCode=envinfostr[0];
            if(StringUtils.isBlank(oauthEnvCode)) {
               logger.error(sys_code+".makeEnvInfo.oauthEnvCode", "oauthEnvCode is null");
               return null;
            }
            String oauthEnvLoginconf="";
            if(envinfostr.length>1) {
                oauthEnvLoginconf=envinfostr[1];
            }
            if(StringUtils.isBlank(interBean.getOauthEnvCode())) {
                interBean.setOauthEnvCode(oauthEnvCode);
                interBean.setOauthEnvLoginconf(oauthEnvLoginconf);
            }else {
                interBean.setOauthParentEnvCode(oauthEnvCode);
                interBean.setOauthParentEnvLoginconf(oauthEnvLoginconf);
            }
            
        }
        return interBean;
        
        
	}
	
    /**
     * Resolves the terminal and tenant codes for the domain, context path and environment, and
     * records any rejection in the InterBean message. Cached entries are comma-separated fields.
     * CmsTginfo-domain holds proapp,tenant,tginfo, and TmProappEnv-domain-code also carries
     * member, channel and env codes at indexes 2 to 4. Exactly one of three branches runs,
     * depending on which codes are already known.
     */
    private void makeTenant(String domain,String contextPath,String oauthEnvCode,InterBean interBean,HttpServletRequest request,Map<String, String> cookieMap) {
        if(null==interBean||null==request) {
            logger.error(sys_code+".makeTenant", "异常参数 :"+domain+"="+contextPath+"-"+oauthEnvCode);
            interBean.setMsg("异常参数");
            return ;
        }
        // The message is cleared so a second call with the parent environment starts clean.
        interBean.setMsg(null);
        String cacheProappCode="";
        String cacheTenantCode="";
        String cacheProappTenantCode="";
        String tginfoCode=getTginfoCode(request,cookieMap);
        String proappCode=interBean.getProappCode();
        String tenantCode=interBean.getTenantCode();
        String tgdomain=BaseInterUtil.getTginfoCodeDomain(request);
        logger.error(sys_code + ".test.tgdomain", "tgdomain:"+tgdomain+"="+tenantCode+"-"+cacheTenantCode+"-"+contextPath+"-"+proappCode+"-"+oauthEnvCode+"-"+domain);
        String tginfo="";
        // A tginfo-domain header, when present, is looked up instead of the request domain.
        if(StringUtils.isNotBlank(tgdomain)) {
        	tginfo=getCacheComTenantCode("CmsTginfo-domain",tgdomain,contextPath,oauthEnvCode);
        }
        if(StringUtils.isBlank(tgdomain)) {
        	tginfo=getCacheComTenantCode("CmsTginfo-domain", domain, contextPath, oauthEnvCode);
        }
        if(StringUtils.isNotBlank(tginfo)) {
        	// A tginfo match always sets the terminal and tginfo codes, but fills the tenant only
        	// when it is blank. For example, tginfo P1,T1,G1 with request tenant T2 gives P1, T2
        	// and G1.
        	proappCode=tginfo.split(",")[0];
        	if(StringUtils.isBlank(tenantCode)) {
        		cacheTenantCode=tginfo.split(",")[1];
        		tenantCode=cacheTenantCode;
        	}
        	tginfoCode=tginfo.split(",")[2];
        }
        logger.error(sys_code + ".test.tginfoCode", tginfoCode+"=="+tginfo+" tgdomain:"+tgdomain+"="+tenantCode+"-"+cacheTenantCode+"-"+contextPath+"-"+proappCode+"-"+oauthEnvCode+"-"+domain);
        interBean.setTginfoCode(tginfoCode);
        interBean.setOrgUsercode(getOrgUsercode(request,cookieMap));
        // Terminal unknown: try TmProoapp-domain, then TmProappEnv-domain-code, then the
        // tenant-keyed entry. The tenant-keyed entry supplies only the terminal and reuses the
        // request tenant.
        if(StringUtils.isBlank(proappCode)) {
            cacheProappTenantCode=getCacheComTenantCode("TmProoapp-domain",domain,contextPath,oauthEnvCode);
            logger.error(sys_code + ".test.1", cacheProappTenantCode);
            if(StringUtils.isNotBlank(cacheProappTenantCode)) {
                cacheProappCode=cacheProappTenantCode.split(",")[0];
                cacheTenantCode=cacheProappTenantCode.split(",")[1];
                if(StringUtils.isBlank(tenantCode)) {
                    tenantCode=cacheTenantCode;
                }
            }else { 
                cacheProappTenantCode=getCacheComTenantCode("TmProappEnv-domain-code",domain,contextPath,oauthEnvCode);
                logger.error(sys_code + ".test.2", cacheProappTenantCode);
                if(StringUtils.isNotBlank(cacheProappTenantCode)) {
                    cacheProappCode=cacheProappTenantCode.split(",")[0];
                    cacheTenantCode=cacheProappTenantCode.split(",")[1];
                }else if(StringUtils.isNotBlank(tenantCode)) {
                    cacheProappTenantCode=getCacheComTenantCode("TmProappEnv-tenant-code",tenantCode,contextPath,oauthEnvCode);
                    if(StringUtils.isNotBlank(cacheProappTenantCode)) {
                        cacheProappCode=cacheProappTenantCode.split(",")[0];
                        cacheTenantCode=tenantCode;
                    }
                }
            }
            // A tenant is required from the request or the cache. When both exist they must agree;
            // otherwise the cached codes are applied.
            if(StringUtils.isBlank(cacheTenantCode)&&StringUtils.isBlank(tenantCode)) {
                logger.error(sys_code+".cacheProappTenantCode0", "异常访问:"+domain+"="+tenantCode+"-"+cacheTenantCode+"-"+contextPath+"-"+proappCode+"-"+oauthEnvCode);
                interBean.setMsg("异常访问");
            }else if(StringUtils.isNotBlank(cacheTenantCode)&&StringUtils.isNotBlank(tenantCode)&&!tenantCode.equals(cacheTenantCode)){
                logger.error(sys_code+".cacheProappTenantCode1", "异常访问1:"+domain+"="+tenantCode+"-"+cacheTenantCode+"-"+contextPath+"-"+proappCode+"-"+oauthEnvCode);
                interBean.setMsg("异常访问1");
            }else {
                interBean.setTenantCode(cacheTenantCode);
                interBean.setProappCode(cacheProappCode);
            }
        }else if(StringUtils.isBlank(tginfoCode)) {
            cacheProappTenantCode=getCacheComTenantCode("TmProappEnv-domain-code",domain,contextPath,oauthEnvCode);
            logger.error(sys_code + ".test.3", cacheProappTenantCode);
            if(StringUtils.isNotBlank(cacheProappTenantCode)) {
                cacheProappCode=cacheProappTenantCode.split(",")[0];
                cacheTenantCode=cacheProappTenantCode.split(",")[1];
                if(StringUtils.isBlank(cacheProappCode)) {
                    logger.error(sys_code + ".cacheProappCode", "异常访问2:["+proappCode+"##"+cacheProappCode+"] "+tenantCode+"-"+contextPath+"-"+oauthEnvCode);
                    interBean.setMsg("异常访问2");
                }else if(!cacheProappCode.equals(proappCode)) {
                    logger.error(sys_code+".cacheProappTenantCode2", "异常访问2:["+proappCode+"##"+cacheProappCode+"] "+tenantCode+"-"+contextPath+"-"+oauthEnvCode);
                    interBean.setMsg("异常访问2");
                }else if(StringUtils.isBlank(cacheTenantCode)&&StringUtils.isBlank(tenantCode)) {
                    logger.error(sys_code+".cacheProappTenantCode3", "异常访问3:"+domain+"="+tenantCode+"-"+cacheTenantCode+"-"+contextPath+"-"+proappCode+"-"+oauthEnvCode);
                    interBean.setMsg("异常访问3");
                }else if(StringUtils.isNotBlank(cacheTenantCode)&&StringUtils.isNotBlank(tenantCode)&&!tenantCode.equals(cacheTenantCode)){
                    logger.error(sys_code+".cacheProappTenantCode4", "异常访问4:"+domain+"="+tenantCode+"-"+cacheTenantCode+"-"+contextPath+"-"+proappCode+"-"+oauthEnvCode);
                    interBean.setMsg("异常访问4");
                }else {
                    interBean.setTenantCode(cacheTenantCode);
                    interBean.setProappCode(cacheProappCode);
                }
            }else {
                logger.error(sys_code+".cacheProappTenantCode5", "异常访问5:"+domain+"="+tenantCode+"-"+cacheTenantCode+"-"+contextPath+"-"+proappCode+"-"+oauthEnvCode);
                interBean.setMsg("异常访问5");
            }
            
        }else {
            // Terminal and tginfo both known, from the request or the tginfo lookup, so they are
            // used as they are.
            interBean.setTenantCode(tenantCode);
            interBean.setProappCode(proappCode);
        }
        //设置渠道信息
        cacheProappTenantCode=getCacheComTenantCode("TmProappEnv-domain-code",domain,contextPath,oauthEnvCode);
        logger.info(sys_code+".set渠道信息.", cacheProappTenantCode);
        if(StringUtils.isNotBlank(cacheProappTenantCode)) {
            interBean.setMemberCode(cacheProappTenantCode.split(",")[2]);
            interBean.setChannelCode(cacheProappTenantCode.split(",")[3]);
            interBean.setProappEnvCode(cacheProappTenantCode.split(",")[4]);
        }
        return;
    }
    /**
     * Builds the InterBean. A terminal code without a tenant, or a blank domain, returns null.
     * Context path slashes are removed, so /shop becomes shop and /a/b becomes ab.
     */
    protected InterBean mackeInterBean(HttpServletRequest request) {
        if(null==request) {
           logger.error(sys_code+".mackeInterBean.request", "request is null");
           return null;
        }   
        Map<String, String> cookieMap=getSaaSCookies(request);
        String tenantCode=getTenantCode(request,cookieMap);
        String proappCode=getProappCode(request,cookieMap);
        if(StringUtils.isBlank(tenantCode)&&StringUtils.isNotBlank(proappCode)) {
            logger.error(sys_code+".mackeInterBean.tenantCode", "tenantCode is null");
            return null;
        }
        String domain=getDomain(request);
        if(StringUtils.isBlank(domain)) {
           logger.error(sys_code+".mackeInterBean.domain", "domain is null");
           return null;
        }
        String contextPath=getContextPath(request);
        if(null!=contextPath&&contextPath.indexOf("/")>=0) {
            contextPath=contextPath.replace("/", "");
        }
        //查询ProappEnvCode
        InterBean interBean=makeEnvInfo(request);
        if(null==interBean) {
            logger.error(sys_code+".mackeInterBean.getEnvInfo", "interBean is null");
            return null;
        }
        interBean.setTenantCode(tenantCode);
        interBean.setProappCode(proappCode);
        // The tginfo code is preset here, and makeTenant reads it again and may replace it.
        interBean.setTginfoCode(getTginfoCode(request,cookieMap));
        makeTenant(domain, contextPath, interBean.getOauthEnvCode(), interBean, request, cookieMap);
        // Retries with the parent environment only when the primary attempt set a message. The
        // retry overwrites the fields from the first attempt.
        if(StringUtils.isNotBlank(interBean.getMsg())&&StringUtils.isNotBlank(interBean.getOauthParentEnvCode())) {
            makeTenant(domain, contextPath, interBean.getOauthParentEnvCode(), interBean, request, cookieMap);
        }
        // The bean is returned with its message so filterPer can report the rejection. Group,
        // token and URLs are then left unset.
        if(StringUtils.isNotBlank(interBean.getMsg())) {
            return interBean;
        }
        // Order matters: the group needs terminal and tenant, the token needs the group, and
        // third-party login runs only if no token was found.
        makeGroup(interBean);
        makeToken(interBean, request,cookieMap);
        thirdAuthlogin(interBean, request, interBean.getOauthEnvLoginconf());
        interBean.setUrl(getUrl(request));
        interBean.setRedurl(getRedurl(request, interBean.getUrl()));
        return interBean;
    }
    
    //第三方认证
    public void thirdAuthlogin(InterBean interBean,HttpServletRequest request,String oauthEnvLoginconf) {
    	// A third-party login is attempted only when the environment names a login class and no
    	// token came from the cookies. The token may end up null.
    	if(null==interBean||null==request||StringUtils.isBlank(oauthEnvLoginconf)) {
    		return ;
    	}
    	if(StringUtils.isNotBlank(interBean.getToken())) {
    		return ;
    	}
    	String token=getTokenByThirdCode(request, oauthEnvLoginconf, interBean.getTenantCode());
    	interBean.setToken(token);      	    					
    }
    
    
    /**
     * Without a group nothing is set, including hostname and IP.
     */
    protected void makeToken(InterBean interBean,HttpServletRequest request,Map<String, String> cookieMap) {
       if(null==interBean||StringUtils.isBlank(interBean.getGroup())) {
           return ;
       }
       interBean.setToken(BaseInterUtil.getToKen(request,interBean.getGroup(),cookieMap));
       interBean.setHostname(request.getRemoteHost());
       interBean.setIp(getIpAddress(request));
    }
    
    /**
     * 从request中获取IP
     * */
    public String getIpAddress(HttpServletRequest request) {
    	return BaseInterUtil.getIpAddress(request);
    	
    }
    
    public static void main(String[] args) {
    	String ip="203.0.113.10,127.0.0.1";
    	System.out.println(ip.split(",")[0]);
    }
    
    /**
     * The group needs both terminal and tenant; the tginfo code may be blank.
     */
    protected void makeGroup(InterBean interBean) {
        if(null==interBean||StringUtils.isBlank(interBean.getProappCode())||StringUtils.isBlank(interBean.getTenantCode())) {
            return ;
        }
        interBean.setGroup(BaseInterUtil.getTokenGroup(interBean.getProappCode(), interBean.getTenantCode(), interBean.getTginfoCode()));
        return;
    }
    /**
     * Chain: cached server instance, authorisation code taken from the request, user info from the
     * server, then registration and login. The first null or blank result ends the chain with
     * null.
     */
    protected String getTokenByThirdCode(HttpServletRequest request,String oauthEnvLoginconf,String tenantCode) {
    	if(null==request||StringUtils.isBlank(tenantCode)) {
    		return null;
    	}
    	ThirdpartauthServer thirdpartauthServer=getThirdAuthServer(oauthEnvLoginconf);
    	if(null==thirdpartauthServer) {
    		return null;
    	}
    	String thirdCode=thirdpartauthServer.getauthcode(request);
    	
    	if(StringUtils.isBlank(thirdCode)) {
    		return null;
    	}
    	
    	UserSession user=thirdpartauthServer.getUserinfo(tenantCode, thirdCode);
    	if(user==null) {
			return null;
		}
    	return userProcessing(user);
    }
	
    
    /**
     * Creates the server lazily and caches it by class name. A failed load is logged, returns
     * null, and is not cached, so the next request tries again.
     */
    private ThirdpartauthServer getThirdAuthServer(String classpathName) {
    	if(StringUtils.isBlank(classpathName)) {
    		return null;
    	}
    	ThirdpartauthServer thirdpartauthServer=(ThirdpartauthServer)thirdAuthLoginMap.get(classpathName);
    	if(null==thirdpartauthServer) {
    		try {
    			Class<?> clazz=Class.forName(classpathName);
    			thirdpartauthServer=(ThirdpartauthServer) clazz.newInstance();
    			if(null!=thirdpartauthServer) {
    				thirdAuthLoginMap.put(classpathName, thirdpartauthServer);
    			}else {
    				logger.debug(sys_code+".getThirdAuthServer.thirdpartauthServer", "thirdpartauthServer is null");
    			}
    		} catch (Exception e) {
				logger.error(sys_code+".getThirdAuthServer.classpathName", classpathName+" is ex",e);
			}
    	}
    	return thirdpartauthServer;
    }
    
    /**
     * Registers the third-party user, then logs in with the returned username, or with the user's
     * own name when registration returns blank. The login reply is JSON, and the token is read
     * from its tokenkey field; null is returned if the reply does not parse to a map.
     */
    private String  userProcessing(UserSession user){
    	if(null==user) {
    		return null;
    	}
    	String username=  authService.registWeChart(user);
        String rs="";
  		if(StringUtils.isBlank(username)){
            rs=authService.loginWeChart(user.getUserName(), user.getTenantCode());
  		}else{
  			rs=authService.loginWeChart(username, user.getTenantCode());
  		}
  		Map<String,String> map=JsonUtil.buildNonNullBinder().getJsonToMap(rs, String.class, String.class);
  		if(null==map) {
  			return null;
  		}
  		return map.get("tokenkey");
    }
    
    protected String getCacheComTenantCode(String key,String domain,String contextPath,String oauthEnvCode) {
    	return BaseInterUtil.getCacheComTenantCode(key, domain, contextPath, oauthEnvCode);
    }
    
    protected String getTenantCode(HttpServletRequest request,Map<String, String> cookieMap) {
		return BaseInterUtil.getTenantCode(request, cookieMap);
	}
    
    protected String getTenantCode(HttpServletRequest request) {
		return BaseInterUtil.getTenantCode(request);
	}
	
	protected String getProappCode(HttpServletRequest request,Map<String, String> cookieMap) {
		return BaseInterUtil.getProappCode(request, cookieMap);
	}
	
	protected String getOrgUsercode(HttpServletRequest request,Map<String, String> cookieMap) {
		return BaseInterUtil.getOrgUsercode(request, cookieMap);
	}
	
	protected String getProappCode(HttpServletRequest request) {
		return BaseInterUtil.getProappCode(request);
	}
	
	protected String getTginfoCode(HttpServletRequest request,Map<String, String> cookieMap) {
		return BaseInterUtil.getTginfoCode(request, cookieMap);
	}
	
	protected String getTginfoCode(HttpServletRequest request) {
		return BaseInterUtil.getTginfoCode(request);
	}
	
	protected Map<String, String> getSaaSCookies(HttpServletRequest request) {
		return BaseInterUtil.getSaaSCookies(request);
	}
	
	/**
	 * Null-safe; mackeInterBean strips the slashes afterwards.
	 */
	protected String getContextPath(HttpServletRequest request) {
	    if(null==request) {
	        return null;
	    }
		return request.getContextPath();
	}
	
	/**
	 * This variant lets the cookie map affect the domain, while the one-argument variant passes
	 * null. filterAuthBean uses the one-argument variant.
	 */
	protected String getDomain(HttpServletRequest request,Map<String, String> cookieMap) {
		if(null==request) {
			return null;
		}
		return BaseInterUtil.getRelDoamin(request, cookieMap);
		
	}
	protected String getDomain(HttpServletRequest request) {
		if(null==request) {
			return null;
		}
		return BaseInterUtil.getRelDoamin(request, null);
		
	}
    /**
     * 获取可用环境
     * @param request
     * @return
     */
    protected List<String> getEnvInfo(HttpServletRequest request) {
 	   // Reads the user agent from the AGENT1, AGENT and USERAGENT1 headers, in that order, and
 	   // returns null when all three are blank. Each environment in OsOAuthEnv-oauthEnvMat lists
 	   // comma-separated match strings. An environment is added once, as code|loginconf, when the
 	   // agent contains any of its strings, and the cache order is kept.
 	   if(null==request) {
 		   return null;
 	   }
 	   String userAgent=request.getHeader(BaseInterUtil.AGENT1);
 	   if(StringUtils.isBlank(userAgent)) {
 		   userAgent=request.getHeader(BaseInterUtil.AGENT);
 	   }if(StringUtils.isBlank(userAgent)) {
 		   userAgent=request.getHeader(BaseInterUtil.USERAGENT1);
 		  if(StringUtils.isBlank(userAgent)) {
 			   return null;
 		   }
 	   }
 	   List<OsOAuthEnv> osOAuthEnvList=SupDisUtil.getListJson("OsOAuthEnv-oauthEnvMat", OsOAuthEnv.class);
 	   if(ListUtil.isEmpty(osOAuthEnvList)) {
 		   logger.error(sys_code+".getEnvInfo.osOAuthEnvList", userAgent);
 		   return null;
 	   }
 	   String[] keys=null;
 	   List<String> envList=new ArrayList<String>();
 	   for (OsOAuthEnv osOAuthEnv : osOAuthEnvList) {
 		   if(null==osOAuthEnv||StringUtils.isBlank(osOAuthEnv.getOauthEnvMat())) {
 			  continue;
 		   }
 		   keys=osOAuthEnv.getOauthEnvMat().split(",");
 		  for (String str : keys) {
 			 if(userAgent.contains(str)) {
 				 if(StringUtils.isBlank(osOAuthEnv.getOauthEnvLoginconf())) {
 					// A blank loginconf is set to an empty string, so the entry reads code| rather
 					// than code|null.
 					osOAuthEnv.setOauthEnvLoginconf("");
 				 }
 				 envList.add(osOAuthEnv.getOauthEnvCode()+"|"+osOAuthEnv.getOauthEnvLoginconf());
 				 break;
 			 }
 		 }
 	   }
 	  // An empty list is logged but still returned, and makeEnvInfo treats it as no environment.
 	  if(ListUtil.isEmpty(envList)) {
		   logger.error(sys_code+".getEnvInfo.envList", "envList is null:"+userAgent);
	   }
 	  return envList;
 	   
    }
}
