package support.config

import core.error.exception.CodedException

object ConfigResourcesSupport {

    /**
     * The block's result; anything it throws comes out as a CodedException with this code.
     */
    inline fun <T> runCatchingWithCode(code: String, block: () -> T): T {
        return try {
            block()
        } catch (e: Throwable) {
            throw CodedException(code, e)
        }
    }

    /**
     * API 28 to 30 have no config overload of getResourcesForApplication and refuse the legacy path.
     */
    fun requiresProvenance(sdkInt: Int): Boolean = sdkInt in 28..30
}
