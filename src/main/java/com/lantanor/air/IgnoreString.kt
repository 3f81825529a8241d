/*
 * A string callback that discards every value it receives.
 */
package com.lantanor.air

internal object IgnoreString : (String) -> Unit {
  override fun invoke(ignored: String) {}
}
