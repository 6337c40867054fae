/*
 * Checks how ContextInfoBuilder fills app, device and library info from the Android context, by
 * editing the Robolectric shadows of the package manager and telephony service before building. It
 * covers the one shared result from the Factory, the version fallback, the desktop device type,
 * the choice of carrier name and the point until which a fetched advertiser ID is still taken in.
 */
package device.context

import android.app.Application
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import io.heap.core.common.proto.CommonProtos.DeviceInfo.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContextInfoBuilderTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun factoryDescribesAppDeviceAndLibrary() {
        // Edits the package info the package manager returns for this app, so the builder reads
        // the version name and label set below.
        val packageInfo = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        packageInfo.versionName = "1.2.3"
        packageInfo.applicationInfo!!.nonLocalizedLabel = "Example App"
        val factory = ContextInfoBuilder.Factory(context)

        val info = factory.createContextInfo()

        // A second call to the factory gives back the same instance instead of building again.
        assertSame(info, factory.createContextInfo())
        assertEquals("Example App", info.applicationInfo.name)
        assertEquals(context.packageName, info.applicationInfo.packageName)
        assertEquals("1.2.3", info.applicationInfo.version)
        // Built the same way as DeviceContextProvider's name: Android plus the release.
        assertEquals("Android " + Build.VERSION.RELEASE, info.deviceInfo.platform)
        assertEquals(Build.MODEL, info.deviceInfo.model)
        assertEquals(DeviceType.DEVICE_TYPE_MOBILE, info.deviceInfo.deviceType)
        assertEquals("", info.deviceInfo.advertiserId)
        assertEquals("android_core", info.libraryInfo.name)
    }

    @Test
    fun versionIsUnknownWithoutVersionName() {
        // A null versionName gives the version unknown.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = null

        assertEquals("unknown", ContextInfoBuilder(context).applicationInfo.version)
    }

    @Test
    fun arcDeviceIsDesktop() {
        // With this system feature reported, the device type is desktop instead of mobile.
        shadowOf(context.packageManager).setSystemFeature("org.chromium.arc", true)

        assertEquals(DeviceType.DEVICE_TYPE_DESKTOP, ContextInfoBuilder(context).deviceInfo.deviceType)
    }

    @Test
    fun carrierIsSimOperatorElseNetworkOperator() {
        val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setNetworkOperatorName("Network Co")
        // With no SIM operator name the network operator name is used.
        telephony.setSimOperatorName(null)
        assertEquals("Network Co", ContextInfoBuilder(context).deviceInfo.carrier)

        // Once a SIM operator name is set, it is chosen over the network operator name.
        telephony.setSimOperatorName("Sim Co")
        assertEquals("Sim Co", ContextInfoBuilder(context).deviceInfo.carrier)
    }

    @Test
    fun advertiserIdOnlyWhenFetchedBeforeFirstDeviceInfo() {
        val fetchedFirst = ContextInfoBuilder(context)
        // A refresh before the first deviceInfo read puts an advertiser ID in.
        fetchedFirst.refresh()
        assertNotEquals("", fetchedFirst.deviceInfo.advertiserId)

        val builtFirst = ContextInfoBuilder(context)
        builtFirst.deviceInfo
        // Fetching only after deviceInfo was first read leaves the advertiser ID empty in later
        // reads.
        builtFirst.fetchAdvertiserId()
        assertEquals("", builtFirst.deviceInfo.advertiserId)
    }
}
