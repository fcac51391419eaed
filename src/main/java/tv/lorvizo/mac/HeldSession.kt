package tv.lorvizo.mac

import tv.lorvizo.portal.PortalException
import tv.lorvizo.portal.SessionStore

// A session store that hands out the token it holds and never signs in. Once the
// token has been cleared, asking for it stops the load and fails instead.
internal class HeldSession(start: String, private val load: ProviderLoad) : SessionStore {
    private var held: String? = start
    override var token: String?
        get() = held ?: run {
            // The load is marked stopped before throwing, so it is stopped even if the exception
            // is caught.
            load.stopped = true
            throw PortalException("no portal session left to use (not signing in)")
        }
        set(value) { held = value }
}
