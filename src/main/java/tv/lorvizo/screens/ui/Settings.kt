/*
 * Draws the settings page as a column of section names beside the chosen section. The choice is
 * held in AppState.settingsSection and matched by its text. Each section reads and writes AppState
 * directly: preferences go to app.prefs, and the saved layout goes through app.layout.save()
 * followed by a bump of app.layoutTick. Each account call is wrapped in runCatching. The
 * diagnostics section polls the log, and when signed in the account's shares and reports, every
 * two seconds while it is on screen. Line is also the row used by the screen chooser in Sheets.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.lorvizo.account.Invites
import tv.lorvizo.account.Link
import tv.lorvizo.account.Report
import tv.lorvizo.screens.platform.UpdateState
import tv.lorvizo.words.Languages

/** Settings: its sections down the side, the chosen one beside them. */
@Composable
fun SettingsPage(app: AppState) {
    Column {
        Heading("Settings")
        Row {
            Column(Modifier.width(200.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Clicking a name only sets app.settingsSection. The highlighted row is the one
                // whose text equals it, and a name with no branch in the when below shows just its
                // headline.
                SETTINGS_SECTIONS.forEach { s ->
                    val here = s == app.settingsSection
                    Txt(s, Hq.Type.body.copy(color = if (here) Hq.Colors.text else Hq.Colors.secondary),
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(if (here) Hq.Colors.raised else Hq.Colors.background)
                            .clickable { app.settingsSection = s }.padding(horizontal = 10.dp, vertical = 7.dp))
                }
            }
            Column(Modifier.weight(1f).padding(start = 24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Txt(app.settingsSection, Hq.Type.headline)
                when (app.settingsSection) {
                    "Playlists" -> PlaylistsSection(app)
                    "Live TV" -> if (app.managingGroups) ManageGroups(app) else {
                        Line("Manage Groups…", false) { app.managingGroups = true }
                        Toggle("Channel numbers", app.prefs.showChannelNumbers) { app.prefs.showChannelNumbers = it }
                        // The value is discarded. Reading app.layoutTick here ties this section to
                        // the counter that the toggle below, the sidebar helper and the Live TV
                        // group helper bump after each layout save.
                        app.layoutTick
                        // The switch is on when the groups are shown, so it stores the opposite of
                        // its value in liveGroupsShut, then saves before bumping the counter.
                        Toggle("Groups beside the channels", !app.layout.liveGroupsShut) {
                            app.layout.liveGroupsShut = !it; app.layout.save(); app.layoutTick++
                        }
                        Txt("The guide shows ${app.guideHours} hours.", Hq.Type.callout)
                    }
                    "Playback" -> {
                        Toggle("Start on the last channel", app.prefs.startOnLastChannel) { app.prefs.startOnLastChannel = it }
                        // The value Toggle passes is not used; app.toggleMute is called on every
                        // press.
                        Toggle("Mute", app.muted) { app.toggleMute() }
                    }
                    "Language" -> Languages.all.forEach { words ->
                        Line(Locale.forLanguageTag(words.tag).getDisplayLanguage(Locale.forLanguageTag(words.tag)),
                            Languages.current.tag == words.tag) {
                            // The choice is stored in the preferences for later starts and set on
                            // Languages.current for this run.
                            app.prefs.language = words.tag
                            Languages.current = words
                        }
                    }
                    "Account & sync" -> AccountSection(app)
                    "Diagnostics" -> DiagnosticsSection(app)
                    "About" -> {
                        Txt(app.platform.device.productName, Hq.Type.body)
                        Txt("Version ${app.platform.device.versionName}", Hq.Type.callout)
                        Txt("Player: libVLC ${runCatching { app.platform.engineVersion() }.getOrElse { "missing" }}", Hq.Type.callout)
                        updateText(app.updates.state)?.let { Txt(it, Hq.Type.callout, maxLines = 4) }
                        // A release put off with Later comes back from here.
                        if (app.updates.state is UpdateState.Available && app.updates.offer == null)
                            PillButton("Show the Update…", { app.updates.reoffer() }, primary = false)
                    }
                }
            }
        }
    }
}

@Composable
private fun PlaylistsSection(app: AppState) {
    // An account playlist being edited takes over the whole section through the early return. An
    // id not among the saved playlists, such as the adder's "new", falls through to the list.
    app.editingPlaylist?.takeIf { id -> app.account.saved?.playlists?.any { it.id == id } == true }?.let { return PlaylistPage(app, it) }
    if (app.playlists.isEmpty()) Txt("No playlists yet. Sign in to bring yours, or start with --xtream, --m3u or --stalker.", Hq.Type.callout)
    app.playlists.forEach { p ->
        Line("${p.name}   ${p.config.kindLabel}", p.id == app.current?.id) { app.choose(p) }
    }
    app.current?.let { c ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton("Reload", { app.reload() }, primary = false)
            PillButton("Check…", { app.checking = c }, primary = false)
            // Edit is offered only to a signed-in account while app.source is null, since
            // PlaylistPage reads the playlist from the account's saved list.
            if (app.account.signedIn && app.source == null) PillButton("Edit…", { app.editingPlaylist = c.id }, primary = false)
        }
    }
}

@Composable
private fun AccountSection(app: AppState) {
    val account = app.account
    if (account.signedIn) {
        // The profile's name is added after a dot only when the saved profiles hold one with the
        // current profileId.
        Txt("Signed in${account.saved?.profiles?.firstOrNull { it.id == account.profileId }?.let { " · ${it.name}" } ?: ""}", Hq.Type.body)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton("Sync Now", { app.scope.launch { runCatching { account.sync() } } }, primary = false)
            PillButton("Who's Watching?", { app.whosWatching = true }, primary = false)
            PillButton("Sign Out", { app.signOut() }, primary = false)
        }
        Txt("${app.store.pending().size} changes to send", Hq.Type.callout)
        // Invites are fetched again each time account.saved changes. A failed fetch leaves null,
        // which shows the plan alone and hides the invite row.
        val invites = produceState<Invites?>(null, account.saved) {
            value = runCatching { account.invites() }.getOrNull()
        }.value
        Txt("Plan: ${account.me?.plan ?: "free"}${invites?.founderCode?.let { " · founder $it" } ?: ""}", Hq.Type.callout)
        if (invites?.code != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Txt("${invites.left} of ${invites.total} invites left", Hq.Type.body)
            PillButton("Invite a Friend…", { app.inviting = true })
        }
    } else {
        Txt("Sign in to keep your playlists, places and lists on all your screens.", Hq.Type.callout)
        PillButton("Sign In…", { app.signingIn = true })
    }
}

@Composable
private fun DiagnosticsSection(app: AppState) {
    var lines by remember { mutableStateOf(app.log.latest(40)) }
    // This refreshes every two seconds. The loop ends when this section leaves the composition and
    // its effect is cancelled.
    LaunchedEffect(Unit) { while (true) { delay(2_000); lines = app.log.latest(40) } }
    Txt("libVLC ${runCatching { app.platform.engineVersion() }.getOrElse { "missing: ${it.message}" }}", Hq.Type.body)
    app.live.channel?.let { c -> Txt("${c.name}: ${app.live.stats()?.description ?: "no figures yet"}", Hq.Type.callout) }
    app.catalog.source?.addressNow()?.let { Txt("The provider answers on $it.", Hq.Type.callout) }
    if (app.account.signedIn) {
        var shares by remember { mutableStateOf(emptyList<Link>()) }
        var reports by remember { mutableStateOf(emptyList<Report>()) }
        // It fetches first and then waits, so the lists fill at once. A failed call keeps the list
        // already held instead of emptying it.
        LaunchedEffect(Unit) { while (true) { shares = runCatching { app.account.shares() }.getOrDefault(shares); reports = runCatching { app.account.reports() }.getOrDefault(reports); delay(2_000) } }
        reports.take(3).forEach { Txt("Report sent: ${it.kind} · ${it.summary}", Hq.Type.callout, maxLines = 1) }
        shares.forEach { l ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt("Handed out for your AI: ${l.url}", Hq.Type.callout, Modifier.weight(1f), maxLines = 1)
                // The link is dropped from the list after the call whether or not it succeeded.
                // The next poll, within two seconds, replaces the list with what the account
                // reports.
                PillButton("Stop Sharing", { app.scope.launch { runCatching { app.account.stopShare(l.code) }; shares = shares - l } }, primary = false)
            }
        }
    }
    lines.forEach { Txt(it, Hq.Type.caption, maxLines = 2) }
}

@Composable
internal fun Toggle(label: String, on: Boolean, set: (Boolean) -> Unit) {
    // A label with a pill that reads On or Off. Pressing it calls set with the opposite of on, and
    // the pill is primary while on.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Txt(label, Hq.Type.body, Modifier.weight(1f))
        PillButton(if (on) "On" else "Off", { set(!on) }, primary = on)
    }
}

@Composable
internal fun Line(text: String, here: Boolean, onClick: () -> Unit) {
    // A ticked row starts with a check mark; others start with spaces in its place. The whole row
    // is the click target and shows one line.
    Txt((if (here) "✓  " else "     ") + text, Hq.Type.body,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Hq.Colors.panel).clickable(onClick = onClick).padding(10.dp),
        maxLines = 1)
}
