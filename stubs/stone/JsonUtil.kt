// Stand-in for the maker's own library (live.thearchy.stone), which is not served: only the members this program calls.
package live.thearchy.stone.commmon.util

import com.fasterxml.jackson.databind.ObjectMapper

object JsonUtil {
    fun toJson(value: Any?): String = ObjectMapper().writeValueAsString(value)
}
