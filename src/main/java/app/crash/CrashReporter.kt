package app.crash

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.offline.db.DbAdapter
import com.ralronia.aegis.workers.ApiUsageDataSyncer
import com.ralronia.aegis.workers.CrashLogSyncer
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

internal class CrashReporter private constructor(context: Context) {

  companion object {
    private var instance: CrashReporter? = null
    private val SDK_PACKAGES = listOf("com.ralronia.aegis.", "vdo.player.", "app.", "dash.", "fetch.",
      "download.", "downloadmanager.", "player.", "cast.", "subtitle.", "flutter.calvarix.")

    @JvmStatic
    fun install(context: Context) {
      // Repeat calls are ignored, so the handler is chained and the worker enqueued at most once
      // per process.
      if (instance == null) {
        // Install the handler that saves crashes to the database
        instance = CrashReporter(context)

        // Schedule worker to sync crash logs in the background
        val constraints: Constraints = Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()
        // Runs every 120 minutes with a 15-minute flex window, only while a network is connected.
        val crashLogWork: PeriodicWorkRequest = PeriodicWorkRequest.Builder(CrashLogSyncer::class.java, 120, TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
          .setConstraints(constraints)
          .setInitialDelay(15, TimeUnit.MINUTES)
          .setBackoffCriteria(BackoffPolicy.LINEAR, 120, TimeUnit.MINUTES)
          .build()
        // KEEP leaves an already scheduled job under this name untouched, so reinstalling never
        // resets its timing.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("VdoCrashlytics", ExistingPeriodicWorkPolicy.KEEP, crashLogWork)
        // The usage counts that the public calls record go up on the same terms.
        val usageWork = PeriodicWorkRequest.Builder(ApiUsageDataSyncer::class.java, 120, TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
          .setConstraints(constraints)
          .setInitialDelay(15, TimeUnit.MINUTES)
          .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("VdoApiUsage", ExistingPeriodicWorkPolicy.KEEP, usageWork)
      }
    }
  }

  // we implement a separate uncaught exception handler to capture crash info
  init {
    // The earlier handler is captured before replacing it so crashes still reach it afterwards.
    val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      val stacktrace = Log.getStackTraceString(throwable)
      // Only crashes whose stack trace runs through one of the SDK's packages are stored; others
      // pass straight through.
      val isRalroNiaException = SDK_PACKAGES.any { stacktrace.contains("at $it") }
      if (isRalroNiaException) {
        // written before the process ends, so on this thread
        DbAdapter.getInstance(context).insertCrashLog(throwable, null, false)
      }
      // With no earlier handler the process must still end, so it exits with status 2.
      if (defaultHandler == null) {
        exitProcess(2) // abnormal termination
      } else {
        defaultHandler.uncaughtException(thread, throwable)
      }
    }
  }
}
