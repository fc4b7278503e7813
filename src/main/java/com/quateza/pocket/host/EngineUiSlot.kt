package com.quateza.pocket.host

/** 界面上展示的一行引擎槽位状态。 */
data class EngineUiSlot(
    val id: Int,
    val isRunning: Boolean,
    val isCurrent: Boolean,
    val isPinnedBoot: Boolean,
    val meta: SlotMeta,
)
