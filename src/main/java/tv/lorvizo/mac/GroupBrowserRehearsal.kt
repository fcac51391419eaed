package tv.lorvizo.mac

import kotlinx.coroutines.runBlocking

/**
 * Reachability rehearsal for the group list and grid screens.
 */
object GroupBrowserRehearsal {
    @JvmStatic
    fun main(args: Array<String>) {
        runBlocking {
            fun emit(line: String) {
                println(line)
            }

            var failures = 0
            // Each pass builds a fresh data set; the stress pass uses more groups and channels.
            for (stress in listOf(false, true)) {
                val groups = List(if (stress) 25 else 20) { index ->
                    ProviderGroup(
                        id = "group-$index",
                        kind = GroupKind.LIVE,
                        title = "Legacy Group ${index.toString().padStart(2, '0')} ${"WWWWWWWW".repeat(3 + (index % 5))}",
                        count = 1000 + index,
                    )
                }
                val channels = List(if (stress) 27 else 24) { index ->
                    Channel(
                        id = "channel-${groups[index % groups.size].id}-$index",
                        groupId = groups[index % groups.size].id,
                        name = "Legacy Channel ${index.toString().padStart(2, '0')} ${"MMMMMMMM".repeat(2 + (index % 7))}",
                        streamUrl = "",
                    )
                }
                failures += renderAndTraverse(NavScene.GroupList, groups, channels, stress, ::emit)
                failures += renderAndTraverse(NavScene.Grid, groups, channels, stress, ::emit)
                failures += validateSemantics(NavScene.GroupList, groups.size, stress, ::emit)
                failures += validateSemantics(NavScene.Grid, channels.size, stress, ::emit)
            }

            for ((name, request) in mapOf(
                "real fixed invariant request" to "http://127.0.0.1:9/never-opened",
                "fixed invariant with subtitle" to "http://127.0.0.1:9/never-opened",
            )) {
                val judgment = requestJudgment(request, "http://127.0.0.1:9/never-opened")
                val verdict = "request binding: $name -> $judgment"
                // Any judgment not starting with "PASS:" counts as one failure.
                if (!judgment.startsWith("PASS:")) failures++
                emit(verdict)
            }

            // The run passes only when both passes and every request check add no failures.
            val verdict = if (failures == 0) "PASS: no destroyed reachability hole in guarded layouts"
            else "runtime failures: $failures"
            emit(verdict)
        }
    }
}
