/*
 * Runs one HTTP request per task off the main thread and hands the response text to a WebResult
 * callback. Callers set controller, downloadReport and Message, optionally call addDialogMsg, then
 * execute with the endpoint first and an optional body or query second. onPreExecute shows
 * progress, doInBackground builds the URL with getUrl and either POSTs to it or opens it, and
 * onPostExecute dismisses the dialog and reports back. Errors are recorded in shared top-level
 * flags through sendError.
 */
package com.calvanor.finpro

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.calvanor.finpro.models.JsonConverter
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

class WebHandler(var parent: WebResult) : AsyncTask<String, String, String>() {
    var controller: String = ""
    var downloadReport: Boolean = false

    /**
     * Must be called before execute, because onPreExecute only uses the dialog instead of
     * parent.showInfo when loader is already set.
     */
    fun addDialogMsg(context: ComponentActivity) {
        this.loader = SplashLoading(context)
    }

    /**
     * Returns the second task parameter, or an empty string when only the endpoint was given; an
     * empty string makes doInBackground skip writing a body.
     */
    fun getData(vararg params: String): String {
        return if (params.size > 1) "${params[1]}" else ""
    }

    /**
     * In report mode, data, the encoded controller/endpoint path (slashes kept) and the encoded
     * TOKEN are packed into a Report/DownloadReport query. For example, controller Sales with
     * params List and ?id=5 gives page + Report/DownloadReport?id=5&url=Sales/List&token=...
     * Otherwise the result is page + api/Mobile/ + endpoint.
     */
    fun getUrl(vararg params: String): String {
        return if (downloadReport) {
            "$page" + "Report/DownloadReport${getData(*params)}&url=${Uri.encode("$controller/${params[0]}", "/")}&token=${Uri.encode(TOKEN)}"

        } else {
            "$page" + API + "${params[0]}"
        }
    }

    fun log(tag: String, msg: String) {
        Log.i("URL", msg);
    }

    private var loader: SplashLoading? = null

    val json = JsonConverter();
    var Message: String = ""
    /**
     * With no BASE_CONTEXT the check is skipped and the network is assumed to be up. Wi-Fi,
     * mobile, Ethernet and VPN connections pass; no active network, or any other type, records an
     * error and returns false.
     */
    private fun checkInternet(): Boolean {

        if (BASE_CONTEXT == null) {
            return true
        }

        val connectivity = BASE_CONTEXT!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivity.activeNetworkInfo
        if (activeNetwork != null) {
            when {
                activeNetwork.type == ConnectivityManager.TYPE_WIFI -> {
                    return true
                }
                activeNetwork.type == ConnectivityManager.TYPE_MOBILE -> {
                    return true
                }
                activeNetwork.type == ConnectivityManager.TYPE_ETHERNET || activeNetwork.type == ConnectivityManager.TYPE_VPN -> {
                    return true
                }
            }
        }

        sendError("No internet connection")

        return false
    }

    override fun doInBackground(vararg params: String): String? {

        if (params.isEmpty())
            return null

        if (params[0] == null) {
            return null
        }

        if (!checkInternet()) {
            return ""
        }
        var uri = getUrl(*params);

        // Report mode hands the URL to an external viewer instead of reading it, so parent must be
        // an AppCompatActivity here. This empty result is never delivered, because onPostExecute
        // returns early in this mode.
        if (downloadReport) {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            (parent as AppCompatActivity).startActivity(i)
            return "";
        }


        try {
            log("url", getUrl(*params) )
            val url = URL(getUrl(*params))
            val connection = url.openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", TOKEN);


            val data: String = getData(*params)
            try {
                connection.requestMethod = "POST"
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
                connection.doInput = true
                connection.doOutput = true
                // The fixed length is the UTF-8 byte count, not the character count, so it matches
                // exactly what is written below; for an empty body it is 0 and nothing is written.
                connection.setFixedLengthStreamingMode(data.toByteArray(Charsets.UTF_8).size)
                connection.setRequestProperty("Content-Type", "application/json;charset=utf-8")
                connection.connect()

                if (data != "") {
                    log("data", data)
                    DataOutputStream(connection.outputStream).apply {
                        write(data.toByteArray(Charsets.UTF_8))
                        flush()
                        close()
                    };
                    log("web", "close")
                }
                val iStream = InputStreamReader(connection.inputStream)
                log("web", "iStream")
                val bReader = BufferedReader(iStream);
                val buffer = StringBuilder();
                // Lines are joined without separators, so a multi-line reply arrives as one line.
                do {
                    var line = bReader.readLine();
                    if (line != null) {
                        buffer.append(line)
                    } else {
                        break;
                    };
                } while (true);
                bReader.close();
                return buffer.toString();
            } catch (e: Exception) {
                sendError("Connection Error")
                log("data", "dats" + "   " + uri)
                e.printStackTrace()
                return "";
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            sendError("Connection Error")
            log("web-error 1", "${e.message}");
            return "exeception ist" + e.message
        }
    }

    /**
     * Every error sets both ISERROR and TOKEN_EXPIRED, together with the message, in shared
     * top-level state.
     */
    private fun sendError(msg: String) {
        ISERROR = true
        TOKEN_EXPIRED = true
        ERRORMSG = msg
        log("web-error 1", msg);
    }

    interface WebResult {
        fun showInfo(msg: String);
        fun connectToServer();
        fun webResult(webHandler: WebHandler, result: String);
    }

    override fun onPreExecute() {
        super.onPreExecute()
        var msg = this.Message;
        if (msg == "") {
            msg = "Processing ...";
        }

        if (loader != null) {
            loader!!.showMsg(msg);

        } else {
            parent.showInfo(msg)
        }
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        if (loader != null) {
            loader?.dismiss();
        }
        if (downloadReport) {
            return;
        }

        // The string template turns a null result into the text null.
        parent.webResult(this, "${result}")
    }

    /**
     * Shows a non-cancelable dialog built from the splash_loading layout. Each showMsg builds a
     * new dialog, and dismiss only closes the most recent one.
     */
    class SplashLoading(var context: ComponentActivity) {
        var alertDialog: AlertDialog? = null;

        fun showMsg(msg: String) {
            val builder = AlertDialog.Builder(context).apply {

                val vv = this@SplashLoading.context.layoutInflater.inflate(R.layout.splash_loading, null);
                setView(vv);
                setCancelable(false);
            }

            alertDialog = builder.create();
            alertDialog!!.show();
        }


        fun dismiss() {
            if (alertDialog != null) {
                alertDialog!!.dismiss();
            }

        }
    }


}

val API = "api/Mobile/";
/**
 * page is mutable and is the prefix of every URL that getUrl builds.
 */
var page = "http://app.example/";
