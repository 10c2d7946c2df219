package com.example.luckybet777

import android.os.Looper
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/**
 * Stands in for the app's server at https://updates.example/apk/: MockWebServer on 127.0.0.1:443 (the
 * hosts file src/test/hosts maps the name there) with a certificate signed by a root the JVM trusts.
 */
abstract class ServerTest {
    val routes = mutableMapOf<String, MockResponse>()
    lateinit var server: MockWebServer

    @Before
    fun startServer() {
        val leaf = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").signedBy(root).build()
        val certificates = HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
        server = MockWebServer()
        server.useHttps(certificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    @After
    fun stopServer() = server.shutdown()

    /** Runs the main looper until [condition] holds or about five seconds have passed. */
    fun waitUntil(condition: () -> Boolean): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Waits for [requests] requests, then gives their threads a moment to finish and runs the looper. */
    fun settle(requests: Int) {
        waitUntil { server.requestCount >= requests }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        // One root per JVM, kept in a system property: the JVM's default SSL context reads the trust
        // store only once, and test classes may run in separate class loaders.
        val root: HeldCertificate = System.getProperty("test.root")?.let { HeldCertificate.decode(it) }
            ?: HeldCertificate.Builder().certificateAuthority(0).build().also { root ->
                val store = File.createTempFile("trust", ".p12")
                store.outputStream().use { out ->
                    KeyStore.getInstance("PKCS12").apply {
                        load(null)
                        setCertificateEntry("root", root.certificate)
                    }.store(out, "test".toCharArray())
                }
                System.setProperty("javax.net.ssl.trustStore", store.path)
                System.setProperty("javax.net.ssl.trustStorePassword", "test")
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty("test.root", root.certificatePem() + root.privateKeyPkcs8Pem())
            }
    }
}
