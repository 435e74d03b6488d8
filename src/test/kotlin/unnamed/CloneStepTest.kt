/*
 * Drives EmojiSpanTable.intercept with a table whose clone function records each request, and
 * checks the request it passes on, the credential store, the waits and the progress messages. The
 * fields are shared by the table and intercept helpers, so each assertion reads what the run left
 * behind; JUnit makes a new instance for each test, so each test starts empty. Only
 * clonesWithSavedCredentials clones a real repository.
 */
package unnamed

import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.errors.TransportException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The clone step with saved credentials, network retries and credential prompts. */
class CloneStepTest {
    /**
     * The first slot and AppServices both hold this store, so credentials saved during intercept
     * show up in the assertions.
     */
    private val store = CredentialStore()
    private val requests: MutableList<CloneRequest> = mutableListOf()
    private val delays: MutableList<Long> = mutableListOf()
    private val progress: MutableList<String> = mutableListOf()

    /** A table for cloning whose clone function records each request and then runs [clone]. */
    private fun table(clone: (CloneRequest) -> File): EmojiSpanTable {
        val table = EmojiSpanTable(0)
        // Records each delay instead of sleeping, so the retry tests run at once and can check the
        // backoff.
        val wait: suspend (Long) -> Unit = { delays += it }
        val cloneFunction: suspend (CloneRequest, (CloneProgress) -> Unit) -> Any? = { request, _ ->
            requests += request
            clone(request)
        }
        // Reads the store on each call, so credentials saved after the table is built still count.
        table.first = { url: String -> store.credentials[url] }
        table.second = AppServices(CredentialManager(store))
        table.third = wait
        table.fourth = cloneFunction
        return table
    }

    private fun intercept(table: EmojiSpanTable, request: CloneRequest): Any =
        runBlocking { table.intercept(request) { progress += it.message } }

    @Test
    fun clonesWithSavedCredentials() {
        val origin: File = Files.createTempDirectory("origin").toFile()
        Git.init().setDirectory(origin).call().use { git ->
            File(origin, "README.md").writeText("hello\n")
            git.add().addFilepattern("README.md").call()
            git.commit().setMessage("First").setAuthor("Test", "test@localhost").call()
        }
        val url: String = origin.toURI().toString()
        store.saveCredential(url, "saved", "secret")
        val table = table { request ->
            Files.createTempDirectory("clone").toFile().also { Git.cloneRepository().setURI(request.url).setDirectory(it).call().close() }
        }

        // A blank username and token, so the test expects the saved pair to fill them in and the
        // store to stay as it was.
        val result = intercept(table, CloneRequest(url, "", "", true)) as ClonedRepository

        assertEquals("hello\n", File(result.file, "README.md").readText())
        assertEquals(CloneRequest(url, "saved", "secret", true), requests.single())
        assertEquals(mapOf(url to Mirror("saved", "secret")), store.credentials)
    }

    @Test
    fun ownTokenWinsAndIsSaved() {
        val file = File("cloned")
        store.saveCredential("https://host/repo.git", "saved", "old")
        // The given token wins over the saved "old" one, and saveCredentials true replaces the
        // stored pair.
        val result = intercept(table { file }, CloneRequest("https://host/repo.git", "me", "mine", true))

        assertEquals(ClonedRepository(file), result)
        assertEquals("mine", requests.single().token)
        assertEquals(Mirror("me", "mine"), store.credentials["https://host/repo.git"])
    }

    @Test
    fun networkOutagesAreRetriedTwice() {
        var failures = 2
        val file = File("cloned")
        // The first two calls throw an IOException whose cause is the UnknownHostException, so the
        // outage is found in the cause chain, and the third call returns the file.
        val flaky = table { if (failures-- > 0) throw IOException("fetch", UnknownHostException("host")) else file }

        assertEquals(ClonedRepository(file), intercept(flaky, CloneRequest("https://host/repo.git", "", "", false)))
        // The expected waits double: 1500 ms before retry 1, then 3000 ms before retry 2.
        assertEquals(listOf(1500L, 3000L), delays)
        assertEquals(listOf("Waiting for network / DNS; retry 1/2", "Waiting for network / DNS; retry 2/2"), progress)

        val offline = table { throw UnknownHostException("host") }
        assertThrows(UnknownHostException::class.java) { intercept(offline, CloneRequest("https://host/repo.git", "", "", false)) }
        // Three calls from the flaky run (two failures, one success) and three from the offline
        // run, whose third failure is rethrown.
        assertEquals(3 + 3, requests.size)
    }

    @Test
    fun authenticationFailuresOverHttpsAskForCredentials() {
        val denied = TransportException("https://host/repo.git: not authorized")
        store.saveCredential("https://host/repo.git", "saved", "secret")
        val request = CloneRequest("https://host/repo.git", "me", "", false)

        assertEquals(CredentialsRequired(request), intercept(table { throw denied }, request))
        val withToken = CloneRequest("https://host/repo.git", "me", "mine", false)
        // A token and an "HTTP 401" message still give CredentialsRequired, and its request equals
        // the first one, with the token blank again.
        assertEquals(CredentialsRequired(request), intercept(table { throw IOException("HTTP 401") }, withToken))

        val overHttp = CloneRequest("http://host/repo.git", "me", "mine", false)
        // Over plain http the same failure is not a credential prompt: the very same exception
        // instance is rethrown.
        assertSame(denied, assertThrows(TransportException::class.java) { intercept(table { throw denied }, overHttp) })
        val full = IOException("No space left on device")
        assertSame(full, assertThrows(IOException::class.java) { intercept(table { throw full }, withToken) })
        // Neither the credential prompts nor the rethrown failures waited.
        assertTrue(delays.isEmpty())
    }
}
