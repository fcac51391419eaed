package tv.lorvizo.mac

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import kotlinx.serialization.json.put

import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Store

/**
 * Drives sync against a service on this Mac: signs in by e-mail code, pushes
 * 300 large items into the signed-in profile, then 300 more before switching to
 * another profile, and reports after each sync how much is still pending.
 * Returns whether the temporary home was removed afterwards.
 */
fun syncPagingDrive(api: String, email: String): Boolean = runBlocking {
    require(ThisMac.Service.isLocal(api)) { "--syncpaging runs only against a service on this Mac" }
    val home = Files.createTempDirectory("hq-syncpaging").toFile()
    val log = EventLog(File(home, "Logs"))
    val store = Store(home)
    fun note(s: String) = println("syncpaging: $s")
    fun addBig(profile: String, i: Int) = store.put(
        profile, "mylist", "fp-made-up/movie/$i",
        buildJsonObject {
            put("title", "Made-up film $i")
            put("addedAt", System.currentTimeMillis())
            // Pad each entry so 300 of them are ~1.1MB.
            put("item", JsonPrimitive("x".repeat(3700)))
        })
    val account = Account(api, home, store, log, ThisMac)
    try {
        val start = account.start()
        account.emailCode(email)
        // Only a service in DEV exposes the code; otherwise the run stops here.
        val otp = requireNotNull(account.lastDevCode) { "no code: is the service in DEV?" }
        val auth = mapOf("terms" to "0.2", "disclaimer" to "1.0")
        account.emailSignIn(start, email, otp, auth)
        val first = account.profileId
        note("signed in, profiles ${account.saved?.profiles?.map { it.name }}, watching ${account.profile?.name}")

        repeat(300) { addBig(first, it) }
        account.sync()
        note("300 large items: ${store.pending().size} still pending, problem ${account.problem}")

        // A second profile is required: this throws if nothing is saved or no profile has an id other
        // than the first's.
        val second = account.saved!!.profiles.first { it.id != first }
        // These go into the first profile before the switch, so the next sync runs with them pending
        // for a profile no longer chosen.
        repeat(300) { addBig(first, 300 + it) }
        account.chooseProfile(second.id)
        account.sync()
        note("300 more, then switched to ${account.profile?.name}: ${store.pending().size} still pending, problem ${account.problem}")

        // Show the recent sync entries from the event log, oldest first.
        log.latest(40).reversed().filter { "sync" in it }.forEach { note("log: $it") }
    } catch (e: Throwable) {
        // A failed step still leaves no temporary home behind.
        home.deleteRecursively()
        throw e
    }
    // The result of deleteRecursively is the function's return value, false if anything could not
    // be removed.
    home.deleteRecursively()
}
