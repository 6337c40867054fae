/*
 * Supplies the application, device and library descriptions that outgoing messages carry, through
 * a Factory that the entry point builds as ContextInfoBuilder.Factory. The get methods build a new
 * message on every call and cache nothing, so each reads current values, while refresh only
 * triggers the advertiser ID fetch.
 */
package contextinfo;

import io.heap.core.common.proto.CommonProtos.ApplicationInfo;
import io.heap.core.common.proto.CommonProtos.DeviceInfo;
import io.heap.core.common.proto.CommonProtos.LibraryInfo;

/**
 * Describes the app, the device and this library for every message that is uploaded.
 */
public interface ContextInfoProvider {
    ApplicationInfo buildApplicationInfo();

    DeviceInfo buildDeviceInfo();

    LibraryInfo buildLibraryInfo();

    void fetchAdvertiserId();

    default ApplicationInfo getApplicationInfo() {
        return buildApplicationInfo();
    }

    default DeviceInfo getDeviceInfo() {
        return buildDeviceInfo();
    }

    default LibraryInfo getLibraryInfo() {
        return buildLibraryInfo();
    }

    /**
     * Fetches the advertiser ID, which the device info carries when it is first built afterwards.
     */
    default void refresh() {
        fetchAdvertiserId();
    }

    interface Factory {
        ContextInfoProvider createContextInfo();
    }
}
