package tv.lorvizo.screens.platform

/** The app's own updates: a check, an offer the user can put off, and the install. */
interface AppUpdates {
    val state: UpdateState

    /** The release offered to the user now; null when none, or after Later. */
    val offer: UpdateRelease?

    /** False where the app can't replace itself. */
    val enabled: Boolean

    suspend fun check(why: String)

    /** Stops offering the current release for a while. */
    fun later()

    /** Offers the release the last check found again. */
    fun reoffer()

    /** Downloads, checks and installs [release]; [quit] ends the app so the new copy can open. */
    suspend fun install(release: UpdateRelease, quit: () -> Unit)
}

/** A newer build: its release name, whether it must be taken, and its notes. */
interface UpdateRelease {
    val release: String
    val required: Boolean
    val lines: List<String>
}

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data class Available(val release: UpdateRelease) : UpdateState
    data class UpToDate(val at: Long) : UpdateState
    data class Downloading(val release: UpdateRelease, val received: Long, val total: Long) : UpdateState
    data class Installing(val release: UpdateRelease, val step: String) : UpdateState
    data class Failed(val message: String, val release: UpdateRelease? = null) : UpdateState
}
