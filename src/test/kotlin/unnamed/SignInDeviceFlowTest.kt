/*
 * Runs the GitHub device-code sign-in end to end against a local DeviceFlowStub server. One
 * SignInCoroutine requests a code, publishes the session and opens the verification page; another
 * polls for the token until approval, denial, expiry or a dropped connection. The ObservableValue
 * fields receive what the code under test reports, and error and busy start with values it is
 * expected to overwrite. answer plays the person approving or denying the code, and each new stub
 * redirects DevicePoller.baseUrl until tearDown stops every server and restores the default.
 */
package unnamed

import android.content.Intent
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.stubs.DeviceFlowStub

@RunWith(RobolectricTestRunner::class)
class SignInDeviceFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val key = "https://github.com/o/r.git"
    private val store = CredentialStore()
    private val session = ObservableValue(null)
    private val error = ObservableValue("old error")
    private val busy = ObservableValue(true)
    private val status = ObservableValue(null)
    private var connected: Pair<Any?, Any?>? = null
    /**
     * Records the name and token that the poller reports on success.
     */
    private val onConnected = ObservableValue { name: Any?, token: Any? -> connected = name to token }
    private var actions = 0
    private val stubs = mutableListOf<DeviceFlowStub>()

    @After
    fun tearDown() {
        stubs.forEach { it.stop() }
        DevicePoller.baseUrl = "https://github.com"
    }

    /**
     * Every code from these servers uses a one-second poll interval.
     */
    private fun stub(expiresIn: Long = 60) = DeviceFlowStub(expiresIn, 1).also { stubs += it; DevicePoller.baseUrl = it.url }

    /**
     * Invokes the coroutine with a scope on the caller's context;
     * suspendCoroutineUninterceptedOrReturn accepts either an immediate result or a suspension.
     */
    private suspend fun SignInCoroutine.run(): Any? =
        suspendCoroutineUninterceptedOrReturn { c -> invoke(CoroutineScope(c.context), c.intercepted()) }

    private fun signIn() = runBlocking {
        SignInCoroutine(store, key, UriOpenerImpl(app), { actions++ }, error, session, busy, null).run()
    }

    private fun poller() = SignInCoroutine(store, key, session, busy, status, onConnected, null)

    private fun poll() = runBlocking { poller().run() }

    /** The person at the verification page: approves the pending user code, or denies it. */
    private fun answer(vararg extra: Pair<String, String>) =
        DevicePoller.post("/login/device", mapOf("user_code" to (session.value as DeviceCodeSession).userCode, *extra))

    /**
     * A finished poll has dropped the pending session from both the store and the published value,
     * reported the message and cleared busy.
     */
    private fun assertPollEnded(message: String?) {
        assertNull(store.pending[key])
        assertNull(session.value)
        assertEquals(message, status.value)
        assertEquals(false, busy.value)
    }

    @Test
    fun signInPublishesSessionAndOpensPageOrReportsUnreachableGitHub() {
        stub()
        signIn()
        val started = session.value as DeviceCodeSession
        // The started session is both published and kept as the store's pending entry for the key.
        assertSame(started, store.pending[key])
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(started.verificationUri, intent.dataString)
        // The action callback ran once, and the old error was cleared.
        assertEquals(1, actions)
        assertNull(error.value)
        assertEquals(false, busy.value)

        // A loopback port is bound and released at once, so a connection to it is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        DevicePoller.baseUrl = "http://127.0.0.1:$closedPort"
        busy.value = true
        signIn()
        assertEquals("Cannot reach GitHub. Check the phone's connection or Private DNS and try again.", error.value)
        assertEquals(false, busy.value)
        // On failure the action callback does not run again.
        assertEquals(1, actions)
    }

    @Test
    fun pollStoresApprovedToken() {
        stub()
        signIn()
        answer()
        // A token from an approved code is saved for the key under the fixed user name and passed
        // to onConnected.
        poll()
        val token = connected!!.second as String
        assertEquals("x-access-token" to token, connected)
        assertEquals(Mirror("x-access-token", token), store.credentials[key])
        assertPollEnded("GitHub connected.")
    }

    @Test
    fun pollEndsOnDenialExpiryInterruptionOrNoSession() {
        stub()
        signIn()
        answer("deny" to "1")
        // A denial ends the poll with the server's error description as the status.
        poll()
        assertPollEnded("The authorization request was denied.")

        stub(expiresIn = 1)
        signIn()
        val expiring = (session.value as DeviceCodeSession).userCode
        // With a one-second expiry and a one-second interval, the poll keeps getting pending
        // answers until the code expires, and the message names that code.
        poll()
        assertPollEnded("GitHub code $expiring expired. Start the sign-in again.")

        val interrupted = stub()
        signIn()
        val kept = session.value
        runBlocking {
            // yield lets the poll start before the server is stopped under it.
            val run = async { poller().run() }
            yield()
            interrupted.stop()
            run.await()
        }
        // An interrupted poll keeps the pending session in both places, so a retry can reuse the
        // code.
        assertSame(kept, store.pending[key])
        assertSame(kept, session.value)
        assertEquals(
            "The connection was interrupted. Your GitHub code is retained; retry the connection, not authorization.",
            status.value
        )
        assertEquals(false, busy.value)

        session.value = null
        store.clearPending(key)
        busy.value = "untouched"
        status.value = "before"
        // With no session, the poll leaves busy and status as they were and never reports a
        // connection.
        poll()
        assertEquals("untouched", busy.value)
        assertEquals("before", status.value)
        assertNull(connected)
    }
}
