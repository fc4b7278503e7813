/*
 * Stores each slot's SlotMeta as a JSON string in one private SharedPreferences file, next to two
 * integers that pick the slot opened at startup. Reads go through get, which returns an empty
 * SlotMeta for a missing or unparsable entry. Every public writer of slot metadata reads the
 * current entry, merges, and writes back through save. These writers are @Synchronized on the
 * object, so their read-merge-write steps do not interleave. Only the startup keys are limited to
 * 1..3; get and the update methods accept any slot id.
 */
package com.quateza.pocket.host

import android.content.Context

import org.json.JSONObject

/** 槽位元数据本地持久化（角色 uid/serverId/userName/customName/updatedAt）。 */
object SlotProfileStore {
    private const val PREFS_NAME = "pocket_host_ui"
    private const val KEY_PINNED_BOOT_SLOT = "pinned_boot_slot"
    private const val KEY_LAST_ACTIVE_SLOT = "last_active_slot"
    /**
     * The v2 suffix is part of the stored key, so changing it leaves existing entries unread.
     */
    private fun key(slotId: Int) = "slot_meta_v2_$slotId"

    fun get(context: Context, slotId: Int): SlotMeta {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(key(slotId), null) ?: return SlotMeta(slotId = slotId)
        // A parse failure yields the default SlotMeta instead of throwing, and missing fields take
        // the opt* defaults.
        return runCatching {
            val obj = JSONObject(raw)
            SlotMeta(
                slotId = slotId,
                uid = obj.optString("uid", ""),
                serverId = obj.optString("serverId", ""),
                userName = obj.optString("userName", ""),
                level = obj.optInt("level", 0),
                customName = obj.optString("customName", ""),
                hasSavedLogin = obj.optBoolean("hasSavedLogin", false),
                updatedAt = obj.optLong("updatedAt", 0L),
            )
        }.getOrDefault(SlotMeta(slotId = slotId))
    }

    private fun save(context: Context, meta: SlotMeta) {
        // Serializes every field except slotId, which the key already carries.
        val obj = JSONObject()
            .put("uid", meta.uid)
            .put("serverId", meta.serverId)
            .put("userName", meta.userName)
            .put("level", meta.level)
            .put("customName", meta.customName)
            .put("hasSavedLogin", meta.hasSavedLogin)
            .put("updatedAt", meta.updatedAt)
        // apply writes to disk asynchronously, but a following get on the same preferences sees
        // the new value from memory.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(key(meta.slotId), obj.toString())
            .apply()
    }

    fun resolveStartupSlot(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val pinned = prefs.getInt(KEY_PINNED_BOOT_SLOT, 0)
        // A pinned slot wins, then the last active one. Unset (0) or out-of-range values fall
        // through.
        if (pinned in 1..3) return pinned
        val lastActive = prefs.getInt(KEY_LAST_ACTIVE_SLOT, 0)
        if (lastActive in 1..3) return lastActive
        // With neither key set, picks the lowest slot whose meta has an identity, else slot 1. For
        // example, if only slot 2 holds a uid, the result is 2.
        return (1..3).firstOrNull { get(context, it).hasIdentity } ?: 1
    }

    fun hasUserSlotHistory(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Reports only whether either startup key holds a valid slot; stored profiles do not
        // count.
        return prefs.getInt(KEY_PINNED_BOOT_SLOT, 0) in 1..3 ||
            prefs.getInt(KEY_LAST_ACTIVE_SLOT, 0) in 1..3
    }

    fun recordLastActiveSlot(context: Context, slotId: Int) {
        // Out-of-range ids are ignored, so the previous value stays.
        if (slotId !in 1..3) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_ACTIVE_SLOT, slotId)
            .apply()
    }

    fun getPinnedBootSlot(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_PINNED_BOOT_SLOT, 0)

    /** 0 表示不固定启动槽位。 */
    fun setPinnedBootSlot(context: Context, slotId: Int) {
        // Anything outside 1..3 is stored as 0, which resolveStartupSlot treats as unpinned.
        val safe = when (slotId) {
            in 1..3 -> slotId
            else -> 0
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_PINNED_BOOT_SLOT, safe)
            .apply()
    }

    /**
     * 存档扫描结果：仅补全 uid/serverId/是否已登录并刷新 updatedAt，不写角色名。
     */
    @Synchronized
    fun updateFromStorageScan(
        context: Context,
        slotId: Int,
        hasSavedLogin: Boolean,
        uid: String = "",
        serverId: String = "",
    ): Boolean {
        val cur = get(context, slotId)
        // Once a name exists, a scan may only raise hasSavedLogin from false to true; uid and
        // serverId are left as they are.
        if (cur.userName.isNotBlank()) {
            val mergedLogin = hasSavedLogin || cur.hasSavedLogin
            if (mergedLogin == cur.hasSavedLogin) return false
            save(context, cur.copy(hasSavedLogin = mergedLogin, updatedAt = System.currentTimeMillis()))
            return true
        }
        // The literal strings "null" and "undefined" count as absent, and for the server id so
        // does "0".
        val cleanUid = uid.trim().takeUnless { it == "null" || it == "undefined" }.orEmpty()
        val cleanSid = serverId.trim()
            .takeUnless { it == "0" || it == "null" || it == "undefined" }
            .orEmpty()
        var changed = false
        var next = cur
        // Fills uid and serverId only when the stored value is empty, so a scan never overwrites
        // them.
        if (cleanUid.isNotEmpty() && next.uid.isEmpty()) {
            next = next.copy(uid = cleanUid)
            changed = true
        }
        if (cleanSid.isNotEmpty() && next.serverId.isEmpty()) {
            next = next.copy(serverId = cleanSid)
            changed = true
        }
        // On this path login can drop: a scan reporting false with no uid clears a stored true,
        // unlike the named-slot branch above.
        val mergedLogin = hasSavedLogin || cleanUid.isNotEmpty()
        if (mergedLogin != next.hasSavedLogin) {
            next = next.copy(hasSavedLogin = mergedLogin)
            changed = true
        }
        // updatedAt is refreshed only when something actually changed.
        if (!changed) return false
        save(context, next.copy(updatedAt = System.currentTimeMillis()))
        return true
    }

    /**
     * 游戏内识别结果只更新对应 slot。
     * 角色名为空时不覆盖已有角色名；角色名变化且未给出区服/等级时清空旧值。
     */
    @Synchronized
    fun updateGameIdentity(
        context: Context,
        slotId: Int,
        uid: String = "",
        serverId: String = "",
        userName: String = "",
        level: Int = 0,
        hasSavedLogin: Boolean? = null,
    ): Boolean {
        val cleanUid = uid.trim().takeUnless { it == "null" || it == "undefined" }.orEmpty()
        val cleanSid = serverId.trim()
            .takeUnless { it == "0" || it == "null" || it == "undefined" }
            .orEmpty()
        val cleanName = userName.trim().takeUnless { it == "null" || it == "undefined" }.orEmpty()
        val cleanLevel = level.coerceAtLeast(0)
        val cur = get(context, slotId)
        // An update without a name never touches a slot that already has one, even if it carries a
        // uid or server.
        if (cleanName.isEmpty() && cur.userName.isNotBlank()) return false
        // A different non-empty name marks a character switch. For example, stored "A" on S3 at
        // level 40 plus incoming "B" with no server or level gives "B" with an empty server and
        // level 0.
        val identitySwitched = cleanName.isNotEmpty() &&
            cur.userName.isNotEmpty() &&
            cleanName != cur.userName
        // Any uid or name forces login to true; otherwise the explicit flag is used, or the stored
        // one when it is null.
        val mergedLogin = cleanUid.isNotEmpty() || cleanName.isNotEmpty() ||
            (hasSavedLogin ?: cur.hasSavedLogin)
        val next = cur.copy(
            uid = if (cleanUid.isNotEmpty()) cleanUid else cur.uid,
            serverId = when {
                cleanSid.isNotEmpty() -> cleanSid
                identitySwitched -> ""
                else -> cur.serverId
            },
            userName = if (cleanName.isNotEmpty()) cleanName else cur.userName,
            level = when {
                cleanLevel > 0 -> cleanLevel
                identitySwitched -> 0
                else -> cur.level
            },
            hasSavedLogin = mergedLogin,
            updatedAt = System.currentTimeMillis(),
        )
        // The check skips updatedAt, which was just reset, and customName, which copy carries over
        // unchanged.
        if (next.uid == cur.uid &&
            next.serverId == cur.serverId &&
            next.userName == cur.userName &&
            next.level == cur.level &&
            next.hasSavedLogin == cur.hasSavedLogin
        ) return false
        save(context, next)
        return true
    }

    @Synchronized
    fun setCustomName(context: Context, slotId: Int, name: String) {
        val cur = get(context, slotId)
        // Trims, then caps the name at 14 UTF-16 units; an empty result clears the nickname.
        val clean = name.trim().take(14)
        if (cur.customName == clean) return
        save(context, cur.copy(customName = clean, updatedAt = System.currentTimeMillis()))
    }

    @Synchronized
    fun clearGameIdentity(context: Context, slotId: Int) {
        val cur = get(context, slotId)
        // Rebuilds from defaults and keeps only the nickname, so uid, server, name, level and the
        // login flag are all reset.
        save(
            context,
            SlotMeta(
                slotId = slotId,
                customName = cur.customName,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }
}
