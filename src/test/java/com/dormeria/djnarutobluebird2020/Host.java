package com.dormeria.djnarutobluebird2020;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, which only records started services: each intent that
 * the app starts goes to one instance of its service, made on first use, as Android would do.
 */
final class Host {
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // Each test is a new process: receivers registered by an earlier test's components go.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    void deliver() throws Exception {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Delivers started services and runs the main looper until done holds, for 10 s at most. */
    void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Records the app's local broadcasts of the given actions. */
    List<Intent> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** Runs until a broadcast of that action is recorded in got, and returns it. */
    Intent await(List<Intent> got, String action) throws Exception {
        runUntil(() -> got.stream().anyMatch(i -> action.equals(i.getAction())));
        return got.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }
}
