/*
 * Checks that a mode saved by LinkMode.set is read back by LinkMode.load, and that an unknown name
 * stored under "linkMode" in the "yamaroair" preferences loads as BAL.
 */
package com.lantanor.air

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LinkModeTest {
    @Test fun savedModeIsLoadedAndAnUnknownNameGivesBalanced() {
        val ctx = RuntimeEnvironment.getApplication()
        LinkMode.set(ctx, LinkMode.SAFE)
        LinkMode.load(ctx)
        assertEquals(LinkMode.SAFE, LinkMode.current)
        ctx.getSharedPreferences("yamaroair", Context.MODE_PRIVATE).edit().putString("linkMode", "TURBO").commit()
        LinkMode.load(ctx)
        assertEquals(LinkMode.BAL, LinkMode.current)
    }
}
