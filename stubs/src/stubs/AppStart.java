/*
 * Stand-in for the parts of Android's process start that Robolectric (the host) does differently,
 * so the app starts here as on a phone:
 * - Android installs the manifest's content providers (androidx.startup, which starts WorkManager,
 *   and Firebase's init provider) before Application.onCreate; Robolectric installs them after it,
 *   so this installs them first. The second install that follows is a no-op for both libraries.
 *   A new process starts without the libraries' singletons (see newProcess).
 * - The device has no framework credential service, so androidx.credentials uses the provider
 *   that the manifest names (the Google sign-in stand-in), as on a phone without one.
 * - The device's key store is DeviceKeyStore; Google Play services (for FCM) is Fcm.
 * - The app runs in its main process (Robolectric leaves processName null, which WorkManager reads
 *   as a secondary process and then runs no work), on a validated network, as WorkManager's
 *   CONNECTED constraint needs.
 * Registered for every test and the start in robolectric.properties.
 */
package stubs;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.Comparator;

import static org.robolectric.Shadows.shadowOf;

@Implements(Application.class)
public class AppStart extends ShadowApplication {
    /**
     * Process-wide singletons of the libraries the providers start (class, static field).
     * Robolectric keeps static fields from one test to the next, so without this a test's process
     * would keep the previous test's WorkManager (bound to that test's application and files), and
     * androidx.startup would not run its initializers again.
     */
    private static final String[][] LIBRARY_SINGLETONS = {
            {"androidx.startup.AppInitializer", "sInstance"},
            {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
            {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}};

    /** Starts the process without the library singletons an earlier test's process left. */
    private static void newProcess() throws ReflectiveOperationException {
        for (String[] singleton : LIBRARY_SINGLETONS) {
            java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // AppCompat's list of open activities, which a night-mode change recreates: an earlier
        // test's activities are not open in this process.
        java.lang.reflect.Field open = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        open.setAccessible(true);
        ((java.util.Collection<?>) open.get(null)).clear();
    }

    @Implementation
    protected void onCreate() throws Exception {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        DeviceKeyStore.install();
        newProcess();
        Application application = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        Fcm.install(application);
        application.getApplicationInfo().processName = application.getPackageName();
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        if (info.providers == null) return;
        ProviderInfo[] providers = info.providers.clone();
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> -p.initOrder));
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
    }
}
