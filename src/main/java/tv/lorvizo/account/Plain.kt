package tv.lorvizo.account

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Faults said plainly; what was said goes to [log] with the fault behind it. */
object Plain {
    var log: (String) -> Unit = {}

    /**
     * "Can't reach ..." when [e] (or a cause) is a failure to reach the other end, the service when [ours],
     * else the provider; otherwise what [other] says of it.
     */
    fun reach(e: Throwable, ours: Boolean, other: (Throwable) -> String): String {
        val away = generateSequence(e) { it.cause }.any {
            it is UnknownHostException || it is ConnectException || it is SocketTimeoutException || it is NoRouteToHostException
        }
        val said = when {
            !away -> other(e)
            ours -> "Can't reach the service. Check this Mac's internet connection."
            else -> "Can't reach the provider. Check this Mac's internet connection."
        }
        log("$said (${e::class.simpleName}: ${e.message})")
        return said
    }
}
