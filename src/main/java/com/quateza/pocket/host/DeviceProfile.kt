package com.quateza.pocket.host

import android.content.Context
import java.util.Collections

/**
 * 记录当前登录账号的 UID，并在后台线程上报，每个 UID 只上报一次（失败后可重试）。
 */
object DeviceProfile {
    @Volatile private var lastUid: String? = null
    @Volatile private var reportedUid: String? = null
    private val allReported = Collections.synchronizedSet(HashSet<String>())

    fun currentUid(): String? = lastUid

    fun record(uid: String, context: Context) {
        if (uid.isBlank()) return
        // A repeat of the current uid returns here, unless its report failed and it is to be retried.
        if (uid == lastUid && uid in allReported) return
        lastUid = uid
        if (uid == reportedUid) return
        if (uid in allReported) return
        // Marked before the thread starts so later calls skip this uid while its report is in
        // flight.
        reportedUid = uid
        allReported.add(uid)
        Thread {
            try {
                AuthClient(context).reportProfile(uid)
                HostLog.auth("profile reported uid=$uid")
            } catch (e: Exception) {
                // Failure unmarks the uid so it counts as unreported again.
                reportedUid = null
                allReported.remove(uid)
                HostLog.auth("profile report failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }.start()
    }
}
