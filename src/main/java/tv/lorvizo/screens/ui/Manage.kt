package tv.lorvizo.screens.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.lineup.ManageLineup
import tv.lorvizo.screens.data.Catalog

/** Shows the live [group] of the playlist [fp] in the line-up, or hides it (for every profile of the account). */
fun setGroupShown(app: AppState, fp: String, group: ManageLineup.Group, shown: Boolean) =
    app.mark("group", fp, group.id, LineupSync.Marks(hidden = !shown))

/** The live groups as the manager lists them: adult by the line-up's rules, with this profile's choices over them. */
fun managedGroups(app: AppState): List<ManageLineup.Group> {
    val ready = app.catalog.state.value as? Catalog.State.Ready ?: return emptyList()
    val fp = app.catalog.sourceFp
    val sure = AdultContent.of(ready.groups, ready.channels, app.library.notAdult(fp))
    return ManageLineup.groups(
        ready.groups.map { it.copy(adult = it.id in sure.groups) }, ready.channels.map { it.copy(adult = it.id in sure.channels) },
        app.marks.groups(fp), app.marks.channels(fp), app.limits.adult,
    ) { app.limits.hidesGroup(fp, "live", it) }
}

/** Settings, Live TV, Manage Groups: each group shown or hidden, and one group's channels. */
@Composable
internal fun ManageGroups(app: AppState) {
    app.marksChanged
    val fp = app.catalog.sourceFp
    val open = app.managedGroupId
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PillButton("‹ ${if (open == null) "Live TV" else "Groups"}", { if (open == null) app.managingGroups = false else app.setManageGroup(null) }, primary = false)
    }
    if (open == null) managedGroups(app).forEach { g ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Txt("${g.title}   ·   ${g.channels} channels${if (g.locked) "   ·   locked" else ""}", Hq.Type.body,
                Modifier.weight(1f).clickable(enabled = !g.locked) { app.setManageGroup(g.id) }.padding(vertical = 6.dp), maxLines = 1)
            PillButton(if (g.shown) "Shown" else "Hidden", { setGroupShown(app, fp, g, !g.shown) }, primary = g.shown)
        }
    }
    else {
        val hidden = app.marks.channels(fp)
        app.catalog.channels.filter { it.groupId == open }.forEach { c ->
            Toggle("${c.number}  ${c.name}", hidden[c.id]?.hidden != true) { app.mark("channel", fp, c.id, LineupSync.Marks(hidden = !it)) }
        }
    }
}
