package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The podcast screen Podcast28935 (jobs D1-D7), opened by Robolectric on the real services and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28935Test {

    private static final String PKG = "com.ValraDex.modakeraMp3.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private StubServer server;
    private ActivityController<Podcast28935> controller;
    private Podcast28935 screen;

    @Before
    public void openScreen() throws Exception {
        server = new StubServer(18080).start();
        bindable(AudioService.class, PKG + "audio.action.START");
        bindable(AudioCacheService.class, PKG + "AudioCache.action.START");
        controller = Robolectric.buildActivity(Podcast28935.class).setup();
        screen = controller.get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Robolectric hands the screen's bindService the real service's binder. */
    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type.getName()).get().onBind(intent));
    }

    private ServiceController<? extends Service> service(String name) {
        ServiceController<? extends Service> s = services.get(name);
        if (s == null) {
            try {
                s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, s);
        }
        return s;
    }

    /** Runs the app until the condition holds: started services get their intents, the main looper runs. */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
                service(started.getComponent().getClassName()).withIntent(started).startCommand(0, i);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String row(int position, int id) {
        list().measure(0, 0);
        list().layout(0, 0, 1080, 1920);
        return ((TextView) list().getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    /** D1: the title and the feed's episodes, expanded from the feed when no saved list exists. */
    @Test
    public void opensOnTheFeedsEpisodes() {
        assertEquals("Podcast 28935", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Podcast28935 episode 3", row(0, R.id.row_title));
        assertEquals("Episode 1 of Podcast28935: a short test tone.", row(2, R.id.row_description));
        assertEquals("", row(0, R.id.row_status));
    }
}
