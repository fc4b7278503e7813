package com.quateza.pocket.host

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class SlotMetaTest {
    @Test
    fun rowTitlePreference() {
        val full = SlotMeta(2, uid = "1234567", serverId = "12", userName = "Alice", customName = " 主号 ")
        assertEquals("主号", full.rowTitle())
        assertEquals("S12 · Alice", full.copy(customName = "").rowTitle())
        assertEquals("Alice", full.copy(customName = "", serverId = "").rowTitle())
        assertEquals("S12 · 尾号4567", full.copy(customName = "", userName = "").rowTitle())
        assertEquals("账号 2 · S12", SlotMeta(2, serverId = "12").rowTitle())
        assertEquals("账号 2 · 尾号4567", SlotMeta(2, uid = "1234567").rowTitle())
        assertEquals("账号 2 · 已登录", SlotMeta(2, hasSavedLogin = true).rowTitle())
        assertEquals("账号 2", SlotMeta(2).rowTitle())
    }

    @Test
    fun pillLabelAndServer() {
        assertEquals("abcd", SlotMeta(1, customName = "abcd").shortPillLabel())
        assertEquals("abc…", SlotMeta(1, customName = "abcde").shortPillLabel())
        assertEquals("1号", SlotMeta(1, customName = "  ").shortPillLabel())
        val servers = listOf("s12", "12", "0", " ", "EU-1").map { SlotMeta(1, serverId = it).normalizedServer() }
        assertEquals(listOf("S12", "S12", "", "", "EU-1"), servers)
    }

    @Test
    fun nameComparators() {
        val files = listOf(File("b9"), File("b10"))
        assertEquals(listOf("b10", "b9"), files.sortedWith(AscendingNameComparator()).map { it.name })
        assertEquals(listOf("b9", "b10"), files.sortedWith(DescendingNameComparator()).map { it.name })
    }
}
