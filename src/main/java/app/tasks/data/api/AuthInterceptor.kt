package app.tasks.data.api

import app.tasks.data.local.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

/** Añade el access token guardado como cabecera Bearer. */
class AuthInterceptor(private val tokens: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val access = tokens.accessToken ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $access").build())
    }
}
