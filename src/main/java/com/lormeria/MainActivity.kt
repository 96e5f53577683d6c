package com.lormeria

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

import inet.ipaddr.IPAddressString

import java.math.BigInteger
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException

class MainActivity : AppCompatActivity() {

    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Set once any batch finds a host; it only suppresses the none-found toast and does not stop
     * later launches.
     */
    var success: Boolean = false
    /**
     * Progress, raised by a whole batch size in each onPostExecute.
     */
    var count = 0
    /**
     * Number of addresses queued across all interfaces, compared against count.
     */
    var expected = 0

    /**
     * Returns an empty string normally, "NULL" when no interfaces are reported, or an error line
     * after a SocketException; scan results arrive later through HostProbeTask.
     */
    fun scanNetwork(): String {
        var networkScanResults = ""
        try {
            val en = NetworkInterface.getNetworkInterfaces() ?: return "NULL"
            val bundle = Bundle()
            bundle.putString("interface_list", en.toString())
            firebaseAnalytics.logEvent("get_network_interfaces", bundle)

            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                for (interfaceAddress in intf.interfaceAddresses) {
                    val addr = interfaceAddress.address
                    if (addr.isSiteLocalAddress && interfaceAddress.networkPrefixLength == 24.toShort()) {
                        val addressString = IPAddressString(addr.hostAddress, IPAddressString.DEFAULT_VALIDATION_OPTIONS)
                        // Iterates the whole /24 block containing addr, from .0 to .255.
                        val iterator = addressString.address.setPrefixLength(24).toPrefixBlock(24).iterator()
                        Log.i("LormeRia", "count" + addressString.address.setPrefixLength(24).toPrefixBlock(24).count)
                        // For a /24 the block count is 256.
                        val jobLength = addressString.address.setPrefixLength(24).toPrefixBlock(24).count
                        val probeList = ArrayList<InetAddress?>()

                        iterator.next() // Skip the first address (network address, eg x.x.x.0)
                        while (iterator.hasNext()) {
                            val current = iterator.next().toInetAddress()
                            if (!iterator.hasNext()) {
                                break // No need to scan final value, likely network broadcast (eg x.x.x.255)
                            }
                            if (current == addr) {
                                continue // Don't need to scan our own address
                            }
                            expected++
                            probeList.add(current)
                            // With 256 addresses the threshold is 256/64 = 4, so a batch launches
                            // once it holds 5; the 253 probed addresses of a /24 (254 hosts minus
                            // our own) give 50 full batches plus 3 left over.
                            if (BigInteger.valueOf(probeList.size.toLong()) > jobLength.divide(BigInteger.valueOf(64))) {
                                HostProbeTask(applicationContext).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    * probeList.toTypedArray()
                                )
                                probeList.clear()
                            }
                        }
                        // Launches the leftover addresses; an empty list gives a task with zero
                        // params that adds nothing to count.
                        HostProbeTask(applicationContext).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            * probeList.toTypedArray()
                        )
                        probeList.clear()
                    }
                }
            }
            // expected stays zero when no interface has a site-local /24 address, so no task was
            // started.
            if (expected == 0) {
                firebaseAnalytics.logEvent("scan_failed_no_hotspot", Bundle())
                Toast.makeText(applicationContext, "No hotspot configured, exiting", Toast.LENGTH_LONG).show()
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
            networkScanResults += "Something Wrong! $ex\n"
        }

        return networkScanResults
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Analytics must be ready before scanNetwork logs events.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        super.onCreate(savedInstanceState)
        Log.i("LormeRia", scanNetwork())

        // The activity closes at once while the tasks keep running, which is why they use
        // applicationContext for toasts and the browser launch.
        finish()
    }

    /**
     * Inner class, so it reads and updates the activity's count, expected, success and analytics.
     */
    inner class HostProbeTask(val context: Context) : AsyncTask<InetAddress, Void, InetAddress>() {
        private var batchSize = 0
        override fun doInBackground(vararg params: InetAddress?): InetAddress? {
            // Recorded up front so onPostExecute credits the whole batch even when the loop stops
            // early at a reachable host.
            batchSize = params.size

            for (probableHost in params) {
                // The isReachable timeout is in milliseconds, so each host gets 500 ms, room for a
                // wireless client's slower reply.
                if (probableHost != null && probableHost.isReachable(500)) {
                    Log.d("LormeRia", "Reachable" + params)
                    return probableHost
                }
            }
            return null
        }


        override fun onPostExecute(result: InetAddress?) {
            count += batchSize
            Log.d("LormeRia", "Count$count" + "Expected$expected" + "Success$success")
            // onPostExecute runs on the main thread, so count updates don't race; only the
            // callback that brings count up to expected can report an empty scan.
            if (count == expected && !success && result == null) {
                firebaseAnalytics.logEvent("scan_complete_none", Bundle())
                Toast.makeText(context, "Scan complete [$count hosts], none found.", Toast.LENGTH_LONG).show()
            }
            if (result != null) {
                val bundle = Bundle()
                // Opens the host as a plain http address.
                val uri = Uri.parse("http://" + result.hostAddress)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                bundle.putString("interface_list", uri.toString())
                firebaseAnalytics.logEvent("scan_complete_success", bundle)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK // starting from a non-activity context needs a new task
                context.startActivity(intent)
                Toast.makeText(context, result.hostAddress, Toast.LENGTH_LONG).show()
                success = true
            }
        }
    }
}
