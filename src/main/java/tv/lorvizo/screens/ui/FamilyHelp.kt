/*
 * Drives the Family Help sheet: FamilyHelp keeps the code on show and the helper list in state
 * flows, calls the account for each change and logs it, and FamilyHelpContent draws whichever page
 * AppState.familyHelpSheet names. A new code goes from makeCode to the "code" page, which polls
 * every two seconds until the code stops waiting. A redeemed code refreshes the list, sets the
 * helper to ask about and switches to "consent". There, the home either lets the helper in through
 * visit or turns them away with decline. Buttons run suspend work through act, so a failure ends
 * up in the log, not with the caller.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.lorvizo.account.Helper
import tv.lorvizo.help.CodeView
import tv.lorvizo.words.w

/**
 * Family Help: a code the home hands to someone it trusts, who then helps look after the account
 * from their phone while let in. The sheet shows the code ("code"), asks whether the home knows
 * who redeemed it ("consent"), or lists the helpers ("list"): [AppState.familyHelpSheet].
 */
class FamilyHelp(private val app: AppState) {
    /**
     * asking holds the helper who redeemed the code and awaits the home's answer; only pollCode
     * sets it, and visit and decline clear it.
     */
    data class State(val helpers: List<Helper> = emptyList(), val asking: Helper? = null)

    /**
     * Null while a code is being made and once a redeemed code is taken off; the "code" page polls
     * only while this holds a code.
     */
    private val _code = MutableStateFlow<CodeView?>(null)
    val code: StateFlow<CodeView?> = _code
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    /** The helper whose menu is open on the list. */
    var menu: Helper? by mutableStateOf(null)

    /** Hands out a code ([code] when given) and shows it. */
    suspend fun makeCode(code: String? = null) {
        // What is shown is the code the account returns, not the argument.
        val made = app.account.helpCode(code)
        _code.value = CodeView.Waiting(made.code)
        app.log.add("family help: code ${made.code} handed out")
    }

    /** Whether the code on show was redeemed: then the home is asked whether it knows the helper. */
    suspend fun pollCode() {
        // Returns quietly unless a code is waiting, so a poll before makeCode finishes or after
        // redemption does nothing.
        val waiting = _code.value as? CodeView.Waiting ?: return
        val now = app.account.helpCodeNow(waiting.code)
        // Any state but "waiting" ends the wait, and the code leaves the screen even if no helper
        // came back with it.
        if (now.state == "waiting") return
        _code.value = null
        val helper = now.helper ?: return
        // The list is reloaded before asking, so the list page reached after the answer already
        // holds the new helper.
        refresh()
        _state.update { it.copy(asking = helper) }
        app.log.add("family help: ${helper.name} redeemed the code")
        // The sheet switches last, so the consent page finds asking already set; that page draws
        // nothing while asking is null.
        app.familyHelpSheet = "consent"
    }

    /** Whether the helper [id] (any helper, with null) is let in now. */
    fun visiting(id: String?): Boolean =
        _state.value.helpers.any { (id == null || it.id == id) && it.until > System.currentTimeMillis() }

    /**
     * Replaces only the helper list, keeping any pending asking.
     */
    suspend fun refresh() {
        val helpers = app.account.helpers()
        _state.update { it.copy(helpers = helpers) }
    }

    /** Lets [helper] in for an hour. */
    suspend fun letIn(helper: Helper) = visit(helper, 60)

    /**
     * Zero minutes ends a visit at once; visit logs it as stopped.
     */
    suspend fun stop(helper: Helper) = visit(helper, 0)

    /**
     * Shared by letIn and stop. If the account call throws, nothing after it runs: no log line,
     * asking stays and the list is not reloaded.
     */
    private suspend fun visit(helper: Helper, minutes: Int) {
        app.account.letIn(helper.id, minutes)
        app.log.add("family help: ${helper.name} ${if (minutes > 0) "let in for $minutes minutes" else "stopped"}")
        _state.update { it.copy(asking = null) }
        refresh()
    }

    suspend fun remove(helper: Helper) {
        app.account.removeHelper(helper.id)
        app.log.add("family help: ${helper.name} removed")
        // Clears the open row menu before the reload, so it is not left on a helper the list is
        // about to drop.
        menu = null
        refresh()
    }

    /** The home doesn't know who redeemed the code: they are not let in, and the list shows. */
    fun decline() {
        // No account call is made here; the helper is only left not let in.
        _state.update { it.copy(asking = null) }
        app.familyHelpSheet = "list"
    }

    /** Runs [action] in the app's scope, saying what went wrong in the log. */
    fun act(action: suspend FamilyHelp.() -> Unit) {
        // Returns at once; a failure is only written to the log, so neither the caller nor the
        // sheet learns of it.
        app.scope.launch { runCatching { action() }.onFailure { app.log.add("family help: ${it.message}") } }
    }
}

/** The Family Help sheet's content for [FamilyHelp]'s state. */
@Composable
internal fun ColumnScope.FamilyHelpContent(app: AppState) {
    val help = app.familyHelp
    val state by help.state.collectAsState()
    val code by help.code.collectAsState()
    Txt("Family Help", Hq.Type.title)
    when (app.familyHelpSheet) {
        "code" -> {
            // Keyed on code, so a new code restarts the loop. It polls every two seconds and
            // swallows a failed poll, leaving the next tick to try again.
            LaunchedEffect(code) { while (code != null) { delay(2_000); runCatching { help.pollCode() } } }
            when (val c = code) {
                is CodeView.Waiting -> {
                    Txt("Give this code to someone you trust. They enter it on their phone to help look after this home.", Hq.Type.body)
                    Txt(c.code, Hq.Type.title)
                }
                // Shown while makeCode runs, since New Code switches the page before the code
                // exists.
                null -> Txt("Making a code…", Hq.Type.callout)
            }
            // Leaving the page ends the poll loop with it, though the code stays in state.
            PillButton("Done", { app.familyHelpSheet = "list" }, primary = false)
        }
        "consent" -> state.asking?.let { h ->
            val no = remember { FocusRequester() }
            // Focus starts on the "no" button, so a reflex press of Return turns the helper away
            // rather than letting them in.
            LaunchedEffect(h.id) { no.requestFocus() }
            Txt("Do you know ${h.name}?", Hq.Type.headline)
            Txt("${h.name} (${h.email}) used your code. Let them in only if you know them.", Hq.Type.body)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PillButton(w.help.noIDontKnow, { help.decline() }, modifier = Modifier.focusRequester(no))
                // The sheet moves to the list only if letIn succeeds; on failure act logs it and
                // the question stays up.
                PillButton("Yes, Let Them In", { help.act { letIn(h); app.familyHelpSheet = "list" } }, primary = false)
            }
        }
        else -> {
            // Reloads once each time the list page enters composition, swallowing failures.
            LaunchedEffect(Unit) { runCatching { help.refresh() } }
            // until is compared with a time taken at composition, so a visit that ends while the
            // sheet is open still shows as let in until something recomposes.
            val now = System.currentTimeMillis()
            // Only the first helper still let in gets the stop button and the focus.
            state.helpers.firstOrNull { it.until > now }?.let { h ->
                val stop = remember { FocusRequester() }
                LaunchedEffect(h.id) { stop.requestFocus() }
                // until is in milliseconds; hm takes epoch seconds.
                Txt("${h.name} is visiting until ${hm(h.until / 1000)}.", Hq.Type.body)
                PillButton(w.help.stopNow, { help.act { stop(h) } }, modifier = Modifier.focusRequester(stop))
            }
            if (state.helpers.isEmpty()) Txt("No one helps yet.", Hq.Type.callout)
            state.helpers.forEach { h ->
                Txt("${h.name} · ${h.email} · ${if (h.until > now) "let in" else "not let in"}", Hq.Type.body,
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Hq.Colors.raised)
                        .clickable { help.menu = if (help.menu?.id == h.id) null else h }.padding(10.dp), maxLines = 1)
                // A row click toggles its menu, and since menu holds one helper, at most one row's
                // menu is open.
                if (help.menu?.id == h.id) {
                    val letIn = remember { FocusRequester() }
                    LaunchedEffect(h.id) { letIn.requestFocus() }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The menu closes only after letIn succeeds; remove closes it itself.
                        PillButton(w.help.letInForAnHour(h.name), { help.act { letIn(h); menu = null } }, modifier = Modifier.focusRequester(letIn))
                        PillButton(w.help.remove(h.name), { help.act { remove(h) } }, primary = false)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The page flips to "code" at once and shows "Making a code…" until makeCode sets
                // the code.
                PillButton("New Code", { app.familyHelpSheet = "code"; help.act { makeCode() } }, primary = false)
                PillButton("Done", { app.familyHelpSheet = null }, primary = false)
            }
        }
    }
}
