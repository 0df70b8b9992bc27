/*
 * Builds one shared OkHttp client and hands out builders configured the same way, all reusing one
 * connection pool and a dispatcher on a public 32-thread pool. Requests get 25-second timeouts,
 * the stored cookie when present, and pinning for api.vk.com. Worker threads are numbered and
 * swallow uncaught exceptions.
 */
package com.vk.admin.api

import android.annotation.SuppressLint
import com.vk.admin.cache.AppSettings
import okhttp3.CertificatePinner
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient as Client
import okhttp3.Response
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@SuppressLint("StaticFieldLeak")
object HttpClient {

    private val TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(25)

    private val threadCounter = AtomicInteger()

    val executor = Executors.newFixedThreadPool(32, NetworkThreadFactory)

    /**
     * Keeps at most 5 idle connections, each dropped after 3 idle minutes.
     */
    private val connectionPool = ConnectionPool(5, 3, TimeUnit.MINUTES)
    private val dispatcher = Dispatcher(executor)
    /**
     * Must stay after connectionPool and dispatcher, since object properties initialize in order
     * and the builder reads both.
     */
    private val client = newClientBuilder().build()

    class AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()

            // With no stored cookie the request passes through unchanged.
            if (AppSettings.getCookie() != null) {
                builder.addHeader("Cookie", AppSettings.getCookie())
            }

            return chain.proceed(builder.build())
        }
    }

    private fun createClientBuilder(): Client.Builder = Client.Builder().apply {
        connectTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        readTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        writeTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        connectionPool(connectionPool)
        dispatcher(dispatcher)
        addInterceptor(AuthInterceptor())

        val certificatePinner = CertificatePinner.Builder()
        // Only api.vk.com is pinned; its certificate chain must contain a key matching this hash.
        certificatePinner.add("api.vk.com", "sha256/VjlA4DBQFAbFBpOuRRyRuoWyJTBtr8aI64IOXzOBcSc=")
        certificatePinner(certificatePinner.build())

        followRedirects(true)
        followSslRedirects(true)
    }

    /**
     * Callers may customize the returned builder without affecting the shared client.
     */
    fun newClientBuilder(): Client.Builder = createClientBuilder()

    fun getClient(): Client = client

    private object NetworkThreadFactory : ThreadFactory {
        override fun newThread(runnable: Runnable): Thread {
            // The counter never resets, giving names like vk-network-thread-0, then -1.
            val thread = Thread(runnable, "vk-network-thread-${threadCounter.getAndIncrement()}")
            thread.uncaughtExceptionHandler = SilentExceptionHandler
            return thread
        }

        // Ignores uncaught exceptions of network threads
        private object SilentExceptionHandler : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(thread: Thread?, throwable: Throwable?) {
            }
        }
    }
}
