package tv.lorvizo.account

import tv.lorvizo.portal.SharedSession

/** The portal session of the playlist [playlistId] names, held on the account through [api]. */
class AccountSharedSession(private val api: AccountApi, private val playlistId: () -> String) : SharedSession {
    override suspend fun held(): String? =
        api.portalSession(playlistId()).takeIf { it.sharing }?.token?.takeIf { it.isNotEmpty() }

    override suspend fun keep(token: String) {
        api.keepPortalSession(playlistId(), token)
    }
}
