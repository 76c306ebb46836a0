/*
 * Declares one login step that turns request values into a mutable result map.
 */
package line.thearchy.socialLogin.service

interface LoginService {
    fun doLogin(map: Map<String, Any>): HashMap<String, Any>
}
