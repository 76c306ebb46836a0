/*
 * Returns the signed-in user's principal as JSON, wrapped in a success result, when the browser
 * reaches the post-login success URL. The response is built on an async task.
 */
package line.thearchy.socialLogin.action

import java.security.Principal
import java.util.concurrent.Callable

import live.thearchy.stone.commmon.base.ResultVO
import live.thearchy.stone.commmon.util.JsonUtil
import live.thearchy.stone.stoneComEx.common.component.server.SimpleFluxController

import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.context.request.async.WebAsyncTask

@RequestMapping("/thearchy/socialLogin/login")
@RestController
class LoginAction : SimpleFluxController(){

	@ResponseBody
	@RequestMapping("/success")
	fun success (principal: Principal):	WebAsyncTask<ResultVO<String>>
			= WebAsyncTask( Callable {
		return@Callable successfulResultVO(JsonUtil.toJson(principal))
	})
}
