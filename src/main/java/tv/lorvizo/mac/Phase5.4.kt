package tv.lorvizo.mac

import androidx.compose.ui.geometry.Offset
import java.io.File
import kotlinx.coroutines.runBlocking

internal val FEEDBACK_SEND = Offset(515f, 484f)
internal val FEEDBACK_CANCEL = Offset(602f, 484f)

/**
 * Blocks the calling thread until the run finishes; note the swapped argument order.
 */
fun phase5(dir: File, api: String) = runBlocking { runPhase5(api, dir) }
fun multiViewDrive(dir: File, server: String) = runBlocking { runMultiViewDrive(server, dir) }
fun catchUpDrive(dir: File, portal: String) = runBlocking { runCatchUpDrive(portal, dir) }
