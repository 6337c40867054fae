/*
 * Collects the application, library and device descriptions that are sent with analytics data,
 * building each message once and caching it for later calls. The device message reuses the library
 * message's platform string and reads the advertiser ID stored by fetchAdvertiserId. That ID is
 * only captured when the device message is first built, so fetchAdvertiserId must run before the
 * first buildDeviceInfo call for the ID to be included. Factory hands out one shared builder, so
 * every provider it creates shares these caches.
 */
package device.context

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import io.heap.core.common.proto.CommonProtos.ApplicationInfo
import io.heap.core.common.proto.CommonProtos.DeviceInfo
import io.heap.core.common.proto.CommonProtos.DeviceInfo.DeviceType
import io.heap.core.common.proto.CommonProtos.LibraryInfo

import contextinfo.ContextInfoProvider

import resources.R

import java.io.IOException

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import logging.Logger

/**
 * Each lateinit field is filled on the first call to its build method, and later calls return that
 * same object.
 */
class ContextInfoBuilder(private val context: Context) : ContextInfoProvider {
    private lateinit var libraryInfo: LibraryInfo
    private lateinit var applicationInfo: ApplicationInfo
    private lateinit var deviceInfo: DeviceInfo

    // Android apps running on Chrome OS (ARC) are reported as desktop devices.
    private val isArcDevice =
        context.packageManager.hasSystemFeature("org.chromium.arc") ||
            context.packageManager.hasSystemFeature("org.chromium.arc.device_management")

    override fun buildApplicationInfo(): ApplicationInfo {
        // Calls to the build methods are not synchronized.
        if (!::applicationInfo.isInitialized) {
            val info = context.applicationInfo
            val label = context.packageManager.getApplicationLabel(info)
            val versionName =
                try {
                    // A null versionName and a missing package both give "unknown", so the version
                    // field is always set.
                    context.packageManager.getPackageInfo(info.packageName, 0).versionName ?: "unknown"
                } catch (e: PackageManager.NameNotFoundException) {
                    "unknown"
                }
            applicationInfo =
                ApplicationInfo.newBuilder().setName(label.toString())
                    .setPackageName(info.packageName)
                    .setVersion(versionName)
                    .build()
        }
        return applicationInfo
    }

    override fun buildDeviceInfo(): DeviceInfo {
        if (!::deviceInfo.isInitialized) {
            val telephonyManager = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
            // The network operator name is used only when the SIM operator name is null, not when
            // it is empty.
            val carrierName = telephonyManager?.simOperatorName ?: telephonyManager?.networkOperatorName
            deviceInfo =
                DeviceInfo.newBuilder()
                    .setPlatform(buildLibraryInfo().platform).apply {
                        Build.MODEL?.let { setModel(it) }
                        carrierName?.let { setCarrier(it) }
                        // The value is read only on the first build. An ID fetched later is not
                        // added to the cached message.
                        this@ContextInfoBuilder.advertiserId?.let { setAdvertiserId(it) }
                        setDeviceType(this@ContextInfoBuilder.getDeviceType())
                    }.build()
        }
        return deviceInfo
    }

    /**
     * Stays null until fetchAdvertiserId runs, and is set back to null when that fetch fails.
     */
    private var advertiserId: String? = null

    override fun fetchAdvertiserId() {
        // runBlocking blocks the calling thread until the lookup finishes or the 10000 ms timeout
        // runs out.
        runBlocking {
            withTimeout(10000) {
                advertiserId =
                    try {
                        val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                        advertisingIdInfo.getId()
                    } catch (e: Exception) {
                        // Both branches log the failure and return null. They differ only in the
                        // message text.
                        val exceptionMessage =
                            if (e is IOException || e is GooglePlayServicesNotAvailableException ||
                                e is GooglePlayServicesRepairableException
                            ) {
                                "Failed to retrieve advertiser ID. Returning null."
                            } else {
                                "Failed to retrieve advertiser ID due to unexpected exception. Returning null."
                            }
                        Logger.e(exceptionMessage, throwable = e)
                        null
                    }
            }

            // This check only logs. The stored value is kept, so a later first build of the device
            // message still sends it.
            if (advertiserId == "00000000-0000-0000-0000-000000000000") {
                Logger.e(
                    "Ad ID is 00000000-0000-0000-0000-000000000000. " +
                        "This happens on API level 33 when the " +
                        "com.google.android.gms.permission.AD_ID permission is not declared. " +
                        "It is also possible the user has set limitAdTrackingEnabled to true.",
                )
            }
        }
    }

    override fun buildLibraryInfo(): LibraryInfo {
        if (!::libraryInfo.isInitialized) {
            libraryInfo =
                LibraryInfo.newBuilder().setName("android_core")
                    .setPlatform("Android " + Build.VERSION.RELEASE)
                    .setVersion("0.3.0")
                    .build()
        }
        return libraryInfo
    }

    /**
     * The ARC check takes precedence over the resource value. Otherwise the R.string.device_type
     * string picks the type: "tablet" gives DEVICE_TYPE_TABLET, while any unlisted text such as
     * "phone" gives DEVICE_TYPE_UNKNOWN_UNSPECIFIED.
     */
    fun getDeviceType() =
        if (isArcDevice) {
            DeviceType.DEVICE_TYPE_DESKTOP
        } else {
            when (context.getString(R.string.device_type)) {
                "mobile" -> DeviceType.DEVICE_TYPE_MOBILE
                "tablet" -> DeviceType.DEVICE_TYPE_TABLET
                "tv" -> DeviceType.DEVICE_TYPE_TV
                "watch" -> DeviceType.DEVICE_TYPE_WATCH
                "automotive" -> DeviceType.DEVICE_TYPE_AUTOMOTIVE
                else -> DeviceType.DEVICE_TYPE_UNKNOWN_UNSPECIFIED
            }
        }

    class Factory(private val context: Context) : ContextInfoProvider.Factory {
        /**
         * Kotlin's default lazy is synchronized, so one builder is created per Factory instance,
         * even when several threads call createContextInfo at once.
         */
        private val builderLazy = lazy { ContextInfoBuilder(context) }

        override fun createContextInfo(): ContextInfoProvider = getContextInfoBuilder()

        fun getContextInfoBuilder(): ContextInfoBuilder = builderLazy.value
    }

    companion object
}
