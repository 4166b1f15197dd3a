/*
 * Configures the Spring MVC layer for this application. Every path except the listed direct,
 * reload and OAuth token/user-info paths goes through the container-managed SpringMVCInterceptor.
 * Swagger UI assets are served from classpath webjar locations, with /api-docs redirected to them.
 * String responses get a UTF-8 converter, path extensions are ignored for content negotiation, and
 * an XssFilter is registered for all URLs with its excluded paths passed as init parameters.
 * Interceptors run inside the dispatcher, so they run after servlet filters such as the XSS
 * filter.
 */
package cn.com.qj.bff.common.config;

import cn.com.qj.bff.springmvc.filter.XssFilter;
import cn.com.qj.bff.springmvc.interceptor.SpringMVCInterceptor;

import com.google.common.collect.Maps;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer  {
	
	@Bean
	public SpringMVCInterceptor myInterceptor() {
		return new SpringMVCInterceptor();
	}

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
    	// Applies to every path; requests to the excluded patterns skip preHandle, postHandle and
    	// afterCompletion entirely, so they get no session or tenant handling from it.
    	registry.addInterceptor(myInterceptor()).addPathPatterns("/**") // 拦截该路径
        .excludePathPatterns("/laserDirect/**").excludePathPatterns("/testReload/**")
                .excludePathPatterns("/web/os/oauth/token.json")
                .excludePathPatterns("/web/os/oauth/userInfo.json");//过滤该路径
    }

    @Override
    public void addCorsMappings(final CorsRegistry registry) {
    }

    @Override
    public void addResourceHandlers(final ResourceHandlerRegistry registry) {
        // Maps the Swagger UI page and its webjar assets to the classpath folders where webjar
        // jars package them.
        registry.addResourceHandler("/swagger-ui.html").addResourceLocations("classpath:/META-INF/resources/");
        registry.addResourceHandler("/webjars/**").addResourceLocations("classpath:/META-INF/resources/webjars/");
    }

    @Override
    public void addViewControllers(final ViewControllerRegistry registry) {
        // A request to /api-docs is answered with a redirect to the Swagger UI page mapped above.
        registry.addRedirectViewController("/api-docs", "/swagger-ui.html");
    }

    @Bean
    public HttpMessageConverter<String> responseBodyConverter() {
        // The charset is set explicitly because StringHttpMessageConverter otherwise defaults to
        // ISO-8859-1, which garbles non-Latin text in String bodies.
        return new StringHttpMessageConverter(Charset.forName("UTF-8"));
    }

    @Override
    public void configureMessageConverters(final List<HttpMessageConverter<?>> converters) {
        // Appends the bean rather than a new instance; converters already earlier in the list take
        // precedence for types they can also write.
        converters.add(responseBodyConverter());
    }

    @ConditionalOnMissingBean(value = {MultipartResolver.class})
    public StandardServletMultipartResolver multipartResolver() {
        final StandardServletMultipartResolver multipartResolver = new StandardServletMultipartResolver();

        // Lazy resolution defers parsing the multipart body until a part or parameter is first
        // accessed, so parsing or size errors surface in handler code rather than at dispatch.
        multipartResolver.setResolveLazily(true);

        return multipartResolver;
    }

    @Override
    public void configureContentNegotiation(final ContentNegotiationConfigurer configurer) {
        // With path extensions ignored, a URL such as /x/list.json does not by itself select JSON;
        // the media type comes from the remaining strategies such as the Accept header.
        configurer.favorPathExtension(false);
    }
    
    @Bean
    public FilterRegistrationBean xssFilterRegistrationBean() {
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();
        
        filterRegistrationBean.setFilter(new XssFilter());
        // Lower order values run earlier among ordered filter registrations.
        filterRegistrationBean.setOrder(1);
        filterRegistrationBean.setEnabled(true);
        filterRegistrationBean.addUrlPatterns("/*");

        // Init parameters reach the filter through its FilterConfig; 'excludes' is one
        // comma-separated string built by concatenation, so each added entry must keep its
        // separating comma.
        Map<String, String> initParameters = Maps.newHashMap();
        //不过滤URL设置
        initParameters.put("excludes", "/favicon.ico,/img/*,/js/*,/css/*,"
        		+ "/web/cms/doclist/updateDoclist*,/web/cms/notice/saveNotice*,"
        		+ "/web/cms/doclist/saveDoclist*,/web/cms/doclistBusiness/updateDoclist*,/web/cms/doclistBusiness/saveDoclist*,"
        		+ "/web/rs/resourceBase/saveResourceGoods*,/web/rs/updateResourceGoods*,/web/rs/resourceBase/saveTResourceGoods*,/web/rs/resourceGoods/saveResourceGoods*,"
        		+ "/web/rs/resourceGoods/updateResourceGoods*,/web/rs/resourcePlat/saveResourceGoods*,/web/rs/resourcePlat/updateResourceGoods*,/web/rs/resourceGoods/getResourceGoodsInfoBySkuNo*,"
        		+ "/web/tm/Proapp/getProappConfigByCode*,/web/rs/resourceSup/saveResourceGoods*,/web/rs/resourceSup/updateResourceGoods*,/web/rs/resourceUser/saveResourceGoods*,"
        		+ "/web/rs/resourceUser/updateResourceGoods*,/web/pfs/pfsmodeltagvalue/updatePfsModelTagValueDomain*,/web/tm/Proapp/queryProappConfigByChannelAgreement*,"
        		+ "/web/rs/resourceBase/updateResourceGoodsForUser*,/web/rs/resourceBase/updateResourceGoodsForPlat*,/web/um/userservice/queryChannelByUserName.json,"
                + "/web/tm/Tmcm/updateProapp*,"
                + "/web/tm/Proapp/saveProappConfig*,/web/tm/Proapp/updateProappConfig*,/web/cms/conttitleBusiness*,/web/rs/resourceBase/updateBatchSkuEditsUp*,"
                + "/web/rs/resourceBase/saveResourceGoodsSmForPlat*,/web/rs/resourceBase/updateResourceGoods*,/web/rs/resourceBase/updateBatchSkuEdits*,"
                + "/web/pg/gconfirm/saveGconfirm*,/web/qt/questtemp/saveQuest*,/web/qt/questtemp/updateQuesttemp*,/web/pg/pgpackimg/readImage*,"
                + "/web/pg/gconfirmmini/saveGconfirm*,/web/rs/goodsFile/uploadGoodsFiles*,"
                + "/web/oc/contract/saveContract*,/web/res/evaluate/saveEvaluateGoods*,/web/oc/contract/saveImportContractStr.json,"
                + "/web/cms/tginfo/updateTginfo*,"
                + "/web/cd/cardp/save*,/web/cd/cardp/update*,"
                + "/web/gt/gift/save*,/web/gt/gift/update*,/web/gt/giftSend/save*,/web/gt/giftSend/update*,"
                + "/web/cms/notice/saveRuleNotice*,/web/cms/notice/updateNotice*,/web/rs/resourceBase/queryRsSkuPageForRetGoods*,"
                + "/web/rs/resourceGoods/updateResGooFromTcEdit*,"
                + "/web/ula/ulaLabel/saveUlaLabel.*,/web/ula/ulaLabel/updateUlaLabel.*,/web/ula/ulaLtypeRule/updateUlaLtypeRule.*," 
                + "/web/os/oauth/authorize.json,/web/os/oauth/token.json,/web/os/oauth/userInfo.json");


        initParameters.put("isIncludeRichText", "true");
        filterRegistrationBean.setInitParameters(initParameters);

        return filterRegistrationBean;
    }
}
