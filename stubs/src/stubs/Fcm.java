/*
 * Stand-in for Firebase Cloud Messaging's other side, which the real firebase-messaging library
 * (unchanged) reaches only through Google Play services, absent here:
 * - Google Play services: a package com.google.android.gms (a current version, 25.x) holding the
 *   c2dm SEND permission, whose messaging service the library binds to (Intent
 *   com.google.android.c2dm.intent.REGISTER) and talks to through a Messenger, as it does with any
 *   Play services from 12.0 on: a registration (request 1) is answered with the token of the app
 *   instance (its Firebase installation id) and sender, made on the first request, if the request
 *   carries that installation's live auth token from FcmInstallations (else AUTHENTICATION_FAILED);
 *   one-way requests (delivery acks, "message handled", proxy retention) are acknowledged, anything
 *   else (topics, proxied notifications) is answered "unsupported".
 * - FCM's delivery: send (the FCM backend, any thread) and deliver (the test's main thread) hand a
 *   data message to the app as Play services does: an ordered broadcast
 *   com.google.android.c2dm.intent.RECEIVE with the data as extras to the manifest's
 *   FirebaseInstanceIdReceiver, which passes it to the app's messaging service by binding
 *   (normal priority) or by startService (high priority).
 * - Android's part in that which Robolectric only records: the app's messaging service (resolved
 *   from the manifest, EnergyMessagingService) is created once and answers the library's bind, and
 *   the service starts the library asks for are run on it.
 * install runs once per application before Firebase starts (AppStart calls it).
 */
package stubs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import static org.robolectric.Shadows.shadowOf;

public final class Fcm {
    static final String GMS = "com.google.android.gms";
    /** The version code of a current Google Play services (25.x). */
    static final int GMS_VERSION = 250_000_000;
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String SEND = "com.google.android.c2dm.permission.SEND";
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** How long deliver and await wait for the app. */
    private static final long WAIT_MILLIS = 60_000;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Tokens by package, installation id and sender; the device each token reaches. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    private static volatile Device current;

    private Fcm() {}

    /** One app process: its application and its messaging service, once created. */
    private static final class Device {
        final Application app;
        final ServiceController<?> messaging;
        /** Messages waiting for the receiver, and whether it has one now (main thread only). */
        final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        boolean busy;
        int starts;

        Device(Application app, ServiceController<?> messaging) {
            this.app = app;
            this.messaging = messaging;
        }
    }

    /**
     * Installs Google Play services and the app's messaging service for app; once per application,
     * before Firebase starts.
     */
    public static synchronized void install(Application app) {
        if (current != null && current.app == app) return;
        ComponentName gmsService = new ComponentName(GMS, Fcm.class.getName());
        PackageInfo gms = new PackageInfo();
        gms.packageName = GMS;
        gms.versionCode = GMS_VERSION;
        gms.versionName = "25.0.0";
        gms.requestedPermissions = new String[] {SEND};
        gms.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = GMS;
        gms.applicationInfo.enabled = true;
        ServiceInfo service = new ServiceInfo();
        service.packageName = GMS;
        service.name = gmsService.getClassName();
        service.exported = true;
        service.applicationInfo = gms.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(gmsService, new IntentFilter(REGISTER));

        // The app's messaging service as its manifest declares it (the highest priority filter).
        ServiceController<?> messaging = null;
        Intent event = new Intent(MESSAGING_EVENT).setPackage(app.getPackageName());
        ResolveInfo best = null;
        PackageManager packages = app.getPackageManager();
        for (ResolveInfo info : packages.queryIntentServices(event, PackageManager.GET_RESOLVED_FILTER)) {
            if (best == null || priority(info) > priority(best)) best = info;
        }
        if (best != null) {
            try {
                Class<? extends android.app.Service> type = Class.forName(best.serviceInfo.name)
                        .asSubclass(android.app.Service.class);
                messaging = Robolectric.buildService(type, event).create();
            } catch (ClassNotFoundException missing) {
                throw new IllegalStateException(missing);
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event, new ComponentName(
                    app.getPackageName(), best.serviceInfo.name), messaging.get().onBind(event));
        }
        Device device = new Device(app, messaging);
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(),
                request -> answer(device, request)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(REGISTER).setPackage(GMS), gmsService, messenger.getBinder());
        current = device;
        newProcess(app);
    }

    /**
     * Each test is a new app process on a phone, but Robolectric keeps one class loader for many
     * tests, and with it Firebase's process-wide state. What an earlier application left there
     * (the default FirebaseApp and its FirebaseMessaging, the token store, the connection to the
     * messaging service) is dropped, and Firebase starts for app as FirebaseInitProvider starts it.
     */
    private static void newProcess(Application app) {
        FcmBroadcastProcessor.reset();
        // Play services' IPC client (MessengerIpcClient, obfuscated zzv in cloud-messaging 17.2.0)
        // keeps the context it was first made with, and would bind through an earlier application.
        try {
            java.lang.reflect.Field ipc = Class.forName("com.google.android.gms.cloudmessaging.zzv").getDeclaredField("zza");
            ipc.setAccessible(true);
            ipc.set(null, null);
        } catch (ReflectiveOperationException missing) {
            throw new IllegalStateException("play-services-cloud-messaging without its IPC client singleton", missing);
        }
        boolean stale = false;
        for (FirebaseApp firebase : FirebaseApp.getApps(app)) {
            stale |= firebase.getApplicationContext() != app;
        }
        if (!stale) return;
        FirebaseApp.clearInstancesForTest();
        try {
            Method clear = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
            clear.setAccessible(true);
            clear.invoke(null);
        } catch (ReflectiveOperationException missing) {
            throw new IllegalStateException("firebase-messaging without clearStoreForTest", missing);
        }
        FirebaseApp.initializeApp(app);
    }

    private static int priority(ResolveInfo info) {
        return info.filter == null ? info.priority : info.filter.getPriority();
    }

    /** Play services' answer to one request of the library's Messenger client. */
    private static boolean answer(Device device, Message request) {
        Bundle envelope = request.getData();
        Bundle reply = new Bundle();
        Bundle data = request.what == 1
                ? register(device, envelope.getString("pkg"), envelope.getBundle("data")) : null;
        if (data != null) reply.putBundle("data", data);
        else if (envelope.getBoolean("oneWay")) reply.putBoolean("ack", true);
        else reply.putBoolean("unsupported", true);
        Message answer = Message.obtain();
        answer.what = request.what;
        answer.arg1 = request.arg1;
        answer.setData(reply);
        try {
            request.replyTo.send(answer);
        } catch (RemoteException gone) {
            // The client went away; nothing to answer.
        }
        return true;
    }

    /** A token registration ("*" scope) or its deletion; null for anything else (topics). */
    private static Bundle register(Device device, String pkg, Bundle extras) {
        if (extras == null || !"*".equals(extras.getString("scope"))) return null;
        Bundle out = new Bundle();
        String fid = extras.getString("appid"), sender = extras.getString("sender");
        if (pkg == null || sender == null || sender.isEmpty()
                || !FcmInstallations.authorized(fid, extras.getString("Goog-Firebase-Installations-Auth"))) {
            out.putString("error", "AUTHENTICATION_FAILED");
            return out;
        }
        String key = pkg + "/" + fid + "/" + sender;
        if ("1".equals(extras.getString("delete"))) {
            String old = TOKENS.remove(key);
            if (old != null) DEVICES.remove(old);
            out.putString("unregistered", pkg);
            return out;
        }
        String token = TOKENS.computeIfAbsent(key, unused -> fid + ":APA91b" + FcmInstallations.random(134));
        DEVICES.put(token, device);
        out.putString("registration_id", token);
        return out;
    }

    /**
     * The FCM backend: sends a data message to the app instance that token belongs to, from any
     * thread; the app gets it as the main looper runs. False for a token this FCM never issued
     * or whose app is gone (FCM's UNREGISTERED).
     */
    public static boolean send(String token, Map<String, String> data, boolean highPriority) {
        Device device = token == null ? null : DEVICES.get(token);
        if (device == null || device != current || device.app != RuntimeEnvironment.getApplication()) {
            return false;
        }
        Intent message = message(device.app, data, highPriority);
        new Handler(Looper.getMainLooper()).post(() -> dispatch(device, message, code -> {}));
        return true;
    }

    /**
     * Delivers a data message to the app on this (the test's main) thread, as Play services does,
     * and returns once the app's messaging service has handled it, with the receiver's result
     * code (-1 when delivered).
     */
    public static int deliver(Context context, Map<String, String> data, boolean highPriority) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("deliver runs on the main thread; use send elsewhere");
        }
        Application app = (Application) context.getApplicationContext();
        install(app);
        Device device = current;
        int[] result = {Integer.MIN_VALUE};
        dispatch(device, message(app, data, highPriority), code -> result[0] = code);
        // Done when the receiver is, and the service has finished every start it was given.
        idleUntil(() -> result[0] != Integer.MIN_VALUE && (device.messaging == null
                || shadowOf(device.messaging.get()).getStopSelfResultId() >= device.starts),
                "the message to be handled");
        return result[0];
    }

    /** Runs the main looper until task completes and returns its result (tests' main thread). */
    public static <T> T await(Task<T> task) throws ExecutionException {
        idleUntil(task::isComplete, "the task");
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }

    /** The intent Play services broadcasts for a data message. */
    private static Intent message(Application app, Map<String, String> data, boolean highPriority) {
        Intent intent = new Intent(RECEIVE).setPackage(app.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey().toLowerCase(Locale.ROOT);
            // FCM refuses the keys it uses itself.
            if (key.startsWith("google") || key.startsWith("gcm") || key.equals("from")
                    || key.equals("message_type") || key.equals("notification")) {
                throw new IllegalArgumentException("Reserved key in FCM data: " + entry.getKey());
            }
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        String sender = app.getString(app.getResources().getIdentifier("gcm_defaultSenderId", "string",
                app.getPackageName()));
        long now = System.currentTimeMillis();
        String priority = highPriority ? "high" : "normal";
        intent.putExtra("from", sender)
                .putExtra("google.message_id", "0:" + now * 1000 + "%" + Long.toHexString(RANDOM.nextLong()))
                .putExtra("google.sent_time", now)
                .putExtra("google.ttl", 2_419_200)
                .putExtra("google.original_priority", priority)
                .putExtra("google.delivered_priority", priority);
        // A high priority message reaches the app as a foreground broadcast, which lets it start
        // its service.
        if (highPriority) intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        return intent;
    }

    /**
     * Queues message for the app. Like Android's broadcast queue, which hands a receiver one
     * ordered broadcast at a time, the next message goes out once the receiver is done with the
     * one before.
     */
    private static void dispatch(Device device, Intent message, IntConsumer done) {
        device.queue.add(() -> broadcast(device, message, done));
        if (!device.busy) next(device);
    }

    private static void next(Device device) {
        Runnable pending = device.queue.poll();
        device.busy = pending != null;
        if (pending != null) pending.run();
    }

    /**
     * Broadcasts message to the app; when its receiver is done, runs the messaging-service starts
     * it asked for (Android's part), then reports the receiver's result code.
     */
    private static void broadcast(Device device, Intent message, IntConsumer done) {
        Set<Intent> before = Collections.newSetFromMap(new IdentityHashMap<>());
        before.addAll(shadowOf(device.app).getAllStartedServices());
        device.app.sendOrderedBroadcast(message, null, new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                int code = getResultCode();
                for (Intent start : shadowOf(device.app).getAllStartedServices()) {
                    if (before.contains(start) || device.messaging == null || start.getComponent() == null
                            || !MESSAGING_EVENT.equals(start.getAction())) continue;
                    if (!start.getComponent().getClassName().equals(device.messaging.get().getClass().getName())) {
                        continue;
                    }
                    device.starts++;
                    device.messaging.withIntent(start).startCommand(0, device.starts);
                }
                done.accept(code);
                next(device);
            }
        }, null, 0, null, null);
    }

    private static void idleUntil(BooleanSupplier condition, String what) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException(new TimeoutException("Waited too long for " + what));
            }
            main.idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }
}
