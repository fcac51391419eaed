package tv.lorvizo.mac

import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Legal
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.open
import tv.lorvizo.source.SourceConfig

/**
 * Runs the snapshot pass for [config] and [channel], writing into [dir], optionally against the devices API
 * at [api].
 */
fun snapshots(dir: File, config: SourceConfig, channel: Int, api: String? = null) =
    snapshots(api, dir, config, channel)

internal suspend fun signInChecks(
    app: AppState,
    api: String,
    log: EventLog,
    shot: (String, Int) -> Unit,
    fresh: (Int, Int) -> Unit,
) {
    val phone = Phone(api)

    // A throwaway account for this run, signed in from the stand-in phone.
    val address = "mac-test-${System.currentTimeMillis() % 100_000}@example.com"
    phone.signIn(address)
    app.signingIn = true
    fresh(1440, 880)
    // Wait until the sign-in code is on screen, or the app is already signed in.
    withTimeoutOrNull(10_000) {
        while (!app.account.signedIn) {
            delay(300)
            if (phone.pendingCode(app) != null) break
        }
    }
    shot("40-sign-in-qr", 12)
    // Reads the code again because the loop above keeps no value.
    val code = phone.pendingCode(app) ?: error("no sign-in code on screen")
    phone.approve(code)
    // Throws a timeout after 15 s if the phone's approval never signs the app in.
    withTimeout(15_000) { while (!app.account.signedIn) delay(300) }
    Thread.sleep(1_500)
    log.add("snapshots: signed in = ${app.account.signedIn}, profile ${app.account.profile?.name}")
    log.add("snapshots: the account's screens: ${phone.get("/devices")}")

    // A favourite toggled here reaches the account with a sync.
    val favourite = app.channelsIn("@all")[1]
    app.toggleFavourite(favourite)
    app.account.sync()
    // The favourites the service now holds, leaving out deleted ones.
    val synced = Json.parseToJsonElement(phone.get("/sync")).jsonObject["items"]!!.jsonArray
        .map { it.jsonObject }
        .filter { it["kind"]?.jsonPrimitive?.content == "favourite" && it["deleted"]?.jsonPrimitive?.content != "true" }
        .map { it["key"]!!.jsonPrimitive.content }
    log.add("snapshots: favourites in the account after a sync: ${synced.size} ($synced)")

    // A second profile, added from the phone side.
    phone.post("/profiles", """{"name":"Sam","color":"teal","kids":true}""")
    app.account.sync()
    open(app, Page.Settings)
    app.settingsSection = "Account & sync"
    shot("41-settings-account-signed-in", 10)
    // The profile picker.
    app.whosWatching = true
    shot("42-whos-watching", 6)
    app.whosWatching = false

    // The feedback path: the latest lines of the app's log go to the service.
    val sent = runCatching {
        app.account.sendFeedback(via = "Settings › Diagnostics", extra = emptyMap(), log = app.log.latest(40)).url
    }
    log.add("snapshots: feedback: ${sent.getOrElse { "failed: ${it.message}" }}")

    app.account.signOut()
    log.add("snapshots: screens after signing out: ${phone.get("/devices")}")

    // The email path: start, get a code for the address, sign in with it.
    val flow = app.account.start()
    val withCode = app.account.emailCode(address) ?: error("the local service gave no code")
    // Accepts the current disclaimer and terms versions.
    val consents = listOf("disclaimer", "terms").associateWith { Legal.read(it)?.version.orEmpty() }
    app.account.emailSignIn(flow, address, withCode, consents)
    log.add("snapshots: signed in with email = ${app.account.signedIn}; screens: ${phone.get("/devices")}")
    app.account.signOut()
    phone.deleteAccount(address)
    log.add("snapshots: throwaway account deleted")
}
