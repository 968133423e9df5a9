/*
 * Schedules and runs a background download of a JSON config, chosen by device language and last
 * home country, and stores its "root_domain" value in GeneralSettings.serverRootDomain.
 * downloadIfDue checks the fetch policy and a time throttle, then scheduleDownload enqueues one
 * unique work request that needs a network connection. When WorkManager starts the worker,
 * startWork turns the callback-based JsonDownloadTask into a ListenableFuture through a completer.
 * The task's finish callback resolves that completer as success, failure, retry or cancelled.
 * onStopped cancels the running task on the main thread.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import locale.Localization as LocaleUtil
import support.ContextHolder as AppContext
import support.Logger as AppLog
import core.Features
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.BaseTask
import time.TimeUtil
import yo.lib.mp.model.options.GeneralSettings

class RuConfigDownloadWorker(context: Context, params: WorkerParameters): ListenableWorker(context, params) {

    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    var currentTask: BaseTask? = null

    companion object DownloadScheduler {

        fun downloadIfDue() {
            val language = Locale.getDefault().language
            val isRuLocale = LocaleUtil.normalizeLanguage(language) == "ru"
            val fetchPolicy = GeneralSettings.ruConfigFetchPolicy
            // Goes on only for policy "all", or for "ru_locale" when the language is ru; with
            // "ru_locale" and language "en", or any other policy value, it returns.
            if (fetchPolicy != "all" && (fetchPolicy != "ru_locale" || !isRuLocale)) return
            // The throttle is 60,000 ms in debug builds and 3,600,000 ms otherwise.
            val interval = if (Features.isDebug) 1 * 60 * 1000L else 1 * 60 * 60 * 1000L
            // abs makes a stored time in the future count as due as well. The timestamp is written
            // before scheduling, so later calls within the interval enqueue nothing, even if this
            // download fails.
            if (abs(TimeUtil.currentGmtMillis() - GeneralSettings.ruConfigLastDownloadGmt) > interval) {
                GeneralSettings.ruConfigLastDownloadGmt = TimeUtil.currentGmtMillis()
                scheduleDownload()
            }
        }

        fun scheduleDownload() {
            AppLog.log("RuConfigDownloadWorker.download(), scheduling...")
            val workManager = WorkManager.getInstance(AppContext.get())
            val inputData = Data.Builder().build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = OneTimeWorkRequest.Builder(RuConfigDownloadWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // REPLACE under a fixed name replaces any pending or running request, so only one
            // download work exists at a time.
            workManager.enqueueUniqueWork(
                "download-ru-config",
                ExistingWorkPolicy.REPLACE,
                request)
        }
    }


    override fun startWork(): ListenableFuture<Result> {
        // The future completes only when runStartWork's callback calls the completer, not when
        // this method returns.
        return CallbackToFutureAdapter.getFuture(CallbackToFutureAdapter.Resolver { completer -> runStartWork(this, completer) })
    }

    private fun runStartWork(worker: RuConfigDownloadWorker, completer: CallbackToFutureAdapter.Completer<Result>) {
        worker.completer = completer
        AppLog.log("RuConfigDownloadWorker.startWork()")
        val language = Locale.getDefault().language
        val isRuLocale = LocaleUtil.normalizeLanguage(language) == "ru"
        val isHomeRu = GeneralSettings.lastHomeCountryCode == "ru"
        // Example: an English locale with home country "ru" gives "_ru_home", so the file is
        // "ru_config_ru_home.json"; with neither condition true it is "ru_config.json".
        val suffix = when {
            isRuLocale && isHomeRu -> "_ru_locale_ru_home"
            isRuLocale -> "_ru_locale"
            isHomeRu -> "_ru_home"
            else -> ""
        }
        val fileName = "ru_config$suffix.json"
        val url = "https://config.weatherhost.example/$fileName"
        val task = JsonDownloadTask(url, false)
        // Kept so that onStopped can cancel it.
        worker.currentTask = task
        task.setOnFinishCallbackFun {
            // Cancellation is checked first so that a cancelled task is not reported as an error
            // and retried.
            if (task.isCancelled()) {
                completer.setCancelled()
                return@setOnFinishCallbackFun
            }
            val error = task.getError()
            if (error != null) {
                AppLog.log("RuConfigDownloadWorker, finish, error")
                // A 404 means no config file exists for this combination, so the stored root
                // domain is reset to null and the work fails without a retry;
                // other errors keep the current value and retry with the backoff.
                if (error is HttpError && error.statusCode == 404) {
                    AppLog.log("File not found, rootDomain discarded to default")
                    GeneralSettings.serverRootDomain = null
                    completer.set(Result.failure())
                } else {
                    completer.set(Result.retry())
                }
            } else {
                AppLog.log("RuConfigDownloadWorker, finish, success")
                val rootDomain = JsonUtil.findString(task.getJsonObject(), "root_domain")
                // A response without "root_domain" keeps the current value.
                if (rootDomain != null) {
                    AppLog.log("ru_config detected domain: \"$rootDomain\"")
                    GeneralSettings.serverRootDomain = rootDomain
                }
                completer.set(Result.success())
            }
        }
        AppLog.log("RuConfigDownloadWorker.startWork(), before task.start()")
        // Started only after the finish callback is set, so a quick finish is not missed.
        task.start()
    }

    override fun onStopped() {
        AppLog.log("RuConfigDownloadWorker.onStopped()")
        // Cancelling and clearing currentTask happen on the main thread. If the cancelled task
        // then finishes, its callback sees isCancelled and marks the future cancelled.
        ThreadManager.getMain().post {
            this.currentTask?.let {
                if (it.isRunning()) {
                    it.cancel()
                }
                this.currentTask = null
            }
        }
    }
}
