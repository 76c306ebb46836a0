/*
 * Applies only when no other WebSecurityConfigurerAdapter bean exists. It lets the root, login
 * pages, the oauth2 controller path and /error through without authentication, and requires it
 * everywhere else. It also enables oauth2Login. The open path is fixed here, so a changed
 * social.url would not be exempted. ssoFilter builds one CompositeFilter with a filter for each
 * client registration.
 */
package line.thearchy.socialLogin.common

import java.util.ArrayList

import line.thearchy.socialLogin.oauth.BaseOAuth2Client

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.ApplicationContext
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter
import org.springframework.web.filter.CompositeFilter

import javax.servlet.Filter

@EnableWebSecurity
@ConditionalOnMissingBean(WebSecurityConfigurerAdapter::class)
class SecurityConfigurer : WebSecurityConfigurerAdapter() {
	@Autowired
	lateinit var appContext : ApplicationContext

	@Autowired
	lateinit var oAuth2ClientSocial: OAuth2ClientSocial

	override fun configure(http: HttpSecurity) {
		http.csrf().disable()
			.antMatcher("/**")
			.authorizeRequests()
				.antMatchers("/", "/login**", "/thearchy/socialLogin/oauth2/**","/error").permitAll()
				.anyRequest().authenticated()
			.and().exceptionHandling()
			.and().oauth2Login().defaultSuccessUrl("/thearchy/socialLogin/login/success",true);
	}

	private fun ssoFilter():Filter {
		var filter = CompositeFilter()
		var filters = ArrayList<Filter>()
		val registration = oAuth2ClientSocial.registration
		for (entry in registration) {
			filters.add(this.ssoFilter(entry))
		}
		filter.setFilters(filters)
		return filter
	}

	private fun ssoFilter(entry : Map.Entry<String,ClientResources>):Filter {
		// The entry key names the bean. getBean throws if no such bean exists, and the cast throws
		// if it is not a BaseOAuth2Client.
		return  (appContext.getBean(entry.key) as BaseOAuth2Client).doFilter(entry.value)
	}
}
