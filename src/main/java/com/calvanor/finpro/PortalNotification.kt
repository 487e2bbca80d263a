/*
 * Job service that polls the server for alerts on a background thread, posts each one as a system
 * notification that opens Dashboard, then asks the server to clear them and ends the job.
 * onStartJob keeps the job parameters and returns true, so the job stays open until Notify calls
 * jobFinished after the clear reply. onStopJob sets Notify.disabled, after which doWork sends
 * nothing and replies are dropped. An empty or expired token sends Notify to refreshToken instead.
 */
package com.calvanor.finpro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.calvanor.finpro.models.ItemNotification

class PortalNotification: JobService(){
    /**
     * One Notify per service object; its disabled and clear flags carry the state between the two
     * requests.
     */
    var notify: Notify = Notify(this)
    /**
     * Kept so the final reply can pass it to jobFinished.
     */
    var jobParams: JobParameters? = null

    /**
     * Two-step cycle. With clear false it fetches "GetNotification". After showing the results it
     * sets clear and calls "ClearNotification", and the reply to that resets clear and finishes the
     * job.
     */
    class Notify(var parent: PortalNotification): WebHandler.WebResult{
        var disabled = false
        var clear = false

        override fun webResult(webHandler: WebHandler, result: String) {
            if (disabled) {
                clear = false
                return
            }
            val data:List<ItemNotification> = webHandler.json.toNotificationItem(result)

            // On an expired token the parsed list is dropped, clear keeps its value and the token
            // is refreshed.
            if(TOKEN_EXPIRED) {
                refreshToken(this)
                return
            }
            if(clear){
                clear = false
                // Passing false means the finished job is not rescheduled.
                parent.jobFinished(parent.jobParams, false)
                return
            }
            // The index offsets the id, so notification i replaces any earlier one at
            // NOTIFICATION_ID + i. Code and message must be non-null.
            for(i in 0 until data.size){
                val notification = data[i]
                parent.displayNotification(i, notification.notificationCode!!, notification.message!!)
            }
            clear = true
            connectToServer()
        }

        override fun showInfo(msg: String) {

        }

        override fun connectToServer() {
            // With an empty TOKEN the token is refreshed and nothing is sent.
            if(TOKEN==""){
                refreshToken(this)
                return
            }
            val url = if(clear) "ClearNotification" else "GetNotification"
            val wb = WebHandler(this)
            wb.execute(url)
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.i("notification", "job started" );
        jobParams = params
        doWork()
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.i("notification", "job cancelled")
        notify.disabled = true
        // Returning true asks the system to reschedule the stopped job.
        return true
    }

    fun doWork(){
        initiateDB(this)
        // The request runs on a new thread rather than on the main thread that onStartJob is
        // called on.
        val runnable = Runnable {
            if (!notify.disabled) {
                notify.connectToServer()
            }
        }
        val thread = Thread(runnable)
        thread.start()
    }

    fun displayNotification(index: Int, code:String, message: String){
        // Called for every notification; creating a channel with an existing id does not add a
        // second one.
        createNotificationChannel()
        val context:Context = this
        val intent = Intent(context, Dashboard::class.java).apply{
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Each notification's index is its request code, so each gets its own single-use
        // PendingIntent.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context,
            index,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        // The title is the app name plus " Alerts", and BigTextStyle shows the whole message when
        // the notification is expanded.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.img_logo)
            .setContentTitle(this.resources.getString(R.string.app_name) + " Alerts")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(NOTIFICATION_ID+index, builder.build())
    }

    fun createNotificationChannel(){
        // Channels exist only from Android 8.0 (API 26); on older versions none is made and the
        // builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                description = CHANNEL_DESCRIPTION
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
