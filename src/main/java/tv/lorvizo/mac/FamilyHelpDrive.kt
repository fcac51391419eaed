package tv.lorvizo.mac

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import tv.lorvizo.help.CodeView
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.SourceConfig

/** Run the family help drive against [api] and [server], blocking until it is done. */
fun familyHelpDrive(
    dir: File,
    api: String,
    server: String,
) {
    // Blocks the calling thread until the drive finishes; its failures surface here.
    runBlocking {
        runFamilyHelpDrive(api, server, dir)
    }
}

/**
 * The family help drive's body: this Mac signed in to a throwaway home account through the phone, with
 * [server]'s playlist; a helper (a second throwaway account) redeems a first code, so the window's drive
 * ([familyHelpNativeDrive]) meets them as someone who helped before. Its pictures and the log go into [dir].
 */
internal suspend fun runFamilyHelpDrive(api: String, server: String, dir: File) {
    require(ThisMac.Service.isLocal(api)) { "--familyhelp runs only against a service on this Mac" }
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-familyhelp").toFile()
    val log = EventLog(File(home, "Logs"))
    fun note(s: String) { log.add("familyhelp: $s"); println("familyhelp: $s") }
    val n = System.currentTimeMillis() % 100000
    val homeEmail = "mac-home-$n@example.com"
    val helperEmail = "mac-helper-$n@example.com"
    val app = AppState(MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default), log, VlcPlayer(), Local(home),
        SourceConfig.Xtream(server, "demo", "demo"), true, api)
    val phone = Phone(api)
    val helper = Phone(api)
    try {
        phone.signIn(homeEmail)
        val start = app.account.start()
        phone.approve(start.userCode)
        val until = System.currentTimeMillis() + 20_000
        while (!app.account.poll(start) && System.currentTimeMillis() < until) delay(200)
        app.signedIn()
        app.whosWatching = false
        note("home $homeEmail signed in: ${app.account.signedIn}")
        helper.signIn(helperEmail)
        app.familyHelp.makeCode()
        val first = (app.familyHelp.code.value as CodeView.Waiting).code
        val redeemed = Json.parseToJsonElement(helper.post("/help/redeem", """{"code":"$first","name":"Avery"}""")).jsonObject
        val link = redeemed["link"]!!.jsonPrimitive.content
        note("Avery redeemed $first for ${redeemed["home"]?.jsonPrimitive?.content}: link $link")
        familyHelpNativeDrive(app, helper, link, dir, ::note)
        note("done")
    } finally {
        runCatching { app.account.signOut() }
        runCatching { phone.deleteAccount(homeEmail) }.onFailure { note("couldn't delete the home: ${it.message}") }
        runCatching { helper.deleteAccount(helperEmail) }.onFailure { note("couldn't delete the helper: ${it.message}") }
        app.release()
        File(dir, "mac-events.txt").writeText(File(home, "Logs").listFiles().orEmpty().sortedBy { it.name }.joinToString("") { it.readText() })
        home.deleteRecursively()
    }
}
