package tv.lorvizo.mac

import java.io.File
import kotlinx.coroutines.runBlocking

/** Runs the hub-paging drive for [portal] in [dir]; it never returns normally. */
fun hubPagingDrive(dir: File, portal: String): Nothing = runBlocking { runHubPaging(portal, dir) }
