/*
 * Builds the first screen and the panels for the terms, signing in and adding a playlist. Every
 * piece is placed by absolute offset in window coordinates rather than by layout. Panel draws a
 * scrim and a 600-wide card from x 420, and its content shares the same Box, so at() values built
 * on LEFT and WIDE line up with the card's edges. SignInPanel walks a string step from email
 * through code to terms, with phone as a side path; only the terms step signs in. PlaylistAdder
 * keeps a chosen kind, resets its fields when the kind changes, and saves through app.addPlaylist.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.security.SecureRandom
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.account.DeviceStart
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.source.SourceConfig

// The first screen, the terms, signing in and adding a playlist, laid out at fixed places in the
// window (the panel 600 wide in its middle), so they stand where the viewer left them last time.

private const val LEFT = 448
/**
 * The card spans 420 to 1020, so fields run from 448 to 448 + 544 = 992, 28 in from each edge. The
 * buttons at 872 + 120 end on the same 992.
 */
private const val WIDE = 544

/** Something at [x], [y] of the window. */
private fun at(x: Int, y: Int) = Modifier.absoluteOffset(x.dp, y.dp)

/** A button at a fixed place, [w] wide. */
@Composable
private fun Button(label: String, x: Int, y: Int, w: Int, primary: Boolean = true, onClick: () -> Unit) =
    PillButton(label, onClick, primary, at(x, y).width(w.dp).height(36.dp))

/** A text field at [y] with its [label] above it. */
@Composable
private fun Field(label: String, value: String, y: Int, focus: FocusRequester? = null, secret: Boolean = false,
                  onEnter: (() -> Unit)? = null, set: (String) -> Unit) {
    Txt(label, Hq.Type.callout, at(LEFT, y - 24))
    // Enter is consumed only when onEnter is given; otherwise the key event passes on. A focus
    // requester is attached only when one is passed.
    BasicTextField(value, set, at(LEFT, y).size(WIDE.dp, 36.dp).clip(RoundedCornerShape(6.dp)).background(Hq.Colors.raised)
        .padding(horizontal = 10.dp, vertical = 8.dp).then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
        .onPreviewKeyEvent { e -> if (onEnter != null && e.key == Key.Enter && e.type == KeyEventType.KeyDown) { onEnter(); true } else false },
        textStyle = Hq.Type.body, singleLine = true, cursorBrush = SolidColor(Hq.Colors.text),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)
}

/** The panel in the window's middle, [top] to [top] + [height]; [content] places its pieces in window terms. */
@Composable
private fun Panel(top: Int, height: Int, content: @Composable BoxScope.() -> Unit) {
    // The clickable with no indication and an empty action takes every click on the scrim, so
    // nothing behind the panel can be reached while it shows.
    Box(Modifier.fillMaxSize().background(Hq.Colors.scrim).clickable(remember { MutableInteractionSource() }, null) {}) {
        Box(at(420, top).size(600.dp, height.dp).clip(RoundedCornerShape(14.dp)).background(Hq.Colors.panel))
        // The content shares this Box with the card rather than sitting inside it, which is why
        // its offsets are window coordinates.
        content()
    }
}

/** The first screen: no playlist yet (or the viewer is changing it). */
@Composable
internal fun FirstScreen(app: AppState) {
    Box(Modifier.fillMaxSize().background(Hq.Colors.background)) {
        Txt("Welcome to LorviZo", Hq.Type.title, at(LEFT - 18, 330))
        // Signed in, the viewer can add a playlist or sign out. Signed out, they can sign in or
        // start adding one without an account.
        if (app.account.signedIn) {
            Txt("Signed in as ${app.account.me?.email}. Add a playlist here, or from your phone: it opens here by itself.",
                Hq.Type.body, at(LEFT - 18, 380).width(580.dp))
            Button("Add a Playlist", 430, 483, 226) { app.startAdding() }
            Button("Sign Out", 668, 483, 140, primary = false) { app.signOut() }
        } else {
            Txt("LorviZo plays the playlist your provider gave you. Keep it on your account to have it on every screen, " +
                "or set it up on this Mac alone.", Hq.Type.body, at(LEFT - 18, 380).width(580.dp))
            Button("Sign in to Account", 430, 507, 180) { app.signingIn = true }
            Button("Set up on this Mac", 622, 507, 180, primary = false) { app.startAdding() }
        }
        // This is shown only when a playlist is already chosen, for a viewer who came here to
        // change it.
        if (app.current != null) Button("Back to ${app.current?.name}", 430, 580, 372, primary = false) { app.keepPlaylist() }
    }
}

/** The disclaimer and the terms, with their acceptance (the button first, at the panel's foot). */
@Composable
private fun BoxScope.TermsText(top: Int) {
    Column(at(LEFT, top).width(WIDE.dp)) {
        // A part that Legal.read gives no text for is left out, so the column can show one part,
        // both or none.
        for (name in listOf("disclaimer", "terms")) Legal.read(name)?.let {
            Txt(it.title, Hq.Type.headline, Modifier.padding(top = 12.dp, bottom = 6.dp))
            Txt(it.text, Hq.Type.body)
        }
    }
}

@Composable
internal fun TermsPanel(app: AppState) = Panel(120, 640) {
    Txt("Before you start", Hq.Type.title, at(LEFT, 148))
    TermsText(190)
    Button("I Accept", LEFT, 696, 130) { app.acceptTerms() }
    // Not Now only clears askingTerms and records nothing here.
    Button("Not Now", 872, 696, 120, primary = false) { app.askingTerms = false }
}

/** Signing in: by an e-mailed code (first), or by the code on show approved from a phone signed in to the account. */
@Composable
internal fun SignInPanel(app: AppState) = Panel(120, 640) {
    // The step is a plain string: email, code, terms or phone. A sign-in attempt starts only from
    // terms.
    var step by remember { mutableStateOf("email") }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var start by remember { mutableStateOf<DeviceStart?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // The code on show is asked after (AppState) until a phone approves it.
    LaunchedEffect(Unit) { start = runCatching { app.account.start() }.getOrElse { problem = it.message; null } }
    // Focus moves to the field whenever the step becomes email or code. requestFocus throws if no
    // field has taken the requester yet, hence runCatching.
    LaunchedEffect(step) { if (step == "email" || step == "code") runCatching { focus.requestFocus() } }
    Txt("Sign In", Hq.Type.title, at(LEFT, 148))
    when (step) {
        "email" -> {
            Txt("Sign in with your e-mail address: we send you a code.", Hq.Type.body, at(LEFT, 200))
            // Return calls app.account.emailCode with the trimmed address. Success clears the
            // problem and moves to the code step; failure shows the account's problem, or else the
            // error message.
            Field("E-mail", email, 397, focus, onEnter = {
                app.scope.launch {
                    runCatching { app.account.emailCode(email.trim()) }
                        .onSuccess { problem = null; step = "code" }.onFailure { problem = app.account.problem ?: it.message }
                }
            }) { email = it }
            Txt("Press Return for a code.", Hq.Type.caption, at(LEFT, 443))
            Button("Sign in with your phone instead", LEFT, 492, 300, primary = false) { step = "phone" }
        }
        "code" -> {
            Txt("Enter the code we sent to $email.", Hq.Type.body, at(LEFT, 200))
            // Typing keeps only digits, at most eight, so pasting 12-34 56 leaves 123456. Return
            // moves on to the terms only once something is typed.
            Field("Code", code, 397, focus, onEnter = { if (code.isNotBlank()) step = "terms" }) { code = it.filter(Char::isDigit).take(8) }
        }
        "terms" -> {
            TermsText(190)
            Button("I Accept", LEFT, 696, 130) {
                // Without a device start from the panel's opening call, I Accept does nothing;
                // that call's failure is already shown as the problem.
                val s = start ?: return@Button
                app.scope.launch {
                    // The sign-in sends the device start, the code and the accepted terms
                    // together. On success the same acceptance is stored in the preferences before
                    // app.signedIn. On failure the viewer goes back to the code step with the
                    // reason.
                    runCatching { app.account.emailSignIn(s, email.trim(), code, Legal.accepted()) }
                        .onSuccess { app.prefs.termsAccepted = Legal.accepted().toString(); app.signedIn() }
                        .onFailure { problem = app.account.problem ?: it.message; step = "code" }
                }
            }
        }
        "phone" -> {
            Txt("On your phone, open LorviZo, go to Screens and enter this code:", Hq.Type.body, at(LEFT, 200))
            Txt(start?.userCode ?: "…", Hq.Type.title, at(LEFT, 250))
            Button("Use E-mail Instead", LEFT, 492, 300, primary = false) { step = "email" }
        }
    }
    problem?.let { Txt(it, Hq.Type.callout.copy(color = Hq.Colors.warn), at(LEFT, 620).width(WIDE.dp)) }
    if (step != "terms") Button("Cancel", 872, 696, 120, primary = false) { app.signingIn = false }
}

/** "What kind of playlist?", then the chosen kind's page; saved on the account when signed in, else on this Mac. */
@Composable
internal fun PlaylistAdder(app: AppState) {
    // A null kind shows the chooser. The other fields are keyed on kind, so picking a kind or
    // going back starts them empty, while mac and serial are kept across kinds.
    var kind by remember { mutableStateOf<String?>(null) }
    var name by remember(kind) { mutableStateOf("") }
    var address by remember(kind) { mutableStateOf("") }
    var user by remember(kind) { mutableStateOf("") }
    var password by remember(kind) { mutableStateOf("") }
    var mac by remember { mutableStateOf(READY_MADE.first) }
    var serial by remember { mutableStateOf(READY_MADE.second) }
    var asking by remember(kind) { mutableStateOf(false) }
    // A name that is blank after trimming is replaced by the default passed for the kind.
    fun save(config: SourceConfig, default: String) = app.addPlaylist(name.trim().ifEmpty { default }, config)
    Panel(100, 690) {
        // Cancel on the chooser clears editingPlaylist, which closes the adder. On a kind's page
        // it goes back to the chooser.
        val cancel = @Composable { y: Int -> Button("Cancel", 872, y, 120, primary = false) { if (kind == null) app.editingPlaylist = null else kind = null } }
        when (kind) {
            null -> {
                Txt("What kind of playlist?", Hq.Type.title, at(LEFT, 300))
                // The rows stand at 358 + 52 × i, so at 358, 410 and 462, each 44 tall with 8
                // between. A row's first string becomes kind.
                listOf("Stalker portal" to "A portal address; this Mac is its set-top box.",
                    "Xtream Codes" to "A server, a username and a password.",
                    "M3U playlist" to "The address of a list of channels.").forEachIndexed { i, (k, says) ->
                    Row(at(520, 358 + 52 * i).size(400.dp, 44.dp).clip(RoundedCornerShape(8.dp)).background(Hq.Colors.raised)
                        .clickable { kind = k }.padding(horizontal = 14.dp, vertical = 4.dp)) {
                        Column { Txt(k, Hq.Type.body, maxLines = 1); Txt(says, Hq.Type.caption, maxLines = 1) }
                    }
                }
                cancel(540)
            }
            "Stalker portal" -> {
                Txt("New Stalker Portal", Hq.Type.title, at(LEFT, 118))
                Field("Name", name, 187) { name = it }
                Field("Portal address", address, 299) { address = it }
                Txt("MAC $mac · Serial $serial", Hq.Type.callout, at(LEFT, 474))
                // Generate New only opens the question; a new MAC and serial are made by Generate
                // below.
                Button("Generate New", 820, 464, 150, primary = false) { asking = true }
                if (asking) {
                    Txt("Your provider has to know a new MAC before the portal lets it in.", Hq.Type.callout, at(LEFT, 522).width(WIDE.dp))
                    Button("Generate", LEFT, 548, 130) { newBox().let { mac = it.first; serial = it.second }; asking = false }
                    Button("Keep This One", 590, 548, 160, primary = false) { asking = false }
                }
                // The address is trimmed and stripped of every trailing slash, so host:8080//
                // becomes host:8080. The MAC and serial on show are saved with it.
                Button("Save", LEFT, 730, 140) { save(SourceConfig.Stalker(PortalConfig(address.trim().trimEnd('/'), mac, serial)), "Stalker portal") }
                cancel(730)
            }
            "Xtream Codes" -> {
                Txt("New Xtream Codes Playlist", Hq.Type.title, at(LEFT, 150))
                Field("Name", name, 234) { name = it }
                Txt("As it shows in the sidebar.", Hq.Type.caption, at(LEFT, 276))
                Field("Server", address, 346) { address = it }
                Field("Username", user, 407) { user = it }
                Field("Password", password, 468, secret = true) { password = it }
                // The server gets the same trimming and slash stripping, and the username is
                // trimmed. The password is saved exactly as typed.
                Button("Save", LEFT, 682, 140) { save(SourceConfig.Xtream(address.trim().trimEnd('/'), user.trim(), password), "Xtream Codes") }
                cancel(682)
            }
            else -> {
                Txt("New M3U Playlist", Hq.Type.title, at(LEFT, 300))
                Field("Playlist address", address, 376) { address = it }
                Button("Save", LEFT, 651, 140) { save(SourceConfig.M3u(address.trim()), "M3U playlist") }
                cancel(651)
            }
        }
    }
}

/** The MAC and serial a new portal starts with. */
internal val READY_MADE = "00:1A:79:12:AB:CD" to "123456N654321"

/** A new set-top box: a MAC in the portals' 00:1A:79 range and a serial. */
private fun newBox(): Pair<String, String> {
    val random = SecureRandom()
    // Three random bytes, each as two upper-case hex digits, follow the fixed prefix: nextInt(256)
    // giving 171 adds AB.
    val mac = "00:1A:79:" + List(3) { "%02X".format(random.nextInt(256)) }.joinToString(":")
    // The serial is six random digits, then N, then six more, the same shape as the ready-made
    // one.
    return mac to (List(6) { random.nextInt(10) }.joinToString("") + "N" + List(6) { random.nextInt(10) }.joinToString(""))
}

/** An account playlist's own page in Settings: what it is, and its provider card. */
@Composable
internal fun PlaylistPage(app: AppState, id: String) {
    // Nothing is drawn when the id is not among the account's saved playlists.
    val p = app.account.saved?.playlists?.firstOrNull { it.id == id } ?: return
    val card = app.account.providerCard(id)
    // Notes and end date are taken from the card once per id, so a card that changes later does
    // not overwrite what is being typed.
    var notes by remember(id) { mutableStateOf(card?.notes.orEmpty()) }
    var end by remember(id) { mutableStateOf(card?.expires.orEmpty()) }
    Txt(p.name, Hq.Type.headline)
    Txt(p.kind ?: "playlist", Hq.Type.callout)
    Txt("Provider", Hq.Type.headline, Modifier.padding(top = 16.dp))
    Txt("The provider says: ${card?.reported?.toString() ?: "nothing yet"}", Hq.Type.body)
    Txt("It ends: ${card?.end ?: "not known"}", Hq.Type.body)
    Txt("End date (as your provider told you, YYYY-MM-DD)", Hq.Type.callout)
    BasicTextField(end, { end = it }, Modifier.width(300.dp).background(Hq.Colors.raised).padding(10.dp),
        textStyle = Hq.Type.body, singleLine = true, cursorBrush = SolidColor(Hq.Colors.text))
    Txt("Notes", Hq.Type.callout)
    BasicTextField(notes, { notes = it }, Modifier.width(480.dp).height(160.dp).background(Hq.Colors.raised).padding(10.dp),
        textStyle = Hq.Type.body, cursorBrush = SolidColor(Hq.Colors.text))
    Row {
        PillButton("Save", { app.scope.launch {
            // Save sends both fields as JSON strings, the end date trimmed and the notes as typed.
            // A failure is only written to the log.
            runCatching { app.account.setProvider(id, JsonObject(mapOf("expires" to JsonPrimitive(end.trim()), "notes" to JsonPrimitive(notes)))) }
                .onFailure { app.log.add("provider card: ${it.message}") }
        } })
        Spacer(Modifier.width(8.dp))
        PillButton("Done", { app.editingPlaylist = null }, primary = false)
    }
    Spacer(Modifier.height(400.dp))
}

/** The provider's end date on Home, when the account's card says one and the card is on. */
@Composable
internal fun ProviderLine(app: AppState) {
    // Nothing is shown unless a playlist is chosen, the account has providerNotes on, and the card
    // gives an end.
    val id = app.current?.id ?: return
    if (!app.account.providerNotes) return
    val end = app.account.providerCard(id)?.end ?: return
    Txt("Your ${app.current?.name} plan ends $end.", Hq.Type.callout, Modifier.padding(bottom = 8.dp))
}
