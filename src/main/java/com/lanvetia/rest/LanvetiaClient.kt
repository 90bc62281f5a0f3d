package com.lanvetia.rest

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LanvetiaClient {

    companion object {
        var retrofit: Retrofit? = null
        val baseURL: String = "https://api.moodclips.example/v1/"

        val client: Retrofit
            get() {
                // Built on first access and then cached, so every caller shares one Retrofit and
                // one OkHttpClient with the same timeouts and interceptors.
                if (retrofit == null) {
                    retrofit = Retrofit.Builder()
                        .baseUrl(baseURL)
                        .client(makeHttpClient())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                }

                return retrofit!!
            }

        /**
         * method to add headers to the http client
         * this is method from the interceptor interface
         * return okhttp interceptor
         */
        fun headersInterceptor(): Interceptor {
            return object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                    val originalRequest = chain.request()
                    // These headers are added to every request sent through this client, including
                    // calls whose full URL comes from @Url. Authorization is set only where the call
                    // carries none of its own, so a user's token is the one credential sent.
                    val requestBuilder = originalRequest.newBuilder()
                        .addHeader("mxtype", "android")
                        .addHeader("mxdevice", Build.BRAND + " " + Build.MODEL)
                        .addHeader("mxos", "Android " + Build.VERSION.RELEASE)
                        .header("Authorization", originalRequest.header("Authorization") ?: "Android " + Build.VERSION.RELEASE)

                    val request = requestBuilder.build()
                    return chain.proceed(request)
                }
            }
        }

        /**
         * http loging interceptor for get the logged requests
         */
        fun logging(): HttpLoggingInterceptor {
            val interceptor = HttpLoggingInterceptor()
            // HEADERS logs request and response lines and headers, never bodies, so uploaded files
            // and JSON payloads stay out of the log.
            interceptor.level = HttpLoggingInterceptor.Level.HEADERS
            // The Authorization value is masked in log output.
            interceptor.redactHeader("Authorization")
            return interceptor
        }

        /**
         * method for check if has internet connection available
         */
        fun hasNetwork(context: Context): Boolean? {
            // Never null: false when there is no active network or it is not connected.
            var isConnected: Boolean? = false // Initial Value
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.isConnected)
                isConnected = true

            return isConnected
        }

        /**
         * create the http cliente with the set of properties
         */
        private fun makeHttpClient(): OkHttpClient {
            val builder = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)

            // The headers interceptor is added first so the logger sees the headers it adds.
            builder.addInterceptor(headersInterceptor())
            builder.addInterceptor(logging())

            // Setting lanvetia.api.url (e.g. http://127.0.0.1:8080) sends every call of this client
            // to that address, paths kept; unset, the calls go to the hosts the code names.
            System.getProperty("lanvetia.api.url")?.let { HttpUrl.parse(it) }?.let { target ->
                builder.addInterceptor { chain ->
                    val url = chain.request().url().newBuilder()
                        .scheme(target.scheme()).host(target.host()).port(target.port()).build()
                    chain.proceed(chain.request().newBuilder().url(url).build())
                }
            }

            return builder.build()
        }
    }
}
