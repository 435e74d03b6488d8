/*
 * The README's example: a caller of the clone step. It makes a git repository on the spot, fills
 * a table's slots for cloning and clones the repository through intercept.
 */
package unnamed.example

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import unnamed.AppServices
import unnamed.CloneProgress
import unnamed.CloneRequest
import unnamed.CredentialManager
import unnamed.CredentialStore
import unnamed.EmojiSpanTable

/**
 * runBlocking lets main call the suspending intercept and returns only after the clone has
 * finished.
 */
fun main(): Unit = runBlocking {
    val origin: File = Files.createTempDirectory("origin").toFile()
    // Builds a local origin repository with one commit, so the clone needs no network; use closes
    // the Git handle before the clone opens it.
    Git.init().setDirectory(origin).call().use { git ->
        File(origin, "README.md").writeText("hello\n")
        git.add().addFilepattern("README.md").call()
        git.commit().setMessage("First").setAuthor("Example", "example@localhost").call()
    }

    val store = CredentialStore()
    val table = EmojiSpanTable(0)
    // The first slot looks up saved credentials by URL in the same store that the second slot's
    // services hold.
    table.first = { url: String -> store.credentials[url] }
    table.second = AppServices(CredentialManager(store))
    // The wait waits for real here, where the test slot records the delay instead.
    val wait: suspend (Long) -> Unit = { millis: Long -> delay(millis) }
    // The clone function reports one progress step, clones into a fresh temporary directory and
    // returns that directory.
    val clone: suspend (CloneRequest, (CloneProgress) -> Unit) -> Any? = { request, onProgress ->
        val target: File = Files.createTempDirectory("clone").toFile()
        onProgress(CloneProgress("Cloning ${request.url}", 0, 1))
        Git.cloneRepository().setURI(request.url).setDirectory(target).call().close()
        target
    }
    table.third = wait
    table.fourth = clone

    // A blank username and token, with saveCredentials false, so nothing is saved.
    val result: Any = table.intercept(CloneRequest(origin.toURI().toString(), "", "", false)) { println(it.message) }
    println(result)
}
