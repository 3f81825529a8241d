/*
 * Launcher screen. Behind the licence check it offers the two roles, studio and reporter, and the
 * link mode; without a licence it shows the device id and takes a licence token.
 */
package com.lantanor.air

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.lantanor.shared.license.LicenseManager

class MainActivity : Activity() {

    companion object {
        /** Identifiant de licence de cette appli. */
        private const val APP = "air"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        LinkMode.load(this)

        findViewById<TextView>(R.id.deviceId).text = LicenseManager.deviceId(this)
        findViewById<View>(R.id.activate).setOnClickListener {
            val token = findViewById<EditText>(R.id.licenseToken).text.toString()
            findViewById<TextView>(R.id.licenseMessage).text =
                LicenseManager.activate(this, token, APP) ?: getString(R.string.license_ok)
            showGate()
        }
        findViewById<View>(R.id.studio).setOnClickListener {
            startActivity(Intent(this, StudioActivity::class.java))
        }
        findViewById<View>(R.id.reporter).setOnClickListener {
            startActivity(Intent(this, ReporterActivity::class.java))
        }
        // Un bouton radio par mode de liaison, le mode courant coché.
        val modes = findViewById<RadioGroup>(R.id.linkModes)
        for (m in LinkMode.values()) {
            val b = RadioButton(this)
            b.text = m.label
            modes.addView(b)
            b.isChecked = m == LinkMode.current
            b.setOnCheckedChangeListener { _, checked -> if (checked) LinkMode.set(this, m) }
        }
        showGate()
    }

    /** Rôles visibles seulement avec une licence valable. */
    private fun showGate() {
        val licensed = LicenseManager.isLicensed(this, APP)
        findViewById<View>(R.id.licenseGroup).visibility = if (licensed) View.GONE else View.VISIBLE
        findViewById<View>(R.id.roleGroup).visibility = if (licensed) View.VISIBLE else View.GONE
    }
}
