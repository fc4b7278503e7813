package com.quateza.pocket.host

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SlotProfileStoreTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun storeRaw(slot: Int, json: String) =
        app.getSharedPreferences("pocket_host_ui", Context.MODE_PRIVATE).edit()
            .putString("slot_meta_v2_$slot", json).commit()

    @Test
    fun gameIdentityKeepsNamesAndClearsStaleServer() {
        assertTrue(SlotProfileStore.updateGameIdentity(app, 1, "U1", "12", "Alice", 30))
        assertFalse(SlotProfileStore.updateGameIdentity(app, 1, uid = "U2", userName = ""))
        assertEquals("U1", SlotProfileStore.get(app, 1).uid)
        assertTrue(SlotProfileStore.updateGameIdentity(app, 1, userName = "Bob"))
        val bob = SlotProfileStore.get(app, 1)
        assertEquals(listOf("U1", "", "Bob", 0), listOf(bob.uid, bob.serverId, bob.userName, bob.level))
        assertFalse(SlotProfileStore.updateGameIdentity(app, 2, "null", "0", "undefined"))
        assertFalse(SlotProfileStore.get(app, 2).hasIdentity)
    }

    @Test
    fun storageScanFillsOnlyEmptyFields() {
        assertTrue(SlotProfileStore.updateFromStorageScan(app, 3, true, "U3", "7"))
        assertFalse(SlotProfileStore.updateFromStorageScan(app, 3, true, "U9", "8"))
        assertEquals(listOf("U3", "7"), SlotProfileStore.get(app, 3).let { listOf(it.uid, it.serverId) })

        storeRaw(1, """{"userName":"Alice"}""")
        assertTrue(SlotProfileStore.updateFromStorageScan(app, 1, true, "U5", "9"))
        val named = SlotProfileStore.get(app, 1)
        assertEquals(listOf("", "", true), listOf(named.uid, named.serverId, named.hasSavedLogin))
        assertFalse(SlotProfileStore.updateFromStorageScan(app, 1, false))
    }

    @Test
    fun customNameAndCorruptData() {
        SlotProfileStore.setCustomName(app, 1, "  abcdefghijklmnopq  ")
        assertEquals("abcdefghijklmn", SlotProfileStore.get(app, 1).customName)
        storeRaw(2, "{broken")
        assertEquals(SlotMeta(slotId = 2), SlotProfileStore.get(app, 2))
    }

    @Test
    fun startupSlotOrderAndHistory() {
        assertEquals(1, SlotProfileStore.resolveStartupSlot(app))
        SlotProfileStore.updateGameIdentity(app, 3, uid = "U3")
        assertEquals(3, SlotProfileStore.resolveStartupSlot(app))
        assertFalse(SlotProfileStore.hasUserSlotHistory(app))
        SlotProfileStore.recordLastActiveSlot(app, 2)
        assertTrue(SlotProfileStore.hasUserSlotHistory(app))
        assertEquals(2, SlotProfileStore.resolveStartupSlot(app))
        SlotProfileStore.setPinnedBootSlot(app, 1)
        assertEquals(1, SlotProfileStore.resolveStartupSlot(app))
    }
}
