/*
 * Builds an unlicensed MainActivity: the device id view must show LicenseManager.deviceId, the
 * role group stays hidden, and an empty token and a forged token each get their own refusal text
 * from activate while the licence group stays visible.
 */
package com.lantanor.air

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lantanor.shared.license.LicenseManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun unlicensedLauncherShowsDeviceIdAndRefusesEmptyAndForgedTokens() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LicenseManager.deviceId(a), a.findViewById<TextView>(R.id.deviceId).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.roleGroup).visibility)
        // A token with the right shape that must still be refused as not authentic.
        val forged = "eyJpZCI6IngiLCJhcHAiOiJhaXIifQ.AAAA"
        for ((token, refusal) in listOf("" to "Format de licence invalide.", forged to "Licence non authentique (falsifiée ?).")) {
            a.findViewById<EditText>(R.id.licenseToken).setText(token)
            a.findViewById<View>(R.id.activate).performClick()
            assertEquals(refusal, a.findViewById<TextView>(R.id.licenseMessage).text.toString())
            assertEquals(View.GONE, a.findViewById<View>(R.id.roleGroup).visibility)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.licenseGroup).visibility)
        }
    }
}
