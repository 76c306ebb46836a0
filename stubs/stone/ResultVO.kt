// Stand-in for the maker's own library (live.thearchy.stone), which is not served: only the members this program calls.
package live.thearchy.stone.commmon.base

class ResultVO<T>(val code: Int, val message: String, val data: T)
