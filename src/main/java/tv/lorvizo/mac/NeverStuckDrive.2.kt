package tv.lorvizo.mac

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.runBlocking
import tv.lorvizo.account.CheckReport
import tv.lorvizo.screens.ui.Hq
import tv.lorvizo.screens.ui.PillButton
import tv.lorvizo.screens.ui.Txt

/**
 * Runs the never-stuck check drive against [server], [backup] and [broken]
 * with [dir] as the working directory, blocking the calling thread.
 * Never returns normally.
 */
fun neverStuckDrive(dir: File, server: String, backup: String, broken: String): Nothing = runBlocking {
    // Arguments are reordered here, since the run takes dir last. Its result must be Nothing,
    // because the block's value is this function's return.
    neverStuckDriveRun(server, backup, broken, dir)
}

/** Lists each step of [report] with a state mark, its title, optional detail and optional fix button. */
@Composable
private fun CheckShown(report: CheckReport) {
    Column {
        report.steps.forEach { s ->
            Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Any state other than ok, fail or warn shows a dash; the fixed 22dp width keeps
                // titles aligned across rows.
                Txt(
                    when (s.state) {
                        "ok" -> "\u2713"
                        "fail" -> "\u2715"
                        "warn" -> "!"
                        else -> "\u2013"
                    },
                    Hq.Type.body,
                    Modifier.width(22.dp),
                )
                // Weight 1 gives the text all remaining width, keeping any fix button at the row's
                // end.
                Column(Modifier.weight(1f)) {
                    Txt(s.title, Hq.Type.body, maxLines = 2)
                    if (s.detail.isNotEmpty()) {
                        Txt(s.detail, Hq.Type.callout, maxLines = 4)
                    }
                }
                s.fix?.let { f ->
                    PillButton(f.label, {}, false)
                }
            }
        }
    }
}
