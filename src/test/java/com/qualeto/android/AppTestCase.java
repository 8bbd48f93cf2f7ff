package com.qualeto.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;
import com.qualeto.stub.QualetoServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;
import roboguice.util.SafeAsyncTask;

/** Runs a test in the app as MainApplication starts it, against the server stand-in with the test seed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * The Robolectric application the app runs in for this test.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected QualetoServer server;
    /**
     * Activities created and not yet destroyed, in creation order.
     */
    private final List<Activity> alive = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Robolectric keeps the external storage between tests: each test starts as a fresh install
        FileUtils.cleanDirectory(Environment.getExternalStorageDirectory());
        FileUtils.deleteDirectory(Utils.getStorageDirectory(app));
        // Counted before this test starts any task, so that ended() ignores tasks earlier tests
        // left behind.
        Tasks.stuck = Tasks.running();
        server = new QualetoServer(new File("src/test/resources/seed.json"));
        // Both URLs must point at this test's server before any activity or service reads them.
        System.setProperty("qualeto.server.url", server.url());
        System.setProperty("qualeto.static.url", server.url());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                alive.add(activity);
            }

            public void onActivityDestroyed(Activity activity) {
                alive.remove(activity);
            }

            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        });
    }

    @After
    public void stopServer() throws InterruptedException {
        // an activity left alive keeps its background work (MainActivity polls the counts): end it as Android would
        for (Activity activity : new ArrayList<>(alive)) {
            new Instrumentation().callActivityOnDestroy(activity);
        }
        // a task still running waits on its thread for its UI step, which Robolectric drops with this test's looper:
        // let the tasks end, or each one holds one of the JVM-wide pool's 25 threads and later tests' tasks never run
        idleUntil(Tasks::ended, 600);
        // Stopped only after the tasks end, so none of them calls a server that has gone.
        server.stop();
    }

    /** The pool every SafeAsyncTask (and RoboAsyncTask) runs on, shared by all the tests in the JVM. */
    private abstract static class Tasks extends SafeAsyncTask<Void> {
        /**
         * The cast assumes SafeAsyncTask's default executor is a ThreadPoolExecutor.
         */
        static final ThreadPoolExecutor POOL = (ThreadPoolExecutor) DEFAULT_EXECUTOR;
        /** Tasks an earlier test left stuck (their UI step dropped with its looper): they never end, and are not this test's. */
        static int stuck;

        static int running() {
            // Counts tasks that are running and tasks still queued.
            return POOL.getActiveCount() + POOL.getQueue().size();
        }

        static boolean ended() {
            return running() <= stuck;
        }
    }

    /** The app's texts of the string ids, in the order given. */
    protected List<String> strings(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(app.getString(id));
        }
        return texts;
    }

    protected <T> T inject(Class<T> type) {
        return RoboGuice.getInjector(app).getInstance(type);
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 tries of 50 ms, about 10 s, before the assertion fails.
        assertTrue(idleUntil(condition, 200));
    }

    private static boolean idleUntil(BooleanSupplier condition, int tries) throws InterruptedException {
        // The condition is tested before each idle, so a condition that already holds returns at
        // once.
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Tested once more, because the last idle may have made it true.
        return condition.getAsBoolean();
    }

    /** Idles the main looper until no task runs or waits and the looper has nothing due: what a tap started has ended. */
    protected static void waitForTasks() throws InterruptedException {
        waitFor(() -> Tasks.ended() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Taps the view that shows this text or has it as its description, as a user does: some tapped views have no id. */
    protected static void tap(Activity activity, int text) {
        String label = activity.getString(text);
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : views) {
            // findViewsWithText also matches text that merely contains the label, ignoring case.
            // Only an exact match is tapped, the first one in view order.
            if (label.contentEquals(view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription())) {
                view.performClick();
                return;
            }
        }
        fail("Nothing on screen shows " + label);
    }

    /** Signs the seed's user in on the stand-in and keeps the session, as LoginTask does. */
    protected MobileUser logIn(String name) throws Exception {
        UserService userService = inject(UserService.class);
        JacksonMapper jacksonMapper = inject(JacksonMapper.class);
        // Round-tripped through JSON so the server's user becomes a MobileUser in the form the app
        // receives.
        MobileUser user = jacksonMapper.fromJson(jacksonMapper.toJson(QualetoServer.mobileUser(server.user(name))),
                MobileUser.class);
        // Stores the user, email, session and device id as the signed-in session, which is what
        // HttpHelper then sends.
        userService.updateUserInfo(new UserService.LoginUserInfo(user, server.user(name).get("email").asText(),
                server.signIn(name), userService.getDeviceId()));
        return user;
    }

    /** Sends what the app sends for the user, signed in for it, as that user's own device would; answers the reply. */
    protected JsonNode send(String user, String path, Object... params) throws Exception {
        // Signs in on every call, so each request goes out as the named user.
        logIn(user);
        return inject(HttpHelper.class).post(path, QualetoServer.map(params));
    }

    /** Starts the intent's activity as Android does: one that finishes in onCreate is destroyed, not shown. */
    protected static <T extends Activity> ActivityController<T> launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).create();
        // An activity already finishing after onCreate is destroyed at once. Any other goes
        // through start, postCreate, resume and visible.
        return activity.get().isFinishing() ? activity.destroy() : activity.start().postCreate(null).resume().visible();
    }
}
