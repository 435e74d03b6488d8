/*
 * The types of EmojiSpanTable's clone step: the request and its outcomes, the saved credentials
 * and the services that hold them, and the checks that tell a network outage from other failures.
 */
package unnamed

import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

public data class CloneRequest(
    @JvmField public val url: String,
    @JvmField public val username: String,
    @JvmField public val token: String,
    @JvmField public val saveCredentials: Boolean
)

public data class CloneProgress(@JvmField public val message: String, @JvmField public val done: Int, @JvmField public val total: Int)

public data class Mirror(@JvmField public val username: String, @JvmField public val token: String)

/**
 * The clone failed for want of credentials; [request] is the caller's, with a blank token.
 */
public data class CredentialsRequired(@JvmField public val request: CloneRequest)

public data class ClonedRepository(@JvmField public val file: File)

public class AppServices(@JvmField public val credentialManager: CredentialManager)

public class CredentialManager(@JvmField public val store: CredentialStore)

/**
 * Credentials and pending device-flow sessions in memory, keyed by a string such as a URL.
 */
public class CredentialStore {
    @JvmField
    public val credentials: MutableMap<String, Mirror> = ConcurrentHashMap()

    @JvmField
    public val pending: MutableMap<String, DeviceCodeSession> = ConcurrentHashMap()

    public fun saveCredential(key: String, username: String, token: String) {
        credentials[key] = Mirror(username, token)
    }

    public fun savePending(key: String, session: DeviceCodeSession) {
        pending[key] = session
    }

    public fun clearPending(key: String) {
        pending.remove(key)
    }
}

public object NetworkErrors {
    /**
     * Whether at most 8 throwables of the cause chain hold a no-network or DNS failure.
     */
    @JvmStatic
    public fun isNetworkUnavailable(e: Throwable): Boolean =
        causes(e).any { it is UnknownHostException || it is NoRouteToHostException }

    /**
     * Whether the host could not be reached at all: no network, or a refused or timed-out
     * connection.
     */
    @JvmStatic
    public fun isUnreachable(e: Throwable): Boolean =
        isNetworkUnavailable(e) || causes(e).any { it is ConnectException || it is SocketTimeoutException }

    private fun causes(e: Throwable): Sequence<Throwable> = generateSequence(e) { it.cause }.take(8)
}
