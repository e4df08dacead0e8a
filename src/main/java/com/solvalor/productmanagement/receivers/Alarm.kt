/*
 * Broadcast receiver that keeps a daily reminder chain going. Each time it fires, it holds a wake
 * lock and reads the shift start time from the login preferences. It then schedules three alarms
 * aimed back at itself for the next day: at shift start, 30 minutes later and 90 minutes later.
 * Finally it posts a reminder notification unless the day-in flag in the same preferences is set.
 * setAlarm and cancelAlarm must be given the same id for a cancel to match an earlier schedule.
 */
package com.solvalor.productmanagement.receivers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.solvalor.productmanagement.Solvalor
import com.solvalor.productmanagement.R
import com.solvalor.productmanagement.activities.HomeActivity
import java.util.Calendar

class Alarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock: PowerManager.WakeLock? = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "WL:"
        )
        if (wakeLock != null) {
            // The 600000 ms timeout releases the lock after ten minutes, even if the release below
            // is never reached.
            wakeLock.acquire(600000)
        } else {
            Log.e("ALARM", "NO WAKELOCK")
        }
        val sharedPref = context.getSharedPreferences(Solvalor.LOGIN_PREF, Context.MODE_PRIVATE)
        // The fallback "09:30:00" is used when no shift start has been stored.
        val shiftStart = sharedPref.getString(Solvalor.SHIFT_START, "09:30:00")
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, 1)
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so one is added before formatting.
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DATE)
        // Month and day are zero-padded, so month 3 and day 7 give "-03-" and "07" before the
        // shift time is appended.
        var strDate = if (month < 10)  "$year-0$month-" else "$year-$month-"
        strDate +=  if (day < 10)  "0$day $shiftStart" else "$day $shiftStart"
        val date = Solvalor.stringDateToLong(strDate)

        // Request ids are DAY_OF_WEEK (1..7) plus 0, 30 or 90, giving 1..7, 31..37 and 91..97. If
        // tomorrow is Monday (2), ids 2, 32 and 92 are set, so each slot replaces only the alarm
        // for the same weekday and slot.
        setAlarm(context, calendar.get(Calendar.DAY_OF_WEEK) + 0, date)
        setAlarm(context, calendar.get(Calendar.DAY_OF_WEEK) + 30, date + 30* 60000L)
        setAlarm(context, calendar.get(Calendar.DAY_OF_WEEK) + 90, date + 90* 60000L)

        val rightNow = Calendar.getInstance()
        // The check uses today's weekday, not the next-day calendar built above.
        val dayOfWeek = rightNow.get(Calendar.DAY_OF_WEEK)
        // No reminder on Sundays, nor once DAY_IN is true.
        if(dayOfWeek != Calendar.SUNDAY && !sharedPref.getBoolean(Solvalor.DAY_IN, false))
            buildNotification(context)
        if (wakeLock != null) {
            wakeLock.release()
        }
    }

    fun buildNotification(context : Context){
        val channelId = "notify_001"
        val mBuilder = NotificationCompat.Builder(context, channelId)
        val notifyIntent = Intent(context, HomeActivity::class.java)
        notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. The NEW_TASK and
        // CLEAR_TASK flags open HomeActivity in a fresh task.
        val pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val msg = "It's "+ Solvalor.formatTime(context, System.currentTimeMillis())+" and you have not logged in to office yet!"
        val bigStyle = NotificationCompat.BigTextStyle()
        bigStyle.bigText(msg)
        bigStyle.setBigContentTitle("Examplecorp Attendance!")
        bigStyle.setSummaryText(Solvalor.formatTime(context, System.currentTimeMillis()))
        mBuilder.setContentIntent(pendingIntent)
        mBuilder.setSmallIcon(R.mipmap.ic_launcher) //set icon for notification
        mBuilder.setContentTitle("Examplecorp Attendance!")
        mBuilder.setContentText(msg)
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
        mBuilder.setStyle(bigStyle)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        //For Android Oreo and above notification publish
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel =
                NotificationChannel(channelId, "Examplecorp Attendance!", importance)
            // Creating a channel with an existing id does not add a second channel, so calling
            // this on every alarm is harmless.
            notificationManager!!.createNotificationChannel(notificationChannel)
        }
        val notification = mBuilder.build().apply { flags = flags or Notification.FLAG_AUTO_CANCEL }
        // The fixed id 5601 makes each reminder replace the previous one, and FLAG_AUTO_CANCEL
        // removes it when tapped.
        notificationManager!!.notify(5601, notification)
    }

    fun setAlarm(context: Context, id: Int, timeInMilliSeconds : Long = Calendar.getInstance().timeInMillis) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, Alarm::class.java)
        // With flags 0, an equal intent and the same id return the existing PendingIntent, so
        // AlarmManager replaces that alarm instead of adding one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            id,
            intent,
            0
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, setAndAllowWhileIdle lets the alarm fire during Doze.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMilliSeconds, pendingIntent)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMilliSeconds, pendingIntent)
        }
    }

    fun cancelAlarm(context: Context, id: Int) {
        val intent = Intent(context, Alarm::class.java)
        // This must match setAlarm's intent and id, or nothing is cancelled.
        val pendingIntent = PendingIntent.getBroadcast(context,id,intent,0)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }
}
