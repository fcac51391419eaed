package tv.lorvizo.portal

/** Keeps a portal's session token; null before the first sign-in and after the portal refused it. */
interface SessionStore {
    var token: String?
}

/** A store in memory, for a portal signed in to by this app alone. */
class MemorySessions(override var token: String? = null) : SessionStore

/**
 * A portal session held on the account for one playlist, so screens sharing a box's MAC use one
 * token instead of pushing each other out with handshakes of their own.
 */
interface SharedSession {
    /** The token the account holds for this playlist, if its owner shares one. */
    suspend fun held(): String?

    /** Tells the account the token this screen signed in with. */
    suspend fun keep(token: String)
}
