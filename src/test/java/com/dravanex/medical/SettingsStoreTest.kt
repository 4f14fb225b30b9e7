/*
 * Tests SystemConfigRepositoryImpl as a key-value store scoped by key and user id, and how
 * Api.h5Url is built from Api.customUrl. setUp empties the store, since its rows outlive a test.
 */
package com.dravanex.medical

import com.dravanex.medical.api.Api
import com.dravanex.medical.db.SystemConfigRepositoryImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {

    @Before
    fun setUp() = clearStore()

    @Test
    fun valuesAreTypedPerUserAndOverwritten() {
        SystemConfigRepositoryImpl.saveValue("count", 3, "u1")
        SystemConfigRepositoryImpl.saveValue("flag", true, "u1")
        SystemConfigRepositoryImpl.saveValue("name", "a", "u1")
        // A second save under the same key and user replaces the first, so three rows remain, not
        // four.
        SystemConfigRepositoryImpl.saveValue("name", "b", "u1")
        assertEquals(3, SystemConfigRepositoryImpl.getIntValue("count", 0, "u1"))
        assertTrue(SystemConfigRepositoryImpl.getBooleanValue("flag", false, "u1"))
        assertEquals("b", SystemConfigRepositoryImpl.getStringValue("name", "", "u1"))
        // The same key under another user id is not found, so the given default comes back.
        assertEquals("none", SystemConfigRepositoryImpl.getStringValue("name", "none", "u2"))
        assertEquals(3, SystemConfigRepositoryImpl.loadAllValue()!!.size)
    }

    @Test
    fun deletesByKeyAndRemovableRows() {
        SystemConfigRepositoryImpl.saveValue("keep", "1")
        // cleanLogout = 1 marks the row that deleteAllValueRemovable removes; rows saved without
        // it stay.
        SystemConfigRepositoryImpl.saveValue("drop", "1", cleanLogout = 1)
        SystemConfigRepositoryImpl.saveValue("gone", "1")
        SystemConfigRepositoryImpl.deleteValueByKey("gone")
        SystemConfigRepositoryImpl.deleteAllValueRemovable()
        assertEquals(listOf("keep"), SystemConfigRepositoryImpl.loadAllValue()!!.map { it.key })
        // A deleted key reads back as the default.
        assertFalse(SystemConfigRepositoryImpl.getBooleanValue("gone", false))
    }

    @Test
    fun h5UrlDefaultsToBuiltInDomainUntilCustomUrlIsSet() {
        assertEquals(Api.H5_SERVER_DOMAIN + Api.RELATIVE_H5_URL, Api.h5Url)
        Api.customUrl = "http://localhost:9001"
        assertEquals("http://localhost:9001/h5/medical-app/", Api.h5Url)
    }
}
