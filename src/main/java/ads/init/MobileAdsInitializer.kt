/*
 * Offers static entry points on a companion object. initialize obtains a dependencies object from
 * d21 using the context and config, passes config data into it and schedules a runnable that
 * carries the listener. configuration and setVolume fetch the dependencies again through d21.a()
 * with no arguments and delegate to them.
 */
package ads.init

import ads_mobile_sdk.d21
import ads_mobile_sdk.dp1
import ads_mobile_sdk.o93
import ads_mobile_sdk.uo1
import ads_mobile_sdk.vh0
import android.content.Context
import com.google.android.libraries.ads.mobile.sdk.common.B_2
import com.google.android.libraries.ads.mobile.sdk.common.z_2
import q3.c_2
import q3.e_2
import u6.i_2

abstract class MobileAdsInitializer {

    companion object {
        @Volatile
        private var initialized = false

        private val lock = Any()

        @JvmStatic
        fun initialize(
            context: Context,
            initializationConfig: c_2,
            listener: e_2?
        ) {
            val dependencies = d21.a(context, initializationConfig, true) as vh0
            (dependencies.P0.get() as o93).a(initializationConfig.g())

            val applicationExecutor = dependencies.D3.get() as dp1
            val runnable = uo1(applicationExecutor, listener, null)
            i_2.f(null, runnable, 1, null)

            // The flag is written only after the scheduling call returns, so an exception from any
            // earlier step leaves it false.
            synchronized(lock) {
                initialized = true
            }
        }

        val versionInfo: B_2
            get() = B_2(1, 7, 0)

        /**
         * Nothing is cached: each read fetches the dependencies again and returns whatever the
         * object from P0 reports at that moment.
         */
        val configuration: z_2
            get() {
                val dependencies = d21.a() as vh0
                val applicationScheduler = dependencies.P0.get() as o93
                return applicationScheduler.a()
            }

        @JvmStatic
        fun setVolume(appVolume: Float) {
            // Both ends are accepted: 0.0 and 1.0 pass, while 1.01, -0.1 and NaN fail with
            // IllegalArgumentException before any dependency is touched.
            require(appVolume in 0.0f..1.0f) { "App volume: $appVolume is not in the range [0, 1]" }
            
            val dependencies = d21.a() as vh0
            val volumeUpdater = dependencies.a()
            volumeUpdater.a(appVolume)
        }
    }
}
