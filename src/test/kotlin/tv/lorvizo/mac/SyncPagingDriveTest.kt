/*
 * Runs the sync paging drive against the account service for a new account with two profiles,
 * capturing what it prints, then checks the printed summaries and what the service holds. Phone
 * creates the account and the second profile before the drive runs. It deletes the account in the
 * finally block, so a failed assertion still removes it.
 */
package tv.lorvizo.mac

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tv.lorvizo.screens.data.API
import tv.lorvizo.screens.data.Phone

/** --syncpaging: 300 then 300 more big items reach the account in pages, the second lot after a profile switch. */
class SyncPagingDriveTest {
    @Test
    fun bothLotsReachTheProfileTheyBelongTo() {
        val email = "syncpaging-${System.nanoTime()}@example.com"
        val phone = Phone(email)
        try {
            // The id of the account's only profile before Second is added; the last assertion
            // compares every kept item against it.
            val first = phone.get("/profiles").jsonArray.single().jsonObject["id"]!!.jsonPrimitive.content
            runBlocking { phone.api.call("POST", "/profiles", buildJsonObject { put("name", "Second") }) }
            val out = ByteArrayOutputStream()
            val was = System.out
            // Everything the drive prints goes into the buffer, with autoflush on, so the lines
            // can be searched afterwards.
            System.setOut(PrintStream(out, true))
            // System.out is put back in the finally, so a throwing drive still leaves later output
            // going to the console.
            val removed = try { syncPagingDrive(API, email) } finally { System.setOut(was) }
            // The captured lines are printed again so they show in the test's own output.
            val lines = out.toString().lines().also { println(it.joinToString("\n")) }
            assertTrue(removed)
            assertTrue(lines.any { it.endsWith("300 large items: 0 still pending, problem null") })
            assertTrue(lines.any { it.endsWith("then switched to Second: 0 still pending, problem null") })
            // Each lot of 300 is reported once as three pages, so exactly two such lines must
            // appear, one per lot.
            assertEquals(2, lines.count { it.endsWith("sync: sent 300 items in 3 pages") })
            val kept = phone.get("/sync?limit=1000").jsonObject["items"]!!.jsonArray.map { it.jsonObject["profile"]!!.jsonPrimitive.content }
            // 600 entries, each the first profile's id: both lots are listed under it, including
            // the one sent after switching to Second.
            assertEquals(List(600) { first }, kept)
        } finally {
            phone.done()
        }
    }
}
