package com.dravanex.medical

import android.app.Service
import android.content.Intent
import android.os.Looper
import com.dravanex.medical.db.SystemConfigRepositoryImpl
import com.dravanex.medical.server.LocalServerService
import com.yanzhenjie.andserver.Server
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The store outlives a test (its DAO is a process-wide singleton): each test starts it empty. */
fun clearStore() {
    SystemConfigRepositoryImpl.loadAllValue()?.forEach { SystemConfigRepositoryImpl.deleteValueByKey(it.key, it.userId) }
}

/** The job scheduler's part, which Robolectric leaves out: runs the work a JobIntentService was given. */
fun <T : Service> runJob(serviceClass: Class<T>, intent: Intent): T {
    val service = Robolectric.buildService(serviceClass).create().get()
    val onHandleWork = serviceClass.getDeclaredMethod("onHandleWork", Intent::class.java)
    onHandleWork.isAccessible = true
    onHandleWork.invoke(service, intent)
    return service
}

private val serverField get() = LocalServerService::class.java.getDeclaredField("mServer").apply { isAccessible = true }

/** The server outlives a test (one per process): a test that starts it from scratch clears it first. */
fun resetServer() = serverField.set(null, null)

/** Runs LocalServerService's queued work; returns the process's server, for the caller to shut down. */
fun runServerJob(): Server {
    runJob(LocalServerService::class.java, Intent())
    return serverField.get(null) as Server
}

/** Runs the main looper until the condition holds, for work that other threads post to it. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
