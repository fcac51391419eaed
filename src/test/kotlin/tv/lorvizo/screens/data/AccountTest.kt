/*
 * Tests Account against the fake-api service at API, with Phone standing in for the account's
 * owner. Phone signs in with the devCode the service returns, and its done() deletes the account
 * in each test's finally. The first test checks that failed sign-ins save nothing and a good code
 * saves a sign-in a later Account on the same home reads back. It also checks that signing out
 * takes the device off the account. The second test syncs an item too big for a page and then
 * revokes the token at the service. The next sync then signs the screen out while pending items
 * stay.
 */
package tv.lorvizo.screens.data

import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.AccountException
import tv.lorvizo.mac.data.ThisMac

/** The account service stand-in (stubs/fake-api.py), which the tests expect up. */
internal const val API = "http://127.0.0.1:8787/api/v1"

/** The phone side of a throwaway account [email], signed in with an e-mailed code; [done] deletes the account. */
internal class Phone(private val email: String) {
    /**
     * Null until init finishes; the lambda below reads it at each call, so every call after init
     * carries the token.
     */
    private var token: String? = null
    val api = AccountApi(API) { token }

    init {
        runBlocking {
            // The service's start reply carries the code as devCode, so no mail is read.
            val code = api.call("POST", "/auth/email/start", buildJsonObject { put("email", email) }).jsonObject["devCode"]!!.jsonPrimitive.content
            token = api.call("POST", "/auth/email/verify", buildJsonObject { put("email", email); put("code", code) })
                .jsonObject["token"]!!.jsonPrimitive.content
        }
    }

    fun get(path: String) = runBlocking { api.call("GET", path) }

    fun done() = runBlocking { api.call("DELETE", "/account", buildJsonObject { put("confirm", email) }) }
}

/** Signing a screen in, and syncs the service refuses. */
class AccountTest {
    /**
     * The terms versions sent with every e-mail sign-in.
     */
    private val terms = mapOf("terms" to "0.2", "disclaimer" to "1.0")

    /**
     * Defaults give a new home and the running service; passing an existing home gives a second
     * Account, as a later launch would see it.
     */
    private fun account(home: File = Files.createTempDirectory("account").toFile(), api: String = API) =
        Account(api, home, Store(home), EventLog(), ThisMac)

    @Test
    fun aFailedSignInKeepsNothingAndTheRightCodeIsKeptAcrossALaunch() = runBlocking {
        val email = "signin-${System.nanoTime()}@example.com"
        val phone = Phone(email)
        try {
            val home = Files.createTempDirectory("account").toFile()
            val a = account(home)
            val start = a.start()
            assertFalse(a.poll(start), "not approved yet")
            val code = a.emailCode(email)!!
            // The wrong code is chosen to differ from the right one; the service answers 401.
            val wrong = assertFailsWith<AccountException> { a.emailSignIn(start, email, if (code == "000000") "111111" else "000000", terms) }
            assertEquals(401 to "wrong code", wrong.status to wrong.message)
            // An address no code was asked for fails too, and leaves its reason in problem.
            assertFailsWith<AccountException> { a.emailSignIn(start, "nobody-${System.nanoTime()}@example.com", code, terms) }
            assertEquals("no code was asked for this address", a.problem)
            // After the failures nothing is signed in and no account- file exists in the home.
            assertTrue(!a.signedIn && home.list()!!.none { it.startsWith("account-") })

            a.emailSignIn(start, email, code, terms)
            assertTrue(a.signedIn && a.poll(start) && a.problem == null && a.pending == null)
            // The profile in use is the saved account's only profile.
            assertEquals(a.saved!!.profiles.single().id, a.profileId)
            // The next launch on the same home is this screen, signed in.
            assertEquals(a.saved, account(home).saved)
            // The phone side now sees exactly one device on the account.
            assertEquals(1, phone.get("/devices").jsonArray.size)
            a.signOut()
            assertTrue(!a.signedIn && account(home).saved == null)
            assertEquals(0, phone.get("/devices").jsonArray.size, "signing out takes the screen off the account")

            // Port 9 gives no service here, so the call fails with an IOException.
            val nobody = account(api = "http://127.0.0.1:9/api/v1")
            assertFailsWith<IOException> { nobody.emailCode(email) }
            assertEquals("Can't reach the service. Check this Mac's internet connection.", nobody.problem)
        } finally {
            phone.done()
        }
    }

    @Test
    fun whatTheServiceRefusesStaysHereAndAScreenItDroppedIsSignedOut() = runBlocking {
        val email = "refused-${System.nanoTime()}@example.com"
        val phone = Phone(email)
        try {
            val home = Files.createTempDirectory("account").toFile()
            val store = Store(home)
            val a = Account(API, home, store, EventLog(), ThisMac)
            a.emailSignIn(a.start(), email, a.emailCode(email)!!, terms)
            val p = a.profileId
            // Five small items that fit within a page.
            repeat(5) { store.put(p, "mylist", "fp/movie/$it", JsonPrimitive("small $it")) }
            // Alone over the service's 1 MB a page.
            store.put(p, "mylist", "fp/movie/big", JsonPrimitive("x".repeat(1_100_000)))
            a.sync()
            // Only the big item is still pending; the five small ones reached the service.
            assertEquals(listOf("fp/movie/big"), store.pending().map { it.key })
            assertEquals("1 thing is too big for the account and stays on this Mac", a.problem)
            assertEquals(5, phone.get("/sync").jsonObject["items"]!!.jsonArray.size)

            // Its token signed out at the service: the next sync signs it out, keeping what is pending.
            AccountApi(API) { a.saved!!.token }.call("POST", "/auth/signout")
            store.put(p, "mylist", "fp/movie/later", JsonPrimitive("later"))
            a.sync()
            assertFalse(a.signedIn)
            assertEquals("Signed out: signed out: that token is no longer good", a.problem)
            // Both the big item and the one added after the revocation are still pending.
            assertEquals(setOf("fp/movie/big", "fp/movie/later"), store.pending().map { it.key }.toSet())
        } finally {
            phone.done()
        }
    }
}
