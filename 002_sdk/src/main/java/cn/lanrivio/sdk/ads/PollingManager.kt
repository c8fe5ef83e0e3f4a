/*
 * Runs named periodic tasks only while the process is in the foreground. registerLifecycleObserver
 * attaches the object to the process lifecycle on the main thread. After that, onStart starts one
 * coroutine per registered task, and onStop cancels them but keeps the tasks so the next onStart
 * can restart them. Each run checks the network first, runs the action on the IO dispatcher, and
 * logs exceptions instead of ending the loop. Tasks registered before the first onStart are stored
 * but not started.
 */
package cn.lanrivio.sdk.ads

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 统一前台轮询管理器
 * 职责：
 * 1. 管理轮询生命周期，仅在 [App 在前台] 时执行。
 * 2. 每次轮询执行前，检查网络状态。
 * 3. 切到后台时，取消所有正在运行的轮询。
 * 4. 切到前台时，重新启动所有已注册的轮询。
 */
object PollingManager : DefaultLifecycleObserver {

    /**
     * job is a var so that startTask and onStop can attach and clear the running coroutine; it is
     * null while the task is idle.
     */
    data class PollingTask(
        val name: String,
        val intervalSeconds: Long,
        val action: suspend () -> Unit,
        var job: Job? = null
    )

    /**
     * SupervisorJob keeps one failing child from cancelling the scope and, with it, the other
     * tasks' jobs.
     */
    private val pollingScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val tasks = ConcurrentHashMap<String, PollingTask>()
    /**
     * Set by onStart and onStop; registerTask reads it to decide whether a new task starts right
     * away.
     */
    private var isAppInForeground = false

    fun registerLifecycleObserver() {
        pollingScope.launch(Dispatchers.Main) {
            try {
                ProcessLifecycleOwner.get().lifecycle.addObserver(this@PollingManager)
            } catch (e: Exception) {
                LogHelper.e("PollingManager init failed: ${e.message}")
            }
        }
    }

    fun registerTask(name: String, intervalSeconds: Long, action: suspend () -> Unit) {
        // Re-registering a name first cancels the previous job, so the old loop stops before its
        // replacement is stored.
        unregisterTask(name)
        LogHelper.i("Register polling task: $name, interval: ${intervalSeconds}s")
        
        val task = PollingTask(name, intervalSeconds, action)
        tasks[name] = task
        
        if (isAppInForeground) {
            startTask(task)
        }
    }

    fun unregisterTask(name: String) {
        tasks.remove(name)?.also {
            it.job?.cancel()
            LogHelper.i("Stop polling task: $name")
        }
    }

    fun stopAllTasks() {
        LogHelper.i("Stop all polling tasks")
        // Cancels every job and also empties the map, so a later onStart has nothing to restart.
        tasks.values.forEach { it.job?.cancel() }
        tasks.clear()
    }

    private fun startTask(task: PollingTask) {
        // Stops a second loop from starting for a task whose job is still active, for example when
        // onStart fires again.
        if (task.job?.isActive == true) return
        
        LogHelper.i("Start polling job: ${task.name}")
        task.job = pollingScope.launch {
            runPollingTask(task)
            while (isActive) {
                // The first run happens at once, and each later run follows a delay. For example,
                // intervalSeconds = 30 gives delay(30000) ms counted from the end of the previous
                // run, so the real period also includes the action's own run time.
                delay(task.intervalSeconds * 1000)
                if (!isActive) break
                runPollingTask(task)
            }
        }
    }

    // 在执行动作前检查网络
    private suspend fun runPollingTask(task: PollingTask) {
        try {
            // 如果没网，直接跳过本次轮询
            if (!NetworkStateChecker.isNetworkAvailable(ContextProvider.context)) {
                LogHelper.w("Polling skipped: No network for ${task.name}")
                return
            }

            // 有网再切换到 IO 执行
            withContext(Dispatchers.IO) {
                task.action()
            }
        } catch (e: Exception) {
            // Also catches the CancellationException thrown when onStop cancels during the action;
            // the loop then ends because isActive is false.
            LogHelper.e("Polling task ${task.name} error: ${e.message}")
        }
    }

    // --- 生命周期监听 ---

    override fun onStart(owner: LifecycleOwner) {
        LogHelper.i("App enters foreground, resume polling...")
        isAppInForeground = true
        // startTask skips tasks that are already active, so a repeated onStart does not create
        // duplicate loops.
        tasks.values.forEach { startTask(it) }
    }

    override fun onStop(owner: LifecycleOwner) {
        LogHelper.i("App enters background, pause polling...")
        isAppInForeground = false
        // Jobs are cancelled and set to null, but the tasks stay in the map, unlike stopAllTasks,
        // which removes them.
        tasks.values.forEach { 
            it.job?.cancel()
            it.job = null
        }
    }
}
