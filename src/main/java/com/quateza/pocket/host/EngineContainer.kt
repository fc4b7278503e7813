/*
 * Wraps one engine's view. In grid mode, a touch-down on an engine that is not yet focused makes
 * it both the focused and the active engine, records it as the last active slot, and refreshes the
 * focus borders.
 */
package com.quateza.pocket.host

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * 宫格模式下，按下即把该引擎设为焦点槽和活动槽。
 */
@SuppressLint("ViewConstructor")
internal class EngineContainer(
    private val activity: HostActivity,
    private val engine: HostActivity.Engine,
) : FrameLayout(activity) {
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (activity.gridMode &&
            ev.actionMasked == MotionEvent.ACTION_DOWN &&
            activity.focusedGridEngineId != engine.id
        ) {
            activity.focusedGridEngineId = engine.id
            activity.activeEngineId = engine.id
            // 持久化最后活动槽。
            SlotProfileStore.recordLastActiveSlot(activity, engine.id)
            activity.updateGridFocusBorders()
        }
        // The event always continues to the children, so focusing never consumes the touch.
        return super.dispatchTouchEvent(ev)
    }
}
