package tv.lorvizo.account

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Failures put in plain words for the user; the technical detail goes to [log]. */
object Plain {
    var log: (String) -> Unit = {}

    /** "Can't reach …" when [e] is a failure to reach the other end (the service when [ours], else the provider); otherwise what [other] says. */
    fun reach(e: Throwable, ours: Boolean, other: (Throwable) -> String): String {
        val said = when {
            e !is UnknownHostException && e !is ConnectException && e !is SocketTimeoutException -> other(e)
            ours -> "Can't reach the service. Check this Mac's internet connection."
            else -> "Can't reach the provider. Check this Mac's internet connection."
        }
        log("$said (${e::class.simpleName}: ${e.message})")
        return said
    }
}
