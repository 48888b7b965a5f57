/*
 * Drives the licence check through init against local endpoints: a service that refuses, a port
 * that does not answer, a null credential, and a library that is already initialized. validate
 * fills the shared credential and then polls for up to ten seconds, idling the main looper until
 * the listener has answered. Each case then checks that exactly one answer arrived, and what it
 * was.
 */
package com.norrilin.acuantimagepreparation

import android.os.Looper
import com.norrilin.acuantcommon.initializer.SecureAuthorizations
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Endpoints
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantimagepreparation.service.InitializationListener
import java.net.ServerSocket
import java.net.SocketTimeoutException
import licenceservice.RefusingLicenceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenceCheckTest {
    private val answers = mutableListOf<Error?>()
    /**
     * Records every answer. A null answer means the check succeeded.
     */
    private val listener = InitializationListener { answers.add(it) }

    /** Asks the licence service at the port, then idles the main looper until the listener has been called. */
    private fun validate(port: Int): Error? {
        Credential.get().apply {
            username = "user"
            password = "password"
            subscription = "subscription"
            // Plain http to a port on the loopback address.
            endpoints = Endpoints().apply { idEndpoint = "http://127.0.0.1:$port" }
        }
        NorrilinImagePreparation.init(Credential.get(), listener)
        val deadline = System.currentTimeMillis() + 10_000
        // Sleeping between idles gives the request's thread time to finish.
        while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // single() fails the test when the listener was called no times or more than once.
        return answers.single()
    }

    @Test
    fun theRefusingServiceLeavesTheLibraryUninitialized() {
        initialize(SecureAuthorizations(false, false, false))
        // Port 0 lets the system choose a free port, which is then read back from the server's
        // address.
        val server = RefusingLicenceService.start(0)
        try {
            val error = validate(server.address.port)!!
            assertEquals(-5, error.errorCode)
            // The description joins the HTTP status and its message with a colon.
            assertEquals("401:Unauthorized", error.errorDescription)
        } finally {
            server.stop(0)
        }
        // After a refusal, calls still throw as uninitialized.
        assertThrows(IllegalStateException::class.java) { NorrilinImagePreparation.sharpness(null) }
    }

    @Test
    fun aServiceThatNeverAnswersGivesMinusFiveWithStatusMinusOne() {
        initialize(SecureAuthorizations(false, false, false))
        // This binds a free port and closes it again, so the connection fails and is reported with
        // status -1.
        val closedPort = ServerSocket(0).use { it.localPort }
        val error = validate(closedPort)!!
        assertEquals(-5, error.errorCode)
        assertTrue(error.errorDescription, error.errorDescription!!.startsWith("-1:"))
    }

    @Test
    fun aNullCredentialIsRefusedAtOnce() {
        initialize(SecureAuthorizations(false, false, false))
        // A null credential is answered synchronously, so no looper idling is needed.
        NorrilinImagePreparation.init(null, listener)
        assertEquals(-1, answers.single()!!.errorCode)
    }

    @Test
    fun onceInitializedInitAnswersAtOnceWithoutARequest() {
        initialize(SecureAuthorizations(false, false, true))
        ServerSocket(0).use { socket ->
            assertNull(validate(socket.localPort))
            // The port is listening, but accept times out, which shows that init never connected.
            socket.soTimeout = 300
            assertThrows(SocketTimeoutException::class.java) { socket.accept() }
        }
    }
}
