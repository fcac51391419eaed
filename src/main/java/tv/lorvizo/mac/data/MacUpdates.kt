package tv.lorvizo.mac.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.lorvizo.account.Plain
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.platform.AppUpdates
import tv.lorvizo.screens.platform.UpdateRelease
import tv.lorvizo.screens.platform.UpdateState
import tv.lorvizo.update.UpdateTiming
import tv.lorvizo.words.w

/**
 * LorviZo for Mac downloads and installs its own updates.
 * `GET /app/latest?platform=mac&channel=stable` names the newest build and
 * `GET /app/mac/{build}` serves its disk image.
 *
 * The copy cannot replace its own bundle while it runs, so installation writes a script that
 * waits for this process to exit, moves the old bundle aside and the staged copy into place,
 * moves the old one back if that second move fails, deletes it only once the new app is in,
 * reopens the app and passes the original launch arguments on.
 *
 * Everything is verified before the installed copy is touched:
 * 1. the downloaded SHA-256 and size match the release record;
 * 2. the new bundle must be signed by the same team as this one
 *    ("codesign --verify --deep --strict" against that team's requirement) and pass spctl's
 *    assessment;
 * 3. its Info.plist must name this bundle id and the advertised build number;
 * 4. an ad-hoc signed copy, outside production, only takes another ad-hoc build.
 */
internal class MacUpdates(
  private val base: String,
  private val dir: File,
  private val prefs: Prefs,
  private val log: EventLog,
  /** Reported as a request header when anonymous counts are on. */
  private val signedIn: () -> Boolean,
  /** The arguments this process was started with, replayed into the new copy on launch. */
  private val args: List<String>,
) : AppUpdates {

  override var state: UpdateState by mutableStateOf(UpdateState.Idle)
    private set

  override var offer: Release? by mutableStateOf(null)
    private set

  /** False when the app is not running from an app bundle: there is nothing to replace. */
  override val enabled: Boolean = ThisMac.appBundle != null

  /**
   * The 60-second read timeout applies to each read, not to a whole download.
   */
  private val http = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()

  private val json = Json { ignoreUnknownKeys = true }

  private val folder get() = File(dir, "Updates")

  /**
   * Kept as a string; a missing or unreadable value reads as 0.
   */
  private var lastChecked: Long
    get() = prefs.updateChecked.toLongOrNull() ?: 0L
    set(value) { prefs.updateChecked = value.toString() }

  /** Checks when the app comes to the front, at most every 15 minutes. */
  override suspend fun cameToFront(why: String) {
    if (!enabled) return
    // 900,000 ms is 15 minutes.
    if (!UpdateTiming.due(System.currentTimeMillis(), lastChecked, 900_000L)) return
    check(why)
  }

  /**
   * While the app stays in front, checks again once four hours have passed since the last
   * check; looks every minute.
   */
  suspend fun whileInFront(inFront: () -> Boolean) {
    while (true) {
      // The delay comes first: the first look is a minute after this starts.
      delay(60_000L)
      if (!enabled || !inFront()) continue
      // 14,400,000 ms is four hours.
      if (!UpdateTiming.due(System.currentTimeMillis(), lastChecked, 14_400_000L)) continue
      check("still in front")
    }
  }

  /** Asks the server for a newer build and offers it, unless it was put off with Later. */
  override suspend fun check(why: String) {
    if (!enabled) return
    // A check would overwrite Downloading or Installing progress, so it waits.
    if (state is UpdateState.Downloading || state is UpdateState.Installing) return

    log.add("update: checking ($why)")
    state = UpdateState.Checking
    // Stamped before the request, so a failed check also counts towards the 15-minute and
    // four-hour spacing.
    lastChecked = System.currentTimeMillis()

    val found = runCatching { withContext(Dispatchers.IO) { fetch() } }
      .onFailure {
        log.add("update: check failed: ${it.message}")
        state = UpdateState.Failed(Plain.reach(it, true) { e -> w.account.couldntCheckForUpdates(e.message) })
      }
    val release = found.getOrNull()
    // A failed fetch also yields null, but state already holds Failed; only a successful empty
    // answer means up to date.
    if (release == null) {
      if (found.isSuccess) {
        log.add("update: up to date (${ThisMac.VERSION_NAME})")
        state = UpdateState.UpToDate(System.currentTimeMillis())
      }
      return
    }
    log.add("update: ${release.versionName} (${release.build}) is ready; this copy is ${ThisMac.BUILD}${if (release.required) ", required" else ""}")
    state = UpdateState.Available(release)

    // Required releases are offered regardless of Later.
    val parked = !release.required &&
      UpdateTiming.heldByLater(release.build, System.currentTimeMillis(), prefs.laterBuild, prefs.laterAt.toLongOrNull() ?: 0L)
    if (parked) log.add("update: put off with Later, not offered again yet")
    // state stays Available even when parked, so reoffer can still bring the release back.
    offer = release.takeUnless { parked }

    // Only reached when a newer release was found. The guard at the top means no download or
    // install is running, so no staged copy in use is removed here.
    tidy()
  }

  /**
   * The newest release for this Mac, or null when the server has none (404) or the one it
   * has doesn't fit this machine.
   */
  private fun fetch(): Release? {
    val call = Request.Builder()
      .url("$base/app/latest?platform=mac&channel=$CHANNEL")
    if (prefs.anonymousCounts) countHeaders().forEach { (name, value) -> call.header(name, value) }
    http.newCall(call.build()).execute().use { response ->
      if (response.code == 404) return null
      check(response.isSuccessful) { "the server said ${response.code}" }
      // Unknown fields from the server are ignored by the json configuration.
      val release = json.decodeFromString<Release>(response.body!!.string())
      // Refusals: a server answer cannot steer this machine off its own platform or down.
      return release.takeIf {
        // The build must be strictly newer, so an equal or older build reads as up to date.
        it.platform == "mac" && it.bundleId == BUNDLE_ID &&
          it.build > ThisMac.BUILD &&
          // The release must list this CPU.
          arch() in it.arch &&
          macOsAtLeast(it.minimumMacOS)
      }
    }
  }

  /**
   * Headers for anonymous counting. [Prefs.installId] is generated on first use.
   */
  private fun countHeaders(): Map<String, String> {
    // Created once and stored, so later checks send the same id.
    val id = prefs.installId.ifEmpty { UUID.randomUUID().toString().also { prefs.installId = it } }
    return mapOf(
      "x-lorvizo-install" to id,
      "x-lorvizo-version" to ThisMac.VERSION,
      "x-lorvizo-version-code" to ThisMac.BUILD.toString(),
      "x-lorvizo-device" to "mac",
      "x-lorvizo-model" to ThisMac.model.substringBefore(" (").take(40),
      "x-lorvizo-signed-in" to if (signedIn()) "1" else "0",
    )
  }

  /** "Later": stops offering this release for now. */
  override fun later() {
    // Without a current offer there is nothing to put off.
    val release = offer ?: return
    prefs.laterBuild = release.build
    prefs.laterAt = System.currentTimeMillis().toString()
    offer = null
    log.add("update: Later (${release.versionName})")
  }

  /** Offers the release the last check found again, even when it was held back or put off. */
  override fun reoffer() {
    (state as? UpdateState.Available)?.let { offer = it.release as Release }
  }

  override suspend fun install(release: UpdateRelease, quit: () -> Unit) {
    val found = release as Release
    val app = ThisMac.appBundle ?: run { fail(w.account.onlyAppUpdatesItself, found); return }
    // A thrown error becomes Failed; null means the hands-on path has already set state, so
    // nothing more is done.
    val staged = runCatching { withContext(Dispatchers.IO) { prepare(found, app) } }
      .getOrElse { fail(it.message ?: w.account.updateDidntWork, found); return }
      ?: return  // no permission: the verified copy is in Finder and state already says what to do

    state = UpdateState.Installing(release, w.account.restartingLorvizo)
    val script = File(folder, "swap.sh").apply { writeText(SWAP_SCRIPT) }

    // The paths are literal array elements below, never an interpolated command string:
    // an install path with spaces or quotes cannot change the command.
    val pid = ProcessHandle.current().pid()
    log.add("update: swapping in ${found.versionName} and reopening (pid $pid)")
    // nohup keeps the script alive once this process quits; its output goes to swap.log.
    ProcessBuilder(buildList {
      // Positional for the script: $1 pid, $2 app, $3 staged copy, then the launch arguments.
      add("/usr/bin/nohup"); add("/bin/sh"); add(script.path); add(pid.toString())
      add(app.path); add(staged.path); addAll(args)
    })
      .redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.appendTo(File(folder, "swap.log")))
      .start()

    // Quitting lets the script's wait end; it gives up waiting after 600 × 0.1 s = 60 s and swaps
    // anyway.
    quit()
  }

  /** Downloads (reusing a verified download of the same build), checks and stages. Returns the
   *  staged bundle, or null when this Mac needs the hands-on path instead. */
  private fun prepare(release: Release, app: File): File? {
    folder.mkdirs()
    val dmg = download(release)

    state = UpdateState.Installing(release, w.account.checkingAppleSignature)
    val mount = File(folder, "mount-${release.build}").apply { mkdirs() }
    // Read-only and at a per-build mount point; -nobrowse and -noautoopen keep it out of Finder.
    run("hdiutil", "attach", "-nobrowse", "-readonly", "-noautoopen", "-mountpoint", mount.path, dmg.path)
      .orFail(w.account.couldntOpenDownload)
    // The finally detaches the image even when verification throws.
    try {
      val incoming = File(mount, "LorviZo.app")
      if (!incoming.isDirectory) throw IllegalStateException(w.account.downloadHasNoApp)
      verify(incoming, release, app)

      // Judged before anything is staged: without write access the download is opened in
      // Finder instead.
      val parent = app.parentFile!!
      if (!canWrite(parent)) {
        log.add("update: can't write to ${parent.path}; opening the download in Finder")
        run("open", dmg.path)
        state = UpdateState.Installing(release, w.account.dragToApplications)
        return null
      }
      state = UpdateState.Installing(release, w.account.copying)
      // Beside the installed app, so the swap script's mv stays inside one folder; the leading dot
      // hides it in Finder.
      val staged = File(parent, ".LorviZo-${release.build}.app")
      // Clears a staged copy left by an earlier attempt, so ditto never merges into it.
      staged.deleteRecursively()
      run("ditto", incoming.path, staged.path).orFail(w.account.couldntCopyNewVersion)
      // Checked again after the copy, since only the staged copy is moved into place.
      run("codesign", "--verify", "--deep", "--strict", staged.path)
        .orFail(w.account.copiedAppDidntCheckOut)
      return staged
    } finally {
      run("hdiutil", "detach", "-quiet", mount.path)
      mount.delete()
    }
  }

  private fun download(release: Release): File {
    val dmg = File(folder, "LorviZo-${release.build}.dmg")
    // A cached image is reused only when its size and a fresh SHA-256 both match the release
    // again.
    if (dmg.isFile && dmg.length() == release.size && sha256(dmg) == release.sha256) {
      log.add("update: using the download already checked (${release.build})")
      return dmg
    }
    log.add("update: downloading ${release.versionName} (${release.size} bytes)")
    // An unfinished download keeps the .part suffix until it has been checked.
    val temp = File(folder, "${dmg.name}.part")
    http.newCall(Request.Builder().url("$base/app/mac/${release.build}").build()).execute().use { response ->
      check(response.isSuccessful) { w.account.downloadFailedCode(response.code) }
      val digest = MessageDigest.getInstance("SHA-256")
      var received = 0L
      var reported = 0L
      response.body!!.byteStream().use { input ->
        temp.outputStream().use { output ->
          val buffer = ByteArray(256 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            digest.update(buffer, 0, read)
            received += read
            // Progress in ~1% steps.
            if (received - reported > release.size / 100) {
              reported = received
              state = UpdateState.Downloading(release, received, release.size)
            }
          }
        }
      }
      // Lowercase hex, compared exactly, so the release record's sha256 must be lowercase too.
      val got = digest.digest().joinToString("") { "%02x".format(it) }
      // Both size and digest must match; a mismatch deletes the .part file so it is never reused.
      if (received != release.size || got != release.sha256) {
        temp.delete()
        log.add("update: refused: the download doesn't match the release ($received bytes, sha256 $got)")
        throw IllegalStateException(w.account.downloadDidntMatchRelease)
      }
    }
    // Only a checked download gets the final name that the reuse test above looks for.
    temp.renameTo(dmg)
    log.add("update: downloaded and its SHA-256 matches")
    return dmg
  }

  private fun verify(incoming: File, release: Release, app: File) {
    run("codesign", "--verify", "--deep", "--strict", incoming.path).orFail(w.account.newSignatureDoesntCheckOut)

    // Replace only with the same team.
    val installed = teamOf(app)
    val downloaded = teamOf(incoming)
    when {
      // No installed team: production refuses, and elsewhere the download must be ad hoc as well.
      installed == null -> {
        // An ad-hoc build has no team: outside production it may only take another ad-hoc build.
        if (ThisMac.Service.production) {
          throw IllegalStateException(w.account.unsignedCopyCantCheck)
        }
        if (downloaded != null) {
          throw IllegalStateException(w.account.updateTeamTestCopyCantCompare)
        }
        log.add("update: a test copy (signed ad hoc), taking another ad-hoc build")
      }
      // This also refuses an ad-hoc download replacing a team-signed copy.
      downloaded != installed -> throw IllegalStateException(w.account.updateNotSignedByTeam)
      else -> {
        // Pins Apple's anchor, the bundle id and the installed team's OU in one requirement.
        val requirement = "anchor apple generic and identifier \"$BUNDLE_ID\" and " +
          "certificate leaf[subject.OU] = \"$installed\""
        run("codesign", "--verify", "--deep", "--strict", "-R=$requirement", incoming.path)
          .orFail(w.account.notSignedByDeveloperId)
        run("spctl", "--assess", "--type", "execute", incoming.path).orFail(w.account.notNotarised)
      }
    }

    val plist = File(incoming, "Contents/Info.plist").path
    // A failed PlistBuddy read returns null, which never equals the expected values, so it is
    // refused too.
    if (plistValue(plist, "CFBundleIdentifier") != BUNDLE_ID) {
      throw IllegalStateException(w.account.downloadIsntLorvizo)
    }
    if (plistValue(plist, "CFBundleVersion") != release.build.toString()) {
      throw IllegalStateException(w.account.downloadIsntThatBuild)
    }
    log.add("update: signature checked (team ${installed ?: "ad hoc"}), ${release.versionName}")
  }

  private fun fail(message: String, release: Release) {
    log.add("update: $message")
    state = UpdateState.Failed(message, release)
  }

  /** Deletes downloaded images of builds this copy already has. */
  private fun tidy() {
    folder.listFiles()?.forEach { f ->
      val build = Regex("""LorviZo-(\d+)\.dmg""").find(f.name)?.groupValues?.get(1)?.toIntOrNull()
      // find matches anywhere in the name, so an unfinished LorviZo-N.dmg.part of a build this
      // copy already has is deleted too.
      if (build != null && build <= ThisMac.BUILD) f.delete()
    }
    // Leftover .LorviZo-*.app copies beside the installed app are removed.
    ThisMac.appBundle?.parentFile
      ?.listFiles { file -> file.name.startsWith(".LorviZo-") && file.name.endsWith(".app") }
      ?.forEach { it.deleteRecursively() }
  }

  companion object {
    /** The bundle id a release must carry. */
    const val BUNDLE_ID = "tv.lorvizo.mac"

    /** The release channel this copy checks. */
    private const val CHANNEL = "stable"

    /**
     * The swap: waits up to a minute for the given process to exit, moves the old bundle aside
     * and the staged one into its place, moves the old one back if that fails, deletes the old
     * one only once the new one is in, then reopens the app with the remaining arguments.
     */
    private val SWAP_SCRIPT = """
      #!/bin/sh
      # LorviZo for Mac's updater (MacUpdates.kt): pid, the app, the staged copy, then its arguments.
      pid="${'$'}1"; app="${'$'}2"; staged="${'$'}3"; shift 3
      i=0
      while kill -0 "${'$'}pid" 2>/dev/null && [ ${'$'}i -lt 600 ]; do sleep 0.1; i=${'$'}((i + 1)); done
      echo "${'$'}(date): swapping ${'$'}staged into ${'$'}app"
      old="${'$'}(dirname "${'$'}app")/.LorviZo-old-${'$'}${'$'}.app"
      if mv "${'$'}app" "${'$'}old"; then
        if mv "${'$'}staged" "${'$'}app"; then rm -rf "${'$'}old"; else mv "${'$'}old" "${'$'}app"; fi
      fi
      open -n "${'$'}app" --args "${'$'}@"
    """.trimIndent() + "\n"

    /** The signing team of [app], or null when it is signed ad hoc (or not at all). */
    fun teamOf(app: File): String? {
      // codesign -dv writes its details to stderr; run merges stderr into output, which is why the
      // team can be read from it. The exit status is not looked at here.
      val signature = run("codesign", "-dv", app.path).output
      return Regex("TeamIdentifier=(\\S+)").find(signature)?.groupValues?.get(1)
        ?.takeIf { it != "not" && it != "not set" }
    }

    /** A key out of a bundle's Info.plist, or null when PlistBuddy fails. */
    private fun plistValue(plist: String, key: String): String? {
      val answer = run("/usr/libexec/PlistBuddy", "-c", "Print :$key", plist)
      return if (answer.ok) answer.output.trim() else null
    }

    /** The architecture name a release lists for this machine. */
    private fun arch(): String = if (System.getProperty("os.arch") == "aarch64") "arm64" else "x86_64"

    /**
     * Whether [running] is at or above [version], compared part by part as numbers; a missing
     * or unreadable part counts as 0 ("12.0" equals "12.0.0").
     */
    fun macOsAtLeast(version: String, running: String = System.getProperty("os.version")): Boolean {
      val want = version.split('.').map { it.toIntOrNull() ?: 0 }
      val have = running.split('.').map { it.toIntOrNull() ?: 0 }
      (0 until maxOf(want.size, have.size)).forEach { i ->
        val ours = have.getOrElse(i) { 0 }
        val needed = want.getOrElse(i) { 0 }
        // The first part that differs decides: running "13.1" against a minimum of "12.6" gives 13
        // > 12, true; running "12.0" against "12.0.1" reaches the third part, 0 < 1, false.
        if (ours != needed) return ours > needed
      }
      return true  // equal
    }

    /** Whether a file can be created in [dir]. */
    private fun canWrite(dir: File): Boolean =
      runCatching {
        // Any exception, or a probe that cannot be deleted, counts as not writable.
        val probe = File(dir, ".LorviZo-write-check").apply { writeText("") }
        probe.delete()
      }.getOrDefault(false)

    private fun sha256(f: File): String {
      val digest = MessageDigest.getInstance("SHA-256")
      f.inputStream().use { input ->
        val buffer = ByteArray(256 * 1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          digest.update(buffer, 0, read)
        }
      }
      return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Runs a command-line tool, waiting at most two minutes for it to finish. */
    private fun run(vararg command: String): Ran = try {
      val process = ProcessBuilder(*command).redirectErrorStream(true).start()
      val output = process.inputStream.bufferedReader().readText()
      if (!process.waitFor(120, TimeUnit.SECONDS)) {
        process.destroy()
        Ran(false, "timed out")
      } else {
        Ran(process.exitValue() == 0, output)
      }
    } catch (error: Throwable) {
      // A tool that cannot be started becomes a failed Ran instead of an exception.
      Ran(false, error.message ?: "")
    }

    /** The outcome of a command-line tool: whether it exited with 0, and its combined output. */
    private class Ran(val ok: Boolean, val output: String) {
      fun orFail(message: String) {
        // Keeps the message short: the first three lines of tool output, joined with spaces.
        if (!ok) throw IllegalStateException("$message.\n" + output.trim().lines().take(3).joinToString(" "))
      }
    }
  }

  /**
   * Fields with defaults may be absent from the server's answer; build, sha256 and size must be
   * present.
   */
  @Serializable
  data class Release(
    val platform: String = "mac",
    val channel: String = CHANNEL,
    val build: Int,
    val versionName: String = "",
    override val release: String = "",
    val url: String = "",
    val sha256: String,
    val size: Long,
    val minBuild: Int = 0,
    val minimumMacOS: String = "12.0",
    /** Every architecture this release runs on; [fetch] only accepts a release listing this Mac's. */
    val arch: List<String> = listOf("arm64"),
    val bundleId: String = BUNDLE_ID,
    val notes: String = "",
    /** Preferred over [notes] when not empty; [lines] picks between them. */
    val noteLines: List<String> = emptyList(),
  ) : UpdateRelease {
    /** True when this copy's build is below the release's minimum build. */
    override val required: Boolean get() = ThisMac.BUILD < minBuild

    /** Notes to render, whichever field this build was served with. */
    override val lines: List<String> get() = noteLines.ifEmpty { notes.lines().filter(String::isNotBlank) }
  }
}
