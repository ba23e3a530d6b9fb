// Example caller of the library: runs each job once against the stand-in of the sign-in service
// (see the README for the command) and prints what the library returns.
package example

import com.calvitra.firebase.auth.createFirebaseAuth
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    val auth = createFirebaseAuth("stand-in-api-key")
    println("authState at start: ${auth.authState.value}")
    println("signUp: ${auth.signUp("ada@example.com", "secret1")}")
    println("signUp, same email: ${auth.signUp("ada@example.com", "secret1")}")
    println("signIn, wrong password: ${auth.signIn("ada@example.com", "wrong-password")}")
    println("signIn: ${auth.signIn("ada@example.com", "secret1")}")
    println("authState: ${auth.authState.value}")
    println("getJWT: ${auth.getJWT()}")
    println("refreshJWT: ${auth.refreshJWT()}")
    println("forgotPassword: ${auth.forgotPassword("ada@example.com")}")
    auth.updateProfile("Ada", "https://example.com/ada.png")
    println("updateProfile: ${auth.authState.value}")
    println("refreshProfile: ${auth.refreshProfile()}")
    val idToken = auth.getJWT().orEmpty()
    println("changePassword to abc: ${auth.changePassword(idToken, "abc")}")
    println("changePassword: ${auth.changePassword(idToken, "secret2")}")
    println("signIn, new password: ${auth.signIn("ada@example.com", "secret2")}")
    // deleteAccount throws when the service can't be reached or refuses the call.
    println("deleteAccount: ${runCatching { auth.deleteAccount() }.getOrElse { Result.failure(it) }}")
    println("signIn after deletion: ${auth.signIn("ada@example.com", "secret2")}")
    println("deleteAccount, signed out: ${runCatching { auth.deleteAccount() }.getOrElse { Result.failure(it) }}")
    println("signUp, second account: ${auth.signUp("grace@example.com", "secret3")}")
    println("authState at end: ${auth.authState.value}")
}
