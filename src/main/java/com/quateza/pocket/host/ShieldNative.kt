/*
 * Loads the native library once, keeps the outcome, and declares the native entry points used by
 * the bridge and injector. Repeat calls to load return the first outcome, including a failure, and
 * loadState stays null until load has run.
 */
package com.quateza.pocket.host

object ShieldNative {
    const val LIBRARY_NAME = "shield_jni"

    sealed class LoadState {
        object Loaded : LoadState()
        data class Failed(val reason: String) : LoadState()
    }

    /**
     * Volatile, so loadState readers on other threads see the value written inside the
     * synchronized load.
     */
    @Volatile
    private var state: LoadState? = null

    val loadState: LoadState?
        get() = state

    @Synchronized
    fun load(): LoadState {
        state?.let { return it }
        val resolved: LoadState = try {
            System.loadLibrary(LIBRARY_NAME)
            LoadState.Loaded
        } catch (error: UnsatisfiedLinkError) {
            LoadState.Failed("UnsatisfiedLinkError: ${error.message}")
        } catch (error: SecurityException) {
            LoadState.Failed("SecurityException: ${error.message}")
        }
        state = resolved
        return resolved
    }

    external fun version(): String

    external fun unwrapPayload(blob: ByteArray): ByteArray

    external fun sha256Hex(input: ByteArray): String

    external fun resolveUid(liveJson: String, storedRawJson: String): String

    external fun packageQuery(inputJson: String): String

    external fun verifyGrant(token: String, deviceId: String): String

    external fun defaultResponse(): String

    external fun androidDetectionSnapshot(): String

    external fun envelopeOk(raw: ByteArray): Int
}
