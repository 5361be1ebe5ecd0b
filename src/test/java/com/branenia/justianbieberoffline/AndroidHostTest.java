/*
 * Base class for Robolectric tests that plays Android's part for the services under test. Each
 * test starts with a fresh LocalBroadcastManager and AudioCacheService cache maps, and then uses
 * listen to record chosen broadcasts. runNextStartedService takes the next intent that the code
 * under test started, builds that service and calls onHandleIntent directly, and idle then lets
 * the main looper deliver the broadcasts. runAsyncTasksAtOnce makes AsyncTask work run as soon as
 * it starts, so a test can go on without waiting for it.
 */
package com.branenia.justianbieberoffline;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the services under test: it runs the services that the code starts, and
 * records the local broadcasts that they send.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidHostTest {
    protected Application app;
    /**
     * Filled in arrival order by the receivers that listen registers, and made anew with each test
     * instance.
     */
    protected final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void newProcess() {
        // The process-wide singletons start anew, as they would in a new process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The static cache maps are cleared, so one test's cache state does not reach the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        app = RuntimeEnvironment.getApplication();
    }

    protected void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // The services add CATEGORY_DEFAULT to every broadcast, and the filter needs it too for
        // the broadcasts to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; clearing the manager singleton before each test
        // drops it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    protected List<String> receivedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction());
        return actions;
    }

    /**
     * Runs the next service that the code started with its intent, as its worker thread would,
     * then lets the main looper deliver what it broadcast.
     */
    protected <T extends Service> T runNextStartedService(Class<T> serviceClass) {
        // getNextStartedService takes the intent off Robolectric's queue, so each call sees the
        // next start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no started service", intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return run(serviceClass, intent);
    }

    protected <T extends Service> T run(Class<T> serviceClass, Intent intent) {
        // create runs onCreate, which sets up the service's broadcast manager, but onStartCommand
        // is never called, so its cancel handling does not run.
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        // onHandleIntent is protected, so it is called by reflection and runs on the test thread
        // instead of a worker thread.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // LocalBroadcastManager delivers sendBroadcast through a main-looper handler, so nothing
        // reaches the receivers until the looper idles.
        idle();
        return service;
    }

    /**
     * Runs each AsyncTask's background work as it is started; its result still comes through the
     * main looper.
     */
    protected static void runAsyncTasksAtOnce() {
        // The executor runs each command at once on the calling thread, so doInBackground has
        // finished when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
