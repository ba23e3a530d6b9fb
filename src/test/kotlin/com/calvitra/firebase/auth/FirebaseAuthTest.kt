package com.calvitra.firebase.auth

import com.calvitra.firebase.auth.model.network.models.ChangePasswordError
import com.calvitra.firebase.auth.model.network.models.ChangePasswordResult
import com.calvitra.firebase.auth.model.network.models.ForgotPasswordError
import com.calvitra.firebase.auth.model.network.models.ForgotPasswordResult
import com.calvitra.firebase.auth.model.network.models.SignInError
import com.calvitra.firebase.auth.model.network.models.SignInResult
import com.calvitra.firebase.auth.model.network.models.SignUpError
import com.calvitra.firebase.auth.model.network.models.SignUpResult
import com.calvitra.firebase.auth.util.DateTimeUtil
import com.russhwolf.settings.Settings
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Clock
import stubs.STAND_IN_API_KEY
import stubs.SignInServiceStandIn

/**
 * Each test reaches a new stand-in of the sign-in service through the JVM settings of
 * stubs/jvm.args, and the clients share the settings store, as separate processes would.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class FirebaseAuthTest {
    /**
     * kotlin.test on the JVM runs each test on a new instance, so each test gets a server with no
     * users. Binding port 443 again works only because tearDown stopped the previous server.
     */
    private val standIn = SignInServiceStandIn().apply { start() }

    @AfterTest
    fun tearDown() {
        standIn.stop()
        // Every client built here restores its session from this shared key. Without removing it,
        // the next test's first client would start signed in as this test's user.
        Settings().remove(CacheImpl.FIREBASE_USER_KEY)
    }

    private suspend fun signedUpClient() = createFirebaseAuth(STAND_IN_API_KEY).also { it.signUp(EMAIL, PASSWORD) }

    /**
     * Fails the test unless the client is signed in, and returns the Authenticated state so
     * callers can read its user, token and expiry.
     */
    private fun FirebaseAuth.authenticated() = assertIs<AuthState.Authenticated>(authState.value)

    @Test
    fun signUpSignsTheNewUserInAndRefusesATakenEmail() = runTest {
        val auth = createFirebaseAuth(STAND_IN_API_KEY)
        assertEquals(AuthState.Unauthenticated, auth.authState.value)
        val user = assertIs<SignUpResult.Success>(auth.signUp(EMAIL, PASSWORD)).user
        assertEquals(EMAIL, user.email)
        assertEquals(user, auth.authenticated().firebaseUser)
        assertTrue(auth.isAuthenticated.first())
        assertEquals(SignUpResult.Error.ApiError(SignUpError.EMAIL_EXISTS), auth.signUp(EMAIL, PASSWORD))
    }

    @Test
    fun signInChecksTheCredentialsAndAuthStateFollowsSignInAndSignOut() = runTest {
        val auth = signedUpClient()
        val states = mutableListOf<Boolean>()
        // On an unconfined dispatcher the collector records each value the moment it is emitted.
        // toList never returns on its own, so it runs in backgroundScope, which cancels it when
        // the test ends.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { auth.isAuthenticated.toList(states) }
        auth.signOut()
        assertEquals(AuthState.Unauthenticated, auth.authState.value)
        assertEquals(SignInResult.Error.ApiError(SignInError.EMAIL_NOT_FOUND), auth.signIn(OTHER_EMAIL, PASSWORD))
        assertEquals(SignInResult.Error.ApiError(SignInError.INVALID_PASSWORD), auth.signIn(EMAIL, NEW_PASSWORD))
        assertFalse(auth.isAuthenticated.first())
        val user = assertIs<SignInResult.Success>(auth.signIn(EMAIL, PASSWORD)).user
        assertEquals(user, auth.authenticated().firebaseUser)
        // Traced: true from the sign-up, false after signOut, true after the good sign-in. The two
        // failed sign-ins emit nothing, because the value stays false and equal values are not
        // emitted again.
        assertEquals(listOf(true, false, true), states)
    }

    @Test
    fun forgotPasswordNeedsAKnownEmail() = runTest {
        val auth = signedUpClient()
        assertEquals(ForgotPasswordResult.Success, auth.forgotPassword(EMAIL))
        assertEquals(ForgotPasswordResult.Error.ApiError(ForgotPasswordError.EMAIL_NOT_FOUND), auth.forgotPassword(OTHER_EMAIL))
    }

    @Test
    fun changePasswordReplacesThePasswordForSignIn() = runTest {
        val auth = signedUpClient()
        val idToken = assertNotNull(auth.getJWT())
        assertEquals(ChangePasswordResult.Error.ApiError(ChangePasswordError.WEAK_PASSWORD), auth.changePassword(idToken, "abc"))
        assertEquals(ChangePasswordResult.Error.ApiError(ChangePasswordError.INVALID_ID_TOKEN), auth.changePassword("no-token", NEW_PASSWORD))
        assertEquals(ChangePasswordResult.Success, auth.changePassword(idToken, NEW_PASSWORD))
        assertEquals(SignInResult.Error.ApiError(SignInError.INVALID_PASSWORD), auth.signIn(EMAIL, PASSWORD))
        assertIs<SignInResult.Success>(auth.signIn(EMAIL, NEW_PASSWORD))
    }

    @Test
    fun deleteAccountRemovesTheUserAndSignsOut() = runTest {
        val auth = signedUpClient()
        assertTrue(auth.deleteAccount().isSuccess)
        assertEquals(AuthState.Unauthenticated, auth.authState.value)
        assertEquals(SignInResult.Error.ApiError(SignInError.EMAIL_NOT_FOUND), auth.signIn(EMAIL, PASSWORD))
        // With the session gone, the second call gives a failed Result rather than throwing.
        assertTrue(auth.deleteAccount().isFailure)
    }

    @Test
    fun refreshJwtSavesANewTokenThatGetJwtThenReturns() = runTest {
        val auth = signedUpClient()
        val idToken = auth.authenticated().idToken
        assertEquals(idToken, auth.getJWT())
        val refreshed = assertNotNull(auth.refreshJWT())
        assertNotEquals(idToken, refreshed)
        assertEquals(refreshed, auth.authenticated().idToken)
        assertEquals(refreshed, auth.getJWT())
        assertEquals(ChangePasswordResult.Success, auth.changePassword(refreshed, NEW_PASSWORD))
        auth.signOut()
        assertNull(auth.getJWT())
        assertNull(auth.refreshJWT())
    }

    @Test
    fun getJwtRefreshesOnlyOnceTheTokenHasExpired() = runTest {
        // A settable clock: now only moves when the test adds to it, so expiry can be reached
        // without waiting.
        val clock = object : DateTimeUtil {
            override var now = Clock.System.now()
        }
        val apiClient = ApiClientImpl(createHttpClientEngine(), STAND_IN_API_KEY, Dispatchers.IO)
        // Built by hand instead of with createFirebaseAuth so that the clock can be passed in. The
        // engine, key and IO dispatcher match what createFirebaseAuth uses.
        val auth = FirebaseAuthImpl(apiClient, clock, CacheImpl(Settings()))
        auth.signUp(EMAIL, PASSWORD)
        val idToken = auth.getJWT()
        clock.now += 3599.seconds
        assertEquals(idToken, auth.getJWT())
        // At exactly 3600 s the token counts as expired, so the next getJWT refreshes it.
        clock.now += 1.seconds
        assertNotEquals(idToken, assertNotNull(auth.getJWT()))
        // The clock now stands 3600 s after sign-up, so the saved expiry must be 7200 s after
        // sign-up, written in the Instant's string form.
        assertEquals((clock.now + 3600.seconds).toString(), auth.authenticated().expiresAt)
    }

    @Test
    fun refreshJwtEndsTheSessionOnlyOnASignOutError() = runTest {
        val auth = signedUpClient()
        // A client with another key restores the same session; its refresh gets API_KEY_INVALID.
        val otherKey = createFirebaseAuth("wrong-api-key")
        // API_KEY_INVALID makes refreshJWT give null but leaves the restored session signed in.
        assertNull(otherKey.refreshJWT())
        assertTrue(otherKey.authState.value.isAuthenticated)
        // Another client deletes the account, so the refresh token now gets USER_NOT_FOUND.
        assertTrue(createFirebaseAuth(STAND_IN_API_KEY).deleteAccount().isSuccess)
        assertNull(auth.refreshJWT())
        // USER_NOT_FOUND, unlike the key error above, signs the client out.
        assertEquals(AuthState.Unauthenticated, auth.authState.value)
    }

    @Test
    fun updateProfileChangesTheCachedUserAndRefreshProfileReadsTheAccount() = runTest {
        val auth = signedUpClient()
        auth.updateProfile("Ada", PHOTO_URL)
        val updated = auth.authenticated().firebaseUser
        assertEquals("Ada" to PHOTO_URL, updated.displayName to updated.photoUrl)
        // The service never got the local change, so its account has neither.
        val refreshed = auth.refreshProfile().getOrThrow()
        assertEquals(null to null, refreshed.displayName to refreshed.photoUrl)
        assertEquals(refreshed, auth.authenticated().firebaseUser)
    }

    @Test
    fun aNewClientRestoresTheSavedSession() = runTest {
        val auth = signedUpClient()
        // The restored state must equal the saved one in every field: user, token and expiry
        // alike.
        assertEquals(auth.authenticated(), createFirebaseAuth(STAND_IN_API_KEY).authenticated())
    }

    @Test
    fun anErrorMessageThatIsNoKnownCodeGivesUnknown() = runTest {
        // The stand-in answers a wrong key with API_KEY_INVALID's message, which no result type knows.
        val auth = createFirebaseAuth("wrong-api-key")
        assertEquals(SignUpResult.Error.Unknown, auth.signUp(EMAIL, PASSWORD))
        assertEquals(SignInResult.Error.Unknown, auth.signIn(EMAIL, PASSWORD))
        assertEquals(ForgotPasswordResult.Error.Unknown, auth.forgotPassword(EMAIL))
        assertEquals(ChangePasswordResult.Error.Unknown, auth.changePassword("no-token", NEW_PASSWORD))
    }

    @Test
    fun callsGiveNetworkErrorsWhenNothingListens() = runTest {
        standIn.stop()
        val auth = createFirebaseAuth(STAND_IN_API_KEY)
        assertEquals(SignUpResult.Error.NetworkError, auth.signUp(EMAIL, PASSWORD))
        assertEquals(SignInResult.Error.NetworkError, auth.signIn(EMAIL, PASSWORD))
        assertEquals(ForgotPasswordResult.Error.NetworkConnection, auth.forgotPassword(EMAIL))
        assertEquals(ChangePasswordResult.Error.NetworkConnection, auth.changePassword("no-token", NEW_PASSWORD))
    }

    @Test
    fun callsGiveHttpErrorsWhenAGatewayAnswersWithAnErrorPage() = runTest {
        val auth = signedUpClient()
        // An HTML page as such, and one that claims to be JSON, in the 5xx and the 4xx branch
        for (gatewayError in listOf(502 to "text/html", 404 to "application/json")) {
            // Left set after the loop ends; tearDown stops the server, so no later test sees it.
            standIn.gatewayError = gatewayError
            assertEquals(SignUpResult.Error.Unknown, auth.signUp(OTHER_EMAIL, PASSWORD))
            assertEquals(SignInResult.Error.Unknown, auth.signIn(EMAIL, PASSWORD))
            assertEquals(ForgotPasswordResult.Error.Unknown, auth.forgotPassword(EMAIL))
            assertEquals(ChangePasswordResult.Error.Unknown, auth.changePassword("no-token", NEW_PASSWORD))
            assertTrue(auth.refreshProfile().isFailure)
            assertNull(auth.refreshJWT())
            // A gateway error must not end the session: the client is still signed in after every
            // failed call.
            auth.authenticated()
        }
    }

    private companion object {
        const val EMAIL = "ada@example.com"
        const val OTHER_EMAIL = "grace@example.com"
        const val PASSWORD = "secret1"
        const val NEW_PASSWORD = "secret2"
        const val PHOTO_URL = "https://example.com/ada.png"
    }
}
