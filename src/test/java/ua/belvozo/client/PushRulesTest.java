package ua.belvozo.client;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    @Before public void setUp() throws Exception {
        stubs.Servers.start();
    }

    private void show() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        androidx.work.WorkManager wm = androidx.work.WorkManager.getInstance(c);
        java.lang.reflect.Field f = wm.getClass().getDeclaredField("mContext");
        f.setAccessible(true);
        System.out.println("WM " + System.identityHashCode(wm) + " ctx same=" + (f.get(wm) == c));
        wm.enqueue(new androidx.work.OneTimeWorkRequest.Builder(PushWorker.class).build()).getResult().get();
        System.out.println("WM enq ok " + wm.getWorkInfosByTag("x").get());
    }

    @Test public void a() throws Exception { show(); }
    @Test public void b() throws Exception { show(); }
}
