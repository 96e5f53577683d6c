/*
 * Tests run MainActivity's host scan under Robolectric against the real network namespace, and
 * check which device it opens or what it reports. Each test may reshape the namespace with the ip
 * command, then calls launch, which pumps the main looper until every probe batch has reported and
 * returns the activity and any started intent. Every change is undone in a finally block, because
 * all tests share one namespace and expect its default layout.
 */
package com.lormeria

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

// Runs in the namespace "hotspot" that src/test/netns/bin/java makes: hs0 is 192.168.43.1/24, the device 192.168.43.7.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Output from ip goes to the test's own console, and the test fails unless ip exits with
     * status 0.
     */
    private fun ip(vararg args: String) = assertEquals(0, ProcessBuilder("ip", *args).inheritIO().start().waitFor())

    // Launches MainActivity, lets its probe batches report back, and gives the intent it started, if any.
    private fun launch(): Pair<MainActivity, Intent?> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The 60-second cap makes a stalled scan end the loop and fail on the later asserts
        // instead of hanging.
        val deadline = System.currentTimeMillis() + 60_000
        while (activity.count < activity.expected && System.currentTimeMillis() < deadline) {
            // Running the main looper's queued tasks lets probe results posted from background
            // threads raise count.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One more pass runs any work posted after the last count, such as the toast or the
        // started activity.
        shadowOf(Looper.getMainLooper()).idle()
        // Reading nextStartedActivity removes it from the queue, and it is null when nothing was
        // started.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        println("toast: ${ShadowToast.getTextOfLatestToast()}; opened: ${intent?.data}")
        return Pair(activity, intent)
    }

    @Test
    fun opensTheDeviceThatAnswers() {
        val (activity, intent) = launch()
        assertEquals(253, activity.expected)
        // 50 batches of 5 hosts, then the 3 left over
        assertEquals(51, ShadowLog.getLogsForTag("LormeRia").count { it.msg.startsWith("Count") })
        assertEquals("http://192.168.43.7", intent!!.dataString)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals("192.168.43.7", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun opensADeviceThatAnswersAfter50Ms() {
        // The device's kernel stops answering echoes; slow_echo.py answers each one 50 ms late, as on a wireless link.
        ip("netns", "exec", "device", "sysctl", "-qw", "net.ipv4.icmp_echo_ignore_all=1")
        val echo = ProcessBuilder("ip", "netns", "exec", "device", "python3", "src/test/netns/slow_echo.py", "0.05").start()
        try {
            // Blocking until the script prints "ready" keeps the scan from starting before
            // anything can answer.
            assertEquals("ready", echo.inputStream.bufferedReader().readLine())
            val (_, intent) = launch()
            assertEquals("http://192.168.43.7", intent?.dataString)
        } finally {
            echo.destroy()
            ip("netns", "exec", "device", "sysctl", "-qw", "net.ipv4.icmp_echo_ignore_all=0")
        }
    }

    @Test
    fun reportsNoneFoundWhenTheDeviceIsGone() {
        ip("-n", "device", "link", "set", "dev0", "down")
        try {
            val (activity, intent) = launch()
            // A count of 253 shows that every probe reported, rather than the deadline ending the
            // wait.
            assertEquals(253, activity.count)
            assertNull(intent)
            assertEquals("Scan complete [253 hosts], none found.", ShadowToast.getTextOfLatestToast())
        } finally {
            ip("-n", "device", "link", "set", "dev0", "up")
        }
    }

    @Test
    fun reportsNoHotspotWithoutASiteLocal24() {
        ip("addr", "del", "192.168.43.1/24", "dev", "hs0")
        // The address stays the same and only its prefix changes, so the test depends on the /24
        // alone.
        ip("addr", "add", "192.168.43.1/16", "dev", "hs0")
        try {
            val (_, intent) = launch()
            assertNull(intent)
            assertEquals("No hotspot configured, exiting", ShadowToast.getTextOfLatestToast())
        } finally {
            ip("addr", "del", "192.168.43.1/16", "dev", "hs0")
            ip("addr", "add", "192.168.43.1/24", "dev", "hs0")
        }
    }
}
