/*
 * Picks from the Spring context the BaseOAuth2Service bean named by the map's "social" entry, runs
 * it on a copy of the map and returns its answer as a new HashMap.
 */
package line.thearchy.socialLogin.service.imp

import line.thearchy.socialLogin.service.BaseOAuth2Service
import line.thearchy.socialLogin.service.LoginService

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Service

@Service
class LoginServiceImpl : LoginService {

    @Autowired
    lateinit var appContext: ApplicationContext

    /**
     * Hands the map to the BaseOAuth2Service bean named by map's "social".
     */
    override fun doLogin(map: Map<String, Any>): HashMap<String, Any> {
        // A missing "social" key gives the bean name "null"; a name with no bean makes getBean
        // throw rather than return null.
        val baseOAuth2Service = appContext.getBean(map["social"].toString(), BaseOAuth2Service::class.java)
        return HashMap(baseOAuth2Service.doService(HashMap(map)))
    }
}
