/*
 * Sets up Spring Security's web options: CSRF protection with the token kept in a cookie,
 * X-XSS-Protection and cache-control headers, CORS support, and no CSRF check for requests that
 * carry no cookies.
 */
package cn.com.qj.bff.common.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;

@Configuration
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    @Override
    protected void configure(final HttpSecurity http) throws Exception {
        // withHttpOnlyFalse lets browser scripts read the XSRF-TOKEN cookie and send its value
        // back in a request header.
        http.csrf().csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                .and().headers().xssProtection().xssProtectionEnabled(true).and().cacheControl();
        //不带cookie的请求（token在请求头）不会被他站借用登录态，无需CSRF校验
        http.cors().and().csrf().ignoringRequestMatchers(request -> null == request.getCookies());

    }
}
