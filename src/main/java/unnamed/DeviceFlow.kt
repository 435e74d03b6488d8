/*
 * GitHub's OAuth device flow as the sign-in coroutine uses it: the device-code session, the
 * client that requests a code and polls for its token, the callbacks the poll runs, and the
 * opener that shows the verification page.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * GitHub's answer to a device-code request: the person types [userCode] at [verificationUri];
 * [expiresIn] and [interval] are in seconds.
 */
class DeviceCodeSession(
    @JvmField val deviceCode: String,
    @JvmField val userCode: String,
    @JvmField val verificationUri: String,
    @JvmField val expiresIn: Long,
    @JvmField val interval: Long
)

class AuthFlowException(message: String?) : Exception(message)

/**
 * GitHub's device-flow client; [caseIndex] is kept as the lambdas keep theirs.
 */
class DevicePoller(@JvmField val caseIndex: Int) {
    /**
     * Requests a new device code and yields its [DeviceCodeSession].
     */
    fun requestDeviceCode(continuation: Continuation<Any?>): Any? {
        val request: suspend () -> Any? = {
            withContext(Dispatchers.IO) {
                val answer: JSONObject = post("/login/device/code", mapOf("client_id" to clientId, "scope" to "repo"))
                if (answer.has("error")) {
                    throw AuthFlowException(answer.optString("error_description", answer.getString("error")))
                }
                DeviceCodeSession(
                    answer.getString("device_code"),
                    answer.getString("user_code"),
                    answer.getString("verification_uri"),
                    answer.getLong("expires_in"),
                    answer.getLong("interval")
                )
            }
        }
        return request.startCoroutineUninterceptedOrReturn(continuation)
    }

    /**
     * Checks for the token every [interval] seconds until [onToken] gives one, and throws what
     * [onStop] gives once [expiresIn] seconds have passed.
     */
    fun poll(
        expiresIn: Long,
        interval: Long,
        onStatus: StatusUpdateLambda,
        onToken: TokenCheckLambda,
        onStop: StopCheckLambda,
        continuation: Continuation<Any?>
    ): Any? {
        val polling: suspend () -> Any? = {
            val deadline: Long = System.nanoTime() + expiresIn * 1_000_000_000L
            onStatus("Waiting for authorization on GitHub…")
            var token: String? = null
            while (token == null) {
                delay(interval * 1000L)
                if (System.nanoTime() - deadline >= 0L) {
                    throw onStop()
                }
                token = withContext(Dispatchers.IO) { onToken() }
            }
            token
        }
        return polling.startCoroutineUninterceptedOrReturn(continuation)
    }

    companion object {
        @JvmField
        var baseUrl: String = "https://github.com"

        /**
         * The OAuth app's client id that GitHub issued for the device flow.
         */
        @JvmField
        var clientId: String = ""

        /**
         * POSTs [form] to [path] under [baseUrl] and reads the JSON answer; an HTTP failure
         * throws with GitHub's error_description.
         */
        @JvmStatic
        fun post(path: String, form: Map<String, String>): JSONObject {
            val connection: HttpURLConnection = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val body: String = form.entries.joinToString("&") {
                    it.key + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                connection.outputStream.use { it.write(body.toByteArray()) }
                val code: Int = connection.responseCode
                val text: String = (if (code < 400) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                val answer: JSONObject = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                if (code >= 400) {
                    throw AuthFlowException(answer.optString("error_description", "GitHub answered HTTP $code"))
                }
                return answer
            } finally {
                connection.disconnect()
            }
        }
    }
}

/**
 * One check of the token endpoint for [session]: the access token, or null while GitHub waits
 * for the person. It asks only while [session] is still the pending one in [store] under [key]
 * and in [pendingSession]; otherwise the poll ends with CancellationException.
 */
class TokenCheckLambda(
    @JvmField val session: DeviceCodeSession,
    @JvmField val store: CredentialStore,
    @JvmField val key: String,
    @JvmField val pendingSession: ObservableValue,
    @JvmField val caseIndex: Int
) : () -> String? {
    override fun invoke(): String? {
        val stored: DeviceCodeSession? = store.pending[key]
        val published: DeviceCodeSession? = pendingSession.value as DeviceCodeSession?
        if (stored?.deviceCode != session.deviceCode || published?.deviceCode != session.deviceCode) {
            throw CancellationException("GitHub code ${session.userCode} is no longer pending")
        }
        val answer: JSONObject = DevicePoller.post(
            "/login/oauth/access_token",
            mapOf(
                "client_id" to DevicePoller.clientId,
                "device_code" to session.deviceCode,
                "grant_type" to "urn:ietf:params:oauth:grant-type:device_code"
            )
        )
        val error: String = answer.optString("error")
        if (error == "authorization_pending" || error == "slow_down") {
            return null
        }
        if (error.isNotEmpty()) {
            throw AuthFlowException(answer.optString("error_description", error))
        }
        return answer.getString("access_token")
    }
}

/**
 * Publishes a poll message to [status] while [pendingSession] still holds [session].
 */
class StatusUpdateLambda(
    @JvmField val session: DeviceCodeSession,
    @JvmField val pendingSession: ObservableValue,
    @JvmField val status: ObservableValue,
    @JvmField val caseIndex: Int
) : (String) -> Unit {
    override fun invoke(message: String) {
        if (pendingSession.value === session) {
            status.value = message
        }
    }
}

/**
 * Gives the exception that ends a poll whose code expired.
 */
class StopCheckLambda(
    @JvmField val session: DeviceCodeSession,
    @JvmField val cause: Throwable?,
    @JvmField val caseIndex: Int
) : () -> AuthFlowException {
    override fun invoke(): AuthFlowException {
        val stop: AuthFlowException = AuthFlowException("GitHub code ${session.userCode} expired. Start the sign-in again.")
        if (cause != null) {
            stop.initCause(cause)
        }
        return stop
    }
}

class LinkTarget(@JvmField val url: String)

interface UriOpener {
    fun open(link: LinkTarget)
}

/**
 * Opens links in the browser through a VIEW intent.
 */
class UriOpenerImpl(@JvmField val context: Context) : UriOpener {
    override fun open(link: LinkTarget) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * The caller's step that runs once the verification page is open.
 */
fun interface Action {
    fun perform()
}
