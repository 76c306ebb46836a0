// Stand-in for the maker's own library (live.thearchy.stone), which is not served: only the members this program calls.
package live.thearchy.stone.stoneComEx.common.component.server

import javax.servlet.http.HttpServletRequest

import live.thearchy.stone.commmon.base.ResultVO

open class SimpleFluxController {
    fun <T> successfulResultVO(data: T) = ResultVO(0, "success", data)

    /** The request's parameters, first value of each, as a map the caller may add to. */
    fun getRequestMap(request: HttpServletRequest): HashMap<String, Any> =
            request.parameterMap.mapValuesTo(HashMap()) { it.value[0] }
}
