/*
 * Static helpers for the tests: newProcess runs before anything registers with
 * LocalBroadcastManager, recordLocalBroadcasts then collects what is sent, and idle or idleUntil
 * run the main looper so queued work on it gets done.
 */
package com.dordevan.ahmad;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// What the tests share: local broadcasts recorded, the main looper run until a condition holds,
// and the process-wide singletons cleared between tests as a new process would have them
final class TestSupport {
    private TestSupport() {
    }

    static List<Intent> recordLocalBroadcasts(Context context, String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for(String action : actions)
            filter.addAction(action);
        // An intent matches only if its categories are all in the filter, so adding the default
        // one lets intents that carry it match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The receiver is never unregistered; it lasts until newProcess drops the manager instance
        // it is registered on.
        return received;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // For work handed to a background thread (FileDeleter) that answers on the main thread
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, roughly 5 s, without throwing, so the caller must
        // assert the condition itself.
        for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static void clearStatic(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // The null receiver works only because the field is static, and the field must hold a
        // reference type for null to be set.
        f.set(null, null);
    }

    static void newProcess() throws ReflectiveOperationException {
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "caches");
    }
}
