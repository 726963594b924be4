/*
 * Sends one HTTP request, set up through a Builder, on a coroutine running on the IO dispatcher.
 * If asked to, it parses the reply body from JSON into the Builder's model class with Gson. The
 * caller fills in a Builder, calls build, and then calls either getResponseFromRequest or
 * executeRequest. getResponseFromRequest passes the parsed value, or null, to a callback after the
 * coroutine ends. executeRequest drops the reply. Both cancel the client's job when the request
 * ends, so no later launch in that scope will run. The parsed result is kept in data, which is
 * written by the request coroutine and read by the completion handler.
 */
package co.dalnorex.terra

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.HashMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HTTPRequestClient(private val builder: Builder) : CoroutineScope {

    /**
     * The client keeps this same Builder and reads it only when the coroutine runs, so changes
     * made after build but before the request starts still take effect.
     */
    class Builder {
        var url: String? = null
        var method = "GET"
        /**
         * setHeaders replaces this map rather than merging into it.
         */
        var headers = HashMap<String, String>()

        //POST
        var dataToPost = ""
        /**
         * input makes the response body be read and parsed into inputModel. output makes
         * dataToPost be sent as the request body.
         */
        var input = false
        var output = false
        var inputModel: Class<out Any>? = null
        fun method(method: String) = apply { this.method = method }
        fun setUrl(url: String) = apply { this.url = url }
        fun setHeaders(headers: HashMap<String, String>) = apply { this.headers = headers }
        fun withInput(inputModel: Class<out Any>) = apply {
            this.input = true
            this.inputModel = inputModel
        }

        fun withOutput(dataToPost: String) = apply {
            this.output = true
            this.dataToPost = dataToPost
        }

        fun build(): HTTPRequestClient {
            return HTTPRequestClient(this)
        }
    }

    companion object {
        const val TAG = "HTTPRequestClient"
    }

    private val job: CompletableJob = Job()
    private val gson = Gson()
    /**
     * Stays null unless a reply body parses, so a failed connection, a failed read or an empty
     * body all reach the callback as null.
     */
    internal var data: Any? = null
    /**
     * The shared job on the IO dispatcher's threads, so the request runs off the caller's thread.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    private fun makeRequest(): Job = launch {
        val url = URL(builder.url)
        var urlConnection: HttpURLConnection?
        // Correctly open a connection and handle the possibility of an IOException.
        try {
            urlConnection = url.openConnection() as HttpURLConnection
        } catch (e: IOException) {
            e.printStackTrace()
            // Returning early skips disconnect, but the completion handler still runs and passes
            // null on.
            return@launch
        }
        urlConnection.doInput = builder.input
        urlConnection.doOutput = builder.output
        // Initialisation of the link itself
        urlConnection.requestMethod = builder.method
        urlConnection.setRequestProperty("Content-Type", "application/json; utf-8")
        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("Connection", "keep-alive")
        urlConnection.doInput = true

        // Iterate through HashMap from Builder
        for (key in builder.headers.keys) {
            val resolved = builder.headers[key]
            urlConnection.setRequestProperty(key, resolved)
        }

        if (builder.output) {
            try {
                val out = DataOutputStream(urlConnection.outputStream)
                out.write(
                    builder.dataToPost
                        .toByteArray(
                            StandardCharsets.UTF_8
                        )
                )
            } catch (e: IOException) {
                // A failed write is only logged; the code still goes on to read the response.
                Log.e(TAG, "Failed to write data to endpoint: ${builder.url}")
            }

        }

        try {
            // Only status 200 is read from inputStream. Any other status, 201 included, goes to
            // the branch below.
            if (urlConnection.responseCode == 200) {
                val input = DataInputStream(urlConnection.inputStream)
                if (builder.input) {
                    try {
                        // The whole body is parsed. An empty body leaves data null.
                        val body = BufferedReader(InputStreamReader(input)).readText()
                        this@HTTPRequestClient.data = gson.fromJson(body, builder.inputModel)
                    } catch (ex: IOException) {
                        Log.e(TAG, "Failed to read input from url: $url")
                    } catch (e: JsonSyntaxException) {
                        Log.e(TAG, "Failed to de-serialise JSON response from $url")
                    }
                }
            }
            // HttpURLConnection caches the status, so this second check sends no new request.
            if (urlConnection.responseCode != 200) {
                // Error responses are read from the error stream instead; a status without a
                // body, such as 204, has none and leaves data null.
                val input = urlConnection.errorStream?.let { DataInputStream(it) }
                // An error body is parsed into the same inputModel as a successful one, so the
                // callback can get an error payload in that type.
                if (builder.input && input != null) {
                    try {
                        val reader = BufferedReader(InputStreamReader(input))
                        val body: String = reader.readText()
                        this@HTTPRequestClient.data = gson.fromJson(body, builder.inputModel)
                    } catch (ex: IOException) {
                        Log.e(TAG, "Failed to read input from url: $url")
                    } catch (e: JsonSyntaxException) {
                        Log.e(TAG, "Failed to de-serialise JSON response from $url")
                    }
                }
            }
        } catch (e: IOException) {
            // Failures from getting the status or opening a stream end up here and leave data as
            // it was.
            Log.e(TAG, "Error connecting to server, likely due to internet connection missing")
        }

        urlConnection.disconnect()
    }

    /**
     * The callback is called from the job's completion handler, so it runs on the thread that
     * finished the request, not the caller's. It runs even after an early return or a failure.
     */
    fun getResponseFromRequest(callbackHandler: (Any?) -> Unit) {
        makeRequest().invokeOnCompletion {
            callbackHandler(this@HTTPRequestClient.data)
            cancel()
        }
    }

    /**
     * Fire-and-forget: the request runs, anything parsed is left in data unread, and the job is
     * then cancelled.
     */
    fun executeRequest(): Unit {
        makeRequest().invokeOnCompletion {
            cancel()
        }
    }
}
