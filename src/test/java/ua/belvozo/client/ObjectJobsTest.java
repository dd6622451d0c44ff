package ua.belvozo.client;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Servers;
import stubs.account.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ObjectJobsTest {
    @Before public void setUp() throws Exception {
        Servers.start();
        AccountServer.reset();
    }

    @Test public void debug() throws Exception {
        Phone phone = new Phone();
        MainActivity a = phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.tap("google-login");
        phone.tap("add");
        phone.tap("by-queue");
        phone.type("name", "Дім");
        System.out.println("save before " + phone.find("save").isEnabled());
        phone.choose("queue", "1.1");
        System.out.println("save after " + phone.find("save").isEnabled());
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("account");
        f.setAccessible(true);
        System.out.println("busy " + ((AccountController) f.get(a)).busy());
        phone.tap("save");
        System.out.println("busy " + ((AccountController) f.get(a)).busy());
        System.out.println(phone.texts());
        for (int i = 0; i < 10; i++) { Thread.sleep(1000); phone.settle(); System.out.println(i + " busy " + ((AccountController) f.get(a)).busy()); }
        System.out.println(phone.texts());
    }
}
