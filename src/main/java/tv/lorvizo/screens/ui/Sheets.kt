/*
 * Holds the sheets that open over the app, with the small state types and helpers that open them.
 * Each sheet is driven by a field of AppState: setting it opens the sheet and clearing it closes
 * it. Sheets shows only the first field that is set or true, in a fixed order. The feedback and AI
 * help flows set a waiting state, launch the account call on app.scope and replace the state with
 * its result. Sheet supplies the scrim and the Esc and click-outside dismissal shared by most of
 * them.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.height
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import tv.lorvizo.account.CheckReport
import tv.lorvizo.account.Invites
import tv.lorvizo.account.Report
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.platform.UpdateState
import tv.lorvizo.source.PlaylistCheck
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tv.lorvizo.account.Crashes
import tv.lorvizo.account.Link
import tv.lorvizo.screens.ui.kids.KidsHoldingPresentation
import tv.lorvizo.together.Together

/** Send Feedback: written, being sent, sent (with its link), or not sent. */
sealed interface FeedbackState {
    /**
     * Each keystroke replaces the state with a new Asking holding the text typed so far.
     */
    data class Asking(val text: String = "") : FeedbackState
    data object Sending : FeedbackState
    data class Ready(val link: Link) : FeedbackState
    data class Failed(val message: String) : FeedbackState
}

/** Help from your AI: the page for the assistant being made, made (its shared link), or not. */
sealed interface AiHelpState {
    data object Making : AiHelpState
    data class Ready(val share: Link) : AiHelpState
    data class Failed(val message: String) : AiHelpState
}

/** Last run's crash, offered to be sent; [done] once it is dealt with. */
class CrashReport(val crash: Crashes.Crash, val done: () -> Unit)

/** Asks whether to send last run's [crash]; [onDone] runs once it is sent or let go. */
fun reportCrash(app: AppState, crash: Crashes.Crash, onDone: () -> Unit) {
    /**
     * This only stores the crash and its callback. The crash sheet in Sheets shows it and calls
     * onDone on every way out: dismissal, Don't Send, or after Send Report's call.
     */
    app.crashReport = CrashReport(crash, onDone)
}

/**
 * Opens the feedback sheet with an empty text, replacing any feedback state already there.
 */
fun openFeedback(app: AppState) { app.feedback = FeedbackState.Asking() }

/** Sends the account a report of this Mac and its latest log, as Help › Send a Report does. */
suspend fun sendReport(app: AppState): Report =
    app.account.report("report", "Sent from ${app.platform.device.productName}: ${app.current?.name ?: "no playlist"}, ${app.live.channel?.name ?: "nothing playing"}")
        .also { app.log.add("report: sent ${it.id}") }

/** A playlist's check: each step with its mark, what was found and the fix it offers. */
@Composable
fun PlaylistCheckPanel(app: AppState, playlist: PlaylistEntry, onClose: () -> Unit) {
    // The config is a local copy keyed on the playlist, and fixes replace this copy.
    var config by remember(playlist) { mutableStateOf(playlist.config) }
    // Keyed on config, the check runs again after each fix. Setting null first brings back
    // Looking… while it runs.
    val report = produceState<CheckReport?>(null, config) { value = null; value = app.checkPlaylist(config) }.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Txt("Checking ${playlist.name}", Hq.Type.headline)
        if (report == null) Txt("Looking…", Hq.Type.callout)
        report?.steps?.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The states ok, fail and warn get a tick, a cross and !; any other state shows a
                // dash.
                Txt(when (s.state) { "ok" -> "✓"; "fail" -> "✕"; "warn" -> "!"; else -> "–" }, Hq.Type.body, Modifier.width(22.dp))
                Column(Modifier.weight(1f)) {
                    Txt(s.title, Hq.Type.body, maxLines = 2)
                    if (s.detail.isNotEmpty()) Txt(s.detail, Hq.Type.callout, maxLines = 3)
                }
                s.fix?.let { f ->
                    PillButton(f.label, {
                        // A fix makes a new config from the current one and so starts a new check.
                        // The catalog reloads with it only when this is the playlist in use.
                        config = PlaylistCheck.fixed(config, f)
                        if (app.current?.id == playlist.id) app.catalog.load(config)
                    }, primary = false)
                }
            }
        }
        PillButton("Close", onClose, primary = false)
    }
}

/**
 * The top-level openFeedback(app) and this extension would both become a JVM method taking one
 * AppState in the same file class, so this one takes another JVM name.
 */
@JvmName("openFeedbackHere")
fun AppState.openFeedback() = openFeedback(this)

/** Makes the page an assistant can read about this Mac and its troubles, and shares it. */
fun askAi(app: AppState) {
    // Making is set before the launch so the sheet shows at once. The result replaces it, and the
    // browser is opened only for a Ready page.
    app.aiHelp = AiHelpState.Making
    app.scope.launch {
        app.aiHelp = runCatching { AiHelpState.Ready(app.account.share(helpText(app))) }
            .getOrElse { AiHelpState.Failed(it.message ?: "The page couldn't be made.") }
        (app.aiHelp as? AiHelpState.Ready)?.let { openInBrowser(it.share.url) }
    }
}

/** What an assistant is told: this Mac, what plays, and the log. */
private fun helpText(app: AppState): String = buildString {
    val d = app.platform.device
    appendLine("${d.productName} ${d.versionName} on ${d.systemName} ${d.systemVersion}, ${d.model}")
    appendLine("Player: libVLC ${runCatching { app.platform.engineVersion() }.getOrElse { "missing" }}")
    app.current?.let { appendLine("Playlist: ${it.config.kindLabel}, ${app.catalog.channels.size} channels") }
    app.live.channel?.let { appendLine("Playing: ${it.name} (${app.live.status.value})") }
    appendLine()
    // The 120 latest log lines are written in the reverse of the order latest gives them.
    app.log.latest(120).reversed().forEach(::appendLine)
}

private fun sendFeedback(app: AppState, text: String) {
    // Sending shows first. The call gets the 200 latest log lines, reversed the same way, with the
    // typed text, and its link or error replaces Sending.
    app.feedback = FeedbackState.Sending
    app.scope.launch {
        app.feedback = runCatching { FeedbackState.Ready(app.account.sendFeedback("menu", emptyMap(), app.log.latest(200).reversed(), text)) }
            .getOrElse { FeedbackState.Failed(it.message ?: "The feedback couldn't be sent.") }
    }
}

/** The sheets the state opens, over whatever is shown. */
@Composable
internal fun Sheets(app: AppState) {
    // The app's fields are copied into locals so the branches below can use them as non-null.
    val holding = app.kidsHolding
    val crashReport = app.crashReport
    val pin = app.askPin
    val person = app.ratings.person
    val update = app.updates.offer
    // Only the first true branch shows. A person card hides a PIN question, which hides the kids'
    // hold, and so on down to the screen chooser.
    when {
        person != null -> Sheet({ app.ratings.person = null }) {
            Txt(person.name, Hq.Type.title)
            Txt(person.about, Hq.Type.body, maxLines = 6)
            app.ratings.titles(person.known).takeIf { it.isNotEmpty() }?.let { TitleRow(app, "In This Playlist", it) }
        }
        pin != null -> Sheet({ app.askPin = null }) {
            // Typed text and the error are keyed on the question, so a new question starts empty.
            val typed = remember(pin) { mutableStateOf("") }
            val wrong = remember(pin) { mutableStateOf<String?>(null) }
            Txt(pin.question, Hq.Type.headline)
            BasicTextField(typed.value, { typed.value = it.filter(Char::isDigit).take(8) },
                Modifier.fillMaxWidth().background(Hq.Colors.raised).padding(10.dp), textStyle = Hq.Type.body, singleLine = true,
                cursorBrush = SolidColor(Hq.Colors.text))
            wrong.value?.let { Txt(it, Hq.Type.callout) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PillButton("Cancel", { app.askPin = null }, primary = false)
                // answer gives null for a right PIN, which closes the sheet. Otherwise its text is
                // shown and the sheet stays.
                PillButton("OK", { wrong.value = pin.answer(typed.value); if (wrong.value == null) app.askPin = null })
            }
        }
        // The hold's dismiss does nothing, so neither Esc nor a click outside closes it. Its only
        // button appears for Holding and passes its key on.
        holding != null -> Sheet({}) {
            Txt("Ask a grown-up", Hq.Type.title)
            if (holding is KidsHoldingPresentation.Holding) PillButton("Who's Watching?", { app.chooseFromHolding(holding.key) })
        }
        crashReport != null -> Sheet({ app.crashReport = null; crashReport.done() }) {
            Txt("LorviZo quit unexpectedly last time", Hq.Type.headline)
            Txt(crashReport.crash.summary + (crashReport.crash.place?.let { " at $it" } ?: ""), Hq.Type.callout, maxLines = 6)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (app.account.signedIn) PillButton("Send Report", {
                    app.crashReport = null
                    // The sheet closes at once. done runs after the report call ends, whether it
                    // worked or not, and a failure is logged.
                    app.scope.launch { runCatching { app.account.report("crash", crashReport.crash.summary + (crashReport.crash.place?.let { " at $it" } ?: "")) }.onFailure { app.log.add("crash report: ${it.message}") }; crashReport.done() }
                })
                PillButton("Don't Send", { app.crashReport = null; crashReport.done() }, primary = false)
            }
        }
        // Esc and a click outside do nothing here. Later is the way out, and it is offered only
        // when the update is not required.
        update != null -> Sheet({}) {
            val state = app.updates.state
            Txt("LorviZo ${update.release} is ready", Hq.Type.title)
            update.lines.forEach { Txt("• $it", Hq.Type.body, maxLines = 3) }
            // While the state is still Available the title already says the release is ready, so
            // the status line is shown only for the other states.
            if (state !is UpdateState.Available) updateText(state)?.let { Txt(it, Hq.Type.callout, maxLines = 4) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Install is hidden while a download or install is under way, so it can't be
                // started twice from here.
                if (state !is UpdateState.Downloading && state !is UpdateState.Installing) PillButton("Install", { app.installUpdate(update) })
                if (!update.required) PillButton("Later", { app.updates.later() }, primary = false)
            }
        }
        app.askingTerms -> TermsPanel(app)
        app.signingIn -> SignInPanel(app)
        // The adder is shown only for the "new" marker. An account playlist's id opens its page in
        // Settings instead.
        app.editingPlaylist == "new" -> PlaylistAdder(app)
        app.familyHelpSheet != null -> Sheet({ app.familyHelpSheet = null }) { FamilyHelpContent(app) }
        app.togetherAsk != null -> Sheet({ app.togetherAsk = null }) {
            // togetherAsk is a property, so it is read again with !!; this branch runs only when
            // it was non-null.
            val ask = app.togetherAsk!!
            Txt(Together.askTitle(ask.show), Hq.Type.title)
            Txt("You watch it with ${ask.waitFor.joinToString(" and ")}. Going on alone keeps their place where it is.", Hq.Type.body)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The flag passed to play is true only for Just Me.
                PillButton("We're Together", { ask.play(false) })
                PillButton("Just Me", { ask.play(true) }, primary = false)
            }
        }
        // Esc and a click outside do nothing. A profile must be picked, or Continue when the
        // account has no profiles.
        app.whosWatching -> Sheet({}) {
            Txt("Who's watching?", Hq.Type.title)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                app.account.saved?.profiles.orEmpty().forEach { p -> PillButton(p.name, { app.chooseProfile(p) }, primary = false) }
            }
            if (app.account.saved?.profiles.isNullOrEmpty()) PillButton("Continue", { app.doneWhoIsWatching() })
        }
        // Closing the keys list in any way marks the note as seen in the preferences.
        app.controlsHelp -> Sheet({ app.controlsHelp = false; app.prefs.controlsNoteSeen = true }) {
            Txt("Keyboard and Mouse", Hq.Type.title)
            listOf("Space" to "Play or pause", "Return" to "Fill the window, or back to the page", "↑ ↓" to "Channel up and down, filling the window",
                "Esc" to "Back", "⌘1 … ⌘8" to "The pages", "⌘F" to "Find", "⌘[" to "Back", "⌃⌘F" to "Full screen",
                "⌃⌘P" to "Picture in picture", "Click the picture" to "Fill the window").forEach { (k, v) ->
                Row { Txt(k, Hq.Type.body, Modifier.width(160.dp)); Txt(v, Hq.Type.callout) }
            }
        }
        app.feedback != null -> Sheet({ app.feedback = null }) {
            Txt("Send Feedback", Hq.Type.title)
            when (val f = app.feedback) {
                is FeedbackState.Asking -> {
                    // Return sends, Esc closes; the text has the keys at once.
                    val focus = remember { FocusRequester() }
                    BasicTextField(f.text, { app.feedback = FeedbackState.Asking(it) },
                        Modifier.fillMaxWidth().height(36.dp).background(Hq.Colors.raised).padding(horizontal = 10.dp, vertical = 8.dp).focusRequester(focus)
                            .onPreviewKeyEvent { e ->
                                when {
                                    // Only key-down is handled; key-up events are passed on.
                                    e.type != KeyEventType.KeyDown -> false
                                    // Return sends the text as this Asking holds it and is
                                    // consumed, so no newline reaches the field.
                                    e.key == Key.Enter -> { sendFeedback(app, f.text); true }
                                    e.key == Key.Escape -> { app.feedback = null; true }
                                    else -> false
                                }
                            },
                        textStyle = Hq.Type.body, cursorBrush = SolidColor(Hq.Colors.text))
                    // Focus goes to the field once when the Asking sheet appears, so typing starts
                    // at once. runCatching covers a requester not yet attached.
                    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PillButton("Send", { sendFeedback(app, f.text) })
                        PillButton("Cancel", { app.feedback = null }, primary = false)
                    }
                }
                is FeedbackState.Sending -> Txt("Sending…", Hq.Type.callout)
                is FeedbackState.Ready -> { Txt("Thank you. It's at ${f.link.url}", Hq.Type.body); PillButton("Done", { app.feedback = null }) }
                is FeedbackState.Failed -> { Txt(f.message, Hq.Type.body); PillButton("Close", { app.feedback = null }, primary = false) }
                null -> {}
            }
        }
        app.aiHelp != null -> Sheet({ app.aiHelp = null }) {
            Txt("Help from Your AI", Hq.Type.title)
            when (val a = app.aiHelp) {
                is AiHelpState.Making -> Txt("Making the page for your assistant…", Hq.Type.callout)
                is AiHelpState.Ready -> Txt("Give your assistant this page: ${a.share.url}", Hq.Type.body)
                is AiHelpState.Failed -> Txt(a.message, Hq.Type.body)
                null -> {}
            }
        }
        app.inviting -> Sheet({ app.inviting = false }) {
            // The invites are fetched once each time the sheet opens. A failed call leaves null,
            // so the sheet keeps saying it is asking.
            val invites = produceState<Invites?>(null) { value = runCatching { app.account.invites() }.getOrNull() }.value
            Txt("Invite a Friend", Hq.Type.title)
            when {
                invites == null -> Txt("Asking the account…", Hq.Type.callout)
                invites.code == null -> Txt("This account has no invites.", Hq.Type.body)
                else -> {
                    Txt("Your friend signs up at this link, or enters the code; ${invites.left} of ${invites.total} invites left.", Hq.Type.body)
                    Txt(invites.code, Hq.Type.title)
                    // The link keeps the service address up to /api/ and adds /invite/ and the
                    // code: host/api/v1 with code K7 gives host/invite/K7.
                    Txt("${app.service.substringBefore("/api/")}/invite/${invites.code}", Hq.Type.callout)
                }
            }
            PillButton("Done", { app.inviting = false })
        }
        app.checking != null -> Sheet({ app.checking = null }) { PlaylistCheckPanel(app, app.checking!!) { app.checking = null } }
        // This shows when the multi-screen view has choosing set. Its channels come from the
        // current group, and picking one adds it as a screen.
        app.multi?.choosing != null -> Sheet({ app.multi?.choosing = null }) {
            Txt("Add a Screen", Hq.Type.title)
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                app.channelsIn(app.groupId).forEach { c -> Line("${c.number}  ${c.name}", false) { addScreen(app, c) } }
            }
        }
    }
}

/** What the app's update is doing, in a line; null before the first check. */
internal fun updateText(state: UpdateState): String? = when (state) {
    // A download at 30 of 120 shows 25%. A total of 0 is raised to 1, so the sum never divides by
    // zero.
    UpdateState.Idle -> null
    UpdateState.Checking -> "Checking for updates…"
    is UpdateState.UpToDate -> "LorviZo is up to date."
    is UpdateState.Available -> "LorviZo ${state.release.release} is available."
    is UpdateState.Downloading -> "Downloading… ${state.received * 100 / state.total.coerceAtLeast(1)}%"
    is UpdateState.Installing -> state.step
    is UpdateState.Failed -> state.message
}

/** A sheet over the app; a click beside it calls [dismiss]. */
@Composable
private fun Sheet(dismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Esc, while focus is inside the sheet, and a click on the scrim both go through the same
    // dismiss.
    Box(Modifier.fillMaxSize().background(Hq.Colors.scrim)
        .onPreviewKeyEvent { e -> if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { dismiss(); true } else false }
        .clickable(remember { MutableInteractionSource() }, null, onClick = dismiss), contentAlignment = Alignment.Center) {
        // The panel's own empty clickable takes clicks on it, so only clicks beside the panel
        // reach the scrim and dismiss.
        Column(Modifier.width(560.dp).clip(RoundedCornerShape(14.dp)).background(Hq.Colors.panel)
            .clickable(remember { MutableInteractionSource() }, null) {}.padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
    }
}
