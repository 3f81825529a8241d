/*
 * Picks an external audio input from the AudioManager's input list and turns the chosen device
 * into a display label. bestExternalInput returns null when no dedicated external input exists,
 * and label maps that null to the internal-mic text, so its result can be passed straight through.
 */
package com.lantanor.air

import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * Sélection d'une entrée audio externe.
 * - Préfère un type USB_HEADSET / USB_DEVICE / USB_ACCESSORY ; à défaut un casque filaire.
 */
object AudioRoute {

    fun bestExternalInput(am: AudioManager): AudioDeviceInfo? {
        val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
        // The first USB-typed input in the list wins, even if a wired headset also appears in it.
        val usb = inputs.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            it.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
        }
        if (usb != null) return usb
        val wired = inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
        if (wired != null) return wired
        return null // aucune entrée externe dédiée → fallback micro interne
    }

    /** Libellé lisible du périphérique d'entrée (null = micro interne). */
    fun label(dev: AudioDeviceInfo?): String {
        if (dev == null) return "Micro interne"
        val name = dev.productName?.toString()?.takeIf { it.isNotBlank() }
        // USB types show their product name after a prefix, a wired headset ignores the name, and
        // any other type shows its name or a generic label.
        return when (dev.type) {
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Casque filaire"
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB · " + (name ?: "externe")
            else -> name ?: "Externe"
        }
    }
}
