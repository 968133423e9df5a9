// Stand-in for androidx.work (not served): runs an enqueued worker at once on the main thread; constraints and backoff are not applied.
package androidx.work

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit

class WorkManager private constructor(private val context: Context) {
    companion object {
        private val running = HashMap<String, ListenableWorker>()

        @JvmStatic
        fun getInstance(context: Context) = WorkManager(context.applicationContext)
    }

    /** REPLACE: a worker still running under the name is stopped, then the new one starts. */
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        // The policy argument is ignored, so every call replaces. The real WorkManager also keeps
        // or appends for its other policies.
        Handler(Looper.getMainLooper()).post {
            running.remove(name)?.onStopped()
            val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.inputData))
            running[name] = worker
            worker.startWork().addListener({ running.remove(name, worker) }, Runnable::run)
        }
    }
}

/**
 * Only REPLACE exists here; the real enum also has KEEP, APPEND and APPEND_OR_REPLACE.
 */
enum class ExistingWorkPolicy { REPLACE }

enum class NetworkType { CONNECTED }

enum class BackoffPolicy { EXPONENTIAL }

class Data {
    class Builder {
        fun build() = Data()
    }
}

class WorkerParameters(val inputData: Data)

class Constraints {
    class Builder {
        fun setRequiredNetworkType(type: NetworkType) = this

        fun build() = Constraints()
    }
}

class OneTimeWorkRequest(val workerClass: Class<out ListenableWorker>, val inputData: Data) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var data = Data()

        fun setInputData(data: Data) = apply { this.data = data }

        fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit) = this

        fun setConstraints(constraints: Constraints) = this

        fun build() = OneTimeWorkRequest(workerClass, data)
    }
}

abstract class ListenableWorker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract fun startWork(): ListenableFuture<Result>

    open fun onStopped() {}

    sealed class Result {
        class Success : Result()
        class Failure : Result()
        class Retry : Result()

        companion object {
            @JvmStatic
            fun success(): Result = Success()

            @JvmStatic
            fun failure(): Result = Failure()

            @JvmStatic
            fun retry(): Result = Retry()
        }
    }
}
