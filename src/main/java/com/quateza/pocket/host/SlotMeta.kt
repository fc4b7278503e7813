/*
 * Holds one slot's stored identity and turns it into display text. normalizedServer and uidTail
 * reshape raw fields, rowTitle layers them into a fallback chain, and shortPillLabel builds the
 * compact label. All methods only read the fields.
 */
package com.quateza.pocket.host

/**
 * 每个槽位（胶囊 1/2/3）的元数据。
 *
 * - `slotId`: 1/2/3
 * - `uid`: 角色 uid；标题只显示尾号。
 * - `serverId`: 角色区服 id（用于 `S<id>` 标签）。
 * - `userName`: 角色名（用于大标题）。
 * - `level`: 等级。
 * - `customName`: 用户自定义昵称（胶囊短标签 + 槽位芯片标题优先）。
 */
data class SlotMeta(
    val slotId: Int,
    val uid: String = "",
    val serverId: String = "",
    val userName: String = "",
    val level: Int = 0,
    val customName: String = "",
    val hasSavedLogin: Boolean = false,
    val updatedAt: Long = 0L,
) {
    /**
     * True when the login flag or any identity field is set. Level, customName and updatedAt are
     * ignored, so a slot holding only a nickname counts as empty.
     */
    val hasIdentity: Boolean get() =
        hasSavedLogin || userName.isNotBlank() || serverId.isNotBlank() || uid.isNotBlank()

    fun normalizedServer(): String {
        val raw = serverId.trim()
        // A blank id or "0" means no server, so rowTitle falls through to its later branches.
        if (raw.isEmpty() || raw == "0") return ""
        // Keeps the rest of the text and uppercases the prefix, so "s12" becomes "S12".
        if (raw.startsWith("S", ignoreCase = true)) return "S${raw.substring(1)}"
        // Bare digits get the prefix ("12" becomes "S12"). Any other text, such as "asia", is
        // returned trimmed but otherwise unchanged.
        if (raw.all { it.isDigit() }) return "S$raw"
        return raw
    }

    fun uidTail(): String {
        val t = uid.trim()
        // Short uids are shown whole: "123" stays "123", while "100234567" gives "4567".
        return if (t.length >= 4) t.takeLast(4) else t
    }

    /** 槽位芯片主标题：优先自定义 > 区服 + 角色名 > 角色名 > 区服 + 尾号 > 纯槽位编号。 */
    fun rowTitle(): String {
        val custom = customName.trim()
        if (custom.isNotEmpty()) return custom
        val server = normalizedServer()
        val name = userName.trim()
        val tail = uidTail()
        return when {
            server.isNotEmpty() && name.isNotEmpty() -> "$server · $name"
            name.isNotEmpty() -> name
            server.isNotEmpty() && tail.isNotEmpty() -> "$server · 尾号$tail"
            server.isNotEmpty() -> "账号 $slotId · $server"
            tail.isNotEmpty() -> "账号 $slotId · 尾号$tail"
            hasSavedLogin -> "账号 $slotId · 已登录"
            else -> "账号 $slotId"
        }
    }

    /** 胶囊短标签：自定义昵称最多 4 个字符，超出截为 3 个字符加省略号。 */
    fun shortPillLabel(): String {
        val custom = customName.trim()
        if (custom.isNotEmpty()) {
            // Length counts UTF-16 units, so "abcde" becomes "abc…".
            return if (custom.length <= 4) custom else custom.take(3) + "…"
        }
        return "${slotId}号"
    }
}
