/*
 * Sidebar chip and profile overlay share one flag, app.profilePreviewOpen. Clicking the chip sets
 * it true, and the overlay's scrim, its Close button and each switch button set it false. The chip
 * watches the flag: on each change from open to closed it takes focus back, so the keys return
 * where they started. Neither composable draws anything unless the account data it reads is
 * present.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import tv.lorvizo.account.Me

/** The account's plan in words: "Founder plan", "Trial plan", "Free plan". */
fun planLabel(me: Me): String = "${me.plan.ifBlank { "free" }.replaceFirstChar { it.uppercase() }} plan"

/** The sidebar's foot when signed in: who is watching and the plan; it opens the profiles, and has the keys back when they close. */
@Composable
internal fun ProfileChip(app: AppState) {
    // Not signed in means no chip at all.
    val me = app.account.me ?: return
    val chip = remember { FocusRequester() }
    // Holds the flag's previous value, so focus is requested only on a true-to-false change, never
    // on the first composition.
    var wasOpen by remember { mutableStateOf(false) }
    LaunchedEffect(app.profilePreviewOpen) {
        // runCatching because requestFocus throws while the requester is not yet attached to a
        // focus target.
        if (wasOpen && !app.profilePreviewOpen) runCatching { chip.requestFocus() }
        wasOpen = app.profilePreviewOpen
    }
    // focusRequester sits before clickable, whose focus target is the one it reaches.
    Column(Modifier.fillMaxWidth().testTag("profile-chip").focusRequester(chip).clip(RoundedCornerShape(8.dp)).background(Hq.Colors.raised)
        .clickable(onClickLabel = "Profiles") { app.profilePreviewOpen = true }.padding(10.dp)) {
        // Falls back to the email while no profile is chosen.
        Txt(app.account.profile?.name ?: me.email, Hq.Type.body, maxLines = 1)
        // A blank plan reads "Free plan"; "trial" reads "Trial plan".
        Txt(planLabel(me), Hq.Type.caption, maxLines = 1)
    }
}

/** The account's profiles over the page: who watches here, the kids' ones marked, and switching to another. */
@Composable
internal fun ProfilePreview(app: AppState) {
    // No saved account means no overlay.
    val saved = app.account.saved ?: return
    val keys = remember { FocusRequester() }
    // Keyed on Unit, so the panel takes focus once, when the overlay appears, pulling the keys off
    // the page beneath.
    LaunchedEffect(Unit) { runCatching { keys.requestFocus() } }
    // A click on the scrim outside the panel closes the overlay.
    Box(Modifier.fillMaxSize().background(Hq.Colors.scrim).clickable { app.profilePreviewOpen = false }, contentAlignment = Alignment.Center) {
        Column(Modifier.width(460.dp).heightIn(max = 520.dp).testTag("profile-preview").clip(RoundedCornerShape(14.dp)).background(Hq.Colors.panel)
            .clickable(enabled = false) {}.focusRequester(keys).focusable().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Txt("Profiles", Hq.Type.title)
            Txt("${saved.me.email} · ${planLabel(saved.me)}", Hq.Type.callout, maxLines = 1)
            saved.profiles.forEach { p ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Hq.Colors.raised).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Column(Modifier.weight(1f)) {
                        Txt(p.name, Hq.Type.headline, maxLines = 1)
                        // Kids and current gives "Kids · Watching here"; neither gives a single
                        // space, which keeps the caption line and so an even row height.
                        Txt(listOfNotNull("Kids".takeIf { p.kids }, "Watching here".takeIf { p.id == saved.profileId }).joinToString(" · ").ifEmpty { " " }, Hq.Type.caption)
                    }
                    // The current profile gets no button; the others close the overlay before
                    // switching.
                    if (p.id != saved.profileId) PillButton("Watch as ${p.name}", { app.profilePreviewOpen = false; app.chooseProfile(p) }, primary = false)
                }
            }
            // The scrim also closes it, but this gives the keys a button to reach.
            PillButton("Close", { app.profilePreviewOpen = false }, primary = false)
        }
    }
}
