package com.velvino.lgumonaltumahina;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the tests and the start: Robolectric only records startService, so
 * each recorded intent is handed to a new instance of its IntentService, and the main looper runs
 * so that local broadcasts arrive.
 */
final class ServiceHost {
    private ServiceHost() {
    }

    // Runs every started IntentService, including those that the handled intents start.
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = nextStartedService()) != null) {
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent();
        }
        idleMainLooper();
    }

    static Intent nextStartedService() {
        idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
