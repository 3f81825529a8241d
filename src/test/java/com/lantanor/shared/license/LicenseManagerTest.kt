/*
 * Checks that activating a token that cannot be read returns the French error text, leaves no
 * license_key in the preferences and leaves the app unlicensed.
 */
package com.lantanor.shared.license

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    @Test fun anUnreadableTokenIsRefusedAndNotStored() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("Licence illisible.", LicenseManager.activate(ctx, "  x.y  ", "air"))
        assertFalse(ctx.getSharedPreferences("lantanor_license", Context.MODE_PRIVATE).contains("license_key"))
        assertFalse(LicenseManager.isLicensed(ctx, "air"))
    }
}
