// Stand-in of the Firebase Authentication REST service, for the tests and the example only: not
// the real service. One HTTPS server on this machine's port 443 that answers the calls the library
// makes, with users kept in memory; stubs/hosts and stubs/truststore.p12 (see stubs/jvm.args) point
// the library at it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

const val STAND_IN_API_KEY = "stand-in-api-key"
private const val EXPIRES_IN_SECONDS = 3600L
private val STORE_PASSWORD = "changeit".toCharArray()

class SignInServiceStandIn(private val apiKey: String = STAND_IN_API_KEY) {
    private class User(val localId: String, val email: String, var passwordHash: String, val createdAt: Long) {
        var passwordUpdatedAt = createdAt
        var lastLoginAt = createdAt
    }

    private class IdToken(val localId: String, val expiresAt: Long)

    private class ApiError(override val message: String, val status: Int = 400) : Exception(message)

    private val users = HashMap<String, User>() // by localId
    private val idTokens = HashMap<String, IdToken>()
    private val refreshTokens = HashMap<String, String>() // to localId; kept after the user is deleted

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/v1/") { exchange -> exchange.use { handle(it) } }
    }

    /**
     * While set, every call gets this status and content type with the HTML error page of a gateway
     * in front of the service.
     */
    var gatewayError: Pair<Int, String>? = null

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        gatewayError?.let { (status, type) -> return exchange.send(status, type, "<html><body>Error $status</body></html>") }
        val (status, body) = try {
            if (exchange.requestURI.rawQuery != "key=$apiKey") throw ApiError("API key not valid. Please pass a valid API key.")
            val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            200 to answer(exchange.requestURI.path.removePrefix("/v1/"), request)
        } catch (e: ApiError) {
            e.status to errorBody(e.status, e.message)
        }
        exchange.send(status, "application/json", body.toString())
    }

    private fun HttpExchange.send(status: Int, contentType: String, body: String) {
        val bytes = body.encodeToByteArray()
        responseHeaders.set("Content-Type", contentType)
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun answer(operation: String, request: JsonObject): JsonObject = when (operation) {
        "accounts:signUp" -> {
            val email = request.string("email")
            if (users.values.any { it.email == email }) throw ApiError("EMAIL_EXISTS")
            // Sign-up here takes a password of any length, unlike Firebase, which refuses one
            // under six characters with WEAK_PASSWORD.
            val user = User(UUID.randomUUID().toString(), email, hash(request.string("password")), now())
            users[user.localId] = user
            buildJsonObject {
                put("idToken", newIdToken(user))
                put("email", email)
                put("refreshToken", newRefreshToken(user))
                put("expiresIn", "$EXPIRES_IN_SECONDS")
                put("localId", user.localId)
            }
        }
        "accounts:signInWithPassword" -> {
            val user = userByEmail(request.string("email"))
            if (user.passwordHash != hash(request.string("password"))) throw ApiError("INVALID_PASSWORD")
            user.lastLoginAt = now()
            buildJsonObject {
                put("localId", user.localId)
                put("email", user.email)
                // The display name is always empty in this stub, unlike Firebase, which returns
                // the name set on the account.
                put("displayName", "")
                put("idToken", newIdToken(user))
                put("registered", true)
                put("refreshToken", newRefreshToken(user))
                put("expiresIn", "$EXPIRES_IN_SECONDS")
            }
        }
        "accounts:sendOobCode" -> buildJsonObject { put("email", userByEmail(request.string("email")).email) }
        "accounts:update" -> {
            val user = userByIdToken(request.string("idToken"))
            // This stub's update needs a password and ignores every other field, such as
            // displayName or photoUrl, unlike Firebase, which changes whichever fields the request
            // carries.
            val password = request.string("password")
            if (password.length < 6) throw ApiError("WEAK_PASSWORD")
            user.passwordHash = hash(password)
            user.passwordUpdatedAt = now()
            buildJsonObject {
                put("localId", user.localId)
                put("email", user.email)
                put("passwordHash", user.passwordHash)
                put("providerUserInfo", providerUserInfo(user))
                put("idToken", newIdToken(user))
                put("refreshToken", newRefreshToken(user))
                put("expiresIn", "$EXPIRES_IN_SECONDS")
            }
        }
        "accounts:delete" -> {
            val user = userByIdToken(request.string("idToken"))
            users.remove(user.localId)
            idTokens.values.removeIf { it.localId == user.localId }
            buildJsonObject { put("kind", "identitytoolkit#DeleteAccountResponse") }
        }
        "accounts:lookup" -> {
            val user = userByIdToken(request.string("idToken"))
            buildJsonObject {
                put("kind", "identitytoolkit#GetAccountInfoResponse")
                putJsonArray("users") {
                    addJsonObject {
                        put("localId", user.localId)
                        put("email", user.email)
                        put("emailVerified", false)
                        put("providerUserInfo", providerUserInfo(user))
                        put("passwordHash", user.passwordHash)
                        put("passwordUpdatedAt", user.passwordUpdatedAt.toDouble())
                        put("validSince", "${user.createdAt / 1000}")
                        put("lastLoginAt", "${user.lastLoginAt}")
                        put("createdAt", "${user.createdAt}")
                    }
                }
            }
        }
        "token" -> {
            val refreshToken = request.string("refresh_token")
            if (request.string("grant_type") != "refresh_token") throw ApiError("INVALID_GRANT_TYPE")
            val localId = refreshTokens[refreshToken] ?: throw ApiError("INVALID_REFRESH_TOKEN")
            val user = users[localId] ?: throw ApiError("USER_NOT_FOUND")
            buildJsonObject {
                put("expires_in", "$EXPIRES_IN_SECONDS")
                put("token_type", "Bearer")
                put("refresh_token", refreshToken)
                put("id_token", newIdToken(user))
                put("user_id", user.localId)
                put("project_id", "stand-in-project")
            }
        }
        else -> throw ApiError("NOT_FOUND", 404)
    }

    private fun JsonObject.string(name: String) =
        this[name]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() } ?: throw ApiError("MISSING_${name.uppercase()}")

    private fun userByEmail(email: String) = users.values.find { it.email == email } ?: throw ApiError("EMAIL_NOT_FOUND")

    private fun userByIdToken(idToken: String) =
        idTokens[idToken]?.takeIf { it.expiresAt > now() }?.let { users[it.localId] } ?: throw ApiError("INVALID_ID_TOKEN")

    // ID tokens here are random UUIDs, unlike Firebase, whose ID tokens are signed JWTs that a
    // client can decode.
    private fun newIdToken(user: User) = UUID.randomUUID().toString().also {
        idTokens[it] = IdToken(user.localId, now() + EXPIRES_IN_SECONDS * 1000)
    }

    private fun newRefreshToken(user: User) = UUID.randomUUID().toString().also { refreshTokens[it] = user.localId }

    private fun providerUserInfo(user: User) = buildJsonArray {
        addJsonObject {
            put("providerId", "password")
            put("federatedId", user.email)
            put("email", user.email)
        }
    }

    private fun errorBody(code: Int, message: String) = buildJsonObject {
        putJsonObject("error") {
            put("code", code)
            put("message", message)
            putJsonArray("errors") {
                addJsonObject {
                    put("message", message)
                    put("domain", "global")
                    put("reason", "invalid")
                }
            }
        }
    }

    private fun now() = System.currentTimeMillis()

    private fun hash(password: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(password.encodeToByteArray()))

    private fun sslContext(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/keystore.p12").inputStream().use { keyStore.load(it, STORE_PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, STORE_PASSWORD) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }
}

fun main() {
    SignInServiceStandIn().start()
    println("Stand-in of the sign-in service listening on port 443 with API key $STAND_IN_API_KEY")
}
