/*
 * Builds two lazily created Retrofit clients on a shared OkHttp setup with timeouts, per-request
 * base URL rewriting and debug-only logging. The authenticated client adds an auth interceptor and
 * an authenticator that reaches the plain client through a lambda, so its calls skip the auth
 * layers. Both clients decode JSON with AppJson.
 */
package app.tasks.data.api

import app.tasks.BuildConfig
import app.tasks.data.local.SettingsStore
import app.tasks.data.local.TokenStore
import app.tasks.data.repo.SessionManager
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

class NetworkFactory(
    private val settings: SettingsStore,
    private val tokens: TokenStore,
    private val session: SessionManager
) {
    private val contentType = "application/json".toMediaType()

    /** Cliente sin autenticación. */
    val plainApi: ApiService by lazy { retrofit(baseBuilder().build()).create(ApiService::class.java) }

    /** Cliente autenticado. Pasa plainApi al TokenAuthenticator. */
    val api: ApiService by lazy {
        // baseBuilder returns a fresh builder on each call, so the auth pieces added here never
        // reach plainApi.
        val client = baseBuilder()
            .addInterceptor(AuthInterceptor(tokens))
            .authenticator(TokenAuthenticator(tokens, session) { plainApi })
            .build()
        retrofit(client).create(ApiService::class.java)
    }

    private fun baseBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(BaseUrlInterceptor(settings))
        .apply {
            if (BuildConfig.DEBUG) {
                // BASIC logs request lines and response codes.
                addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            }
        }

    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(PLACEHOLDER_BASE) // reemplazada dinámicamente por BaseUrlInterceptor
        .client(client)
        .addConverterFactory(AppJson.asConverterFactory(contentType))
        .build()

    private companion object {
        // Retrofit requires a base URL ending in a slash.
        const val PLACEHOLDER_BASE = "http://tareas.invalid/api/v1/"
    }
}
