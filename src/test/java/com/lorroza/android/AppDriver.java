package com.lorroza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.lorroza.android.service.ScheduledRefreshService;
import com.lorroza.android.service.UserSiteService;

/**
 * Does the platform's part where Robolectric only records it: runs the services the app starts,
 * waits for the app's worker threads, and lets the main looper's posted work run.
 */
final class AppDriver {

    static {
        // AsyncTask's work runs on a plain worker thread, which settle() waits for.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
    }

    private AppDriver() {
    }

    /** Runs until the app is quiet: no service left to start, no worker thread alive, no due task. */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives up after 200 rounds so that an app that keeps itself busy fails the test instead
        // of hanging it.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            // Posted work runs first, since it may start the services and threads checked below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            // Services are only recorded by Robolectric, so the two the app uses are run here; any
            // other started service is dropped unrun.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                String name = service.getComponent().getClassName();
                if (name.equals(UserSiteService.class.getName())) {
                    Robolectric.buildService(UserSiteService.class, service).create().startCommand(0, 1);
                } else if (name.equals(ScheduledRefreshService.class.getName())) {
                    Robolectric.buildService(ScheduledRefreshService.class, service).create().startCommand(0, 1);
                }
            }
            // Each worker is waited for up to 30 seconds; one still alive after that keeps the
            // round busy.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread != Thread.currentThread() && thread.isAlive() && isAppWorker(thread)) {
                    busy = true;
                    try {
                        thread.join(30000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            // Results that workers posted back to the main thread run before the app is judged
            // quiet.
            shadowOf(Looper.getMainLooper()).idle();
            // Any work found this round may have started more, so only a round with none found
            // ends the loop.
            if (!busy) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /** The app's one-off worker threads; the log writer runs for good and is left alone. */
    private static boolean isAppWorker(Thread thread) {
        String type = thread.getClass().getName();
        // Plain threads with default names, such as those the AsyncTask override starts, or the
        // app's own Thread subclasses.
        return !type.endsWith("$LogThread")
                && (type.equals(Thread.class.getName()) && thread.getName().startsWith("Thread-")
                        || type.startsWith("com.lorroza.android."));
    }

    /** Lets delayed work run, then settles. */
    static void wait(int seconds) {
        // Moves the main looper's clock forward so that delayed messages come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Builds the activity the given one started last. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        // Takes the intent off the record, so each started activity is returned once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent);
    }

    /**
     * Adds an account from the add-account screen as a user does: owner login (an e-mail for v6,
     * a username for v5) or, with a site, an editor login. For a v6 login with several sites the
     * site at siteIndex is chosen. The first account is added as on a first run, from the screen the
     * Dashboard opens. Returns the screen, which has opened the account settings.
     */
    static AddAccountSelectTypeTabbed addAccount(String site, String username, String password, int siteIndex) {
        // Cleared so the intent read below is the one this Dashboard started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<Dashboard> dashboard = Robolectric.buildActivity(Dashboard.class).setup();
        // On a first run the Dashboard opens the add screen; otherwise it may start nothing, and a
        // plain intent is used.
        Intent add = shadowOf(dashboard.get()).getNextStartedActivity();
        close(dashboard);
        ActivityController<AddAccountSelectTypeTabbed> controller = Robolectric.buildActivity(
                AddAccountSelectTypeTabbed.class, add != null ? add : new Intent()).setup();
        AddAccountSelectTypeTabbed screen = controller.get();
        if (site != null) {
            ((android.view.ViewGroup) screen.findViewById(R.id.tabMenu)).getChildAt(3).performClick();
            type(screen, R.id.site, site);
        }
        type(screen, R.id.username, username);
        type(screen, R.id.password, password);
        click(screen, R.id.accountEditOk);
        wait(3);
        // A showing list dialog means the v6 login has several sites to choose from.
        android.app.Dialog choice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (choice instanceof android.app.AlertDialog && choice.isShowing()) {
            ((android.app.AlertDialog) choice).getListView().performItemClick(null, siteIndex, siteIndex);
            settle();
            wait(3);
        }
        close(controller);
        return screen;
    }

    /** A finished activity goes away, as the platform does with it. */
    static void close(ActivityController<?> controller) {
        // Only a finishing activity is torn down; one still open is left as it is.
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Builds the Manage screen's two tabs, attached as LocalActivityManager does on a device, and
     * resumes the one the screen shows. Returns {posts, comments}.
     */
    static AbstractTabbedHostActivity[] openTabs(PostCommentTabContainer container) {
        android.widget.TabHost host = container.getTabHost();
        AbstractTabbedHostActivity[] tabs = new AbstractTabbedHostActivity[2];
        // the visible tab resumes last, so its listeners are the container's
        int shown = host.getCurrentTab();
        // The shown tab is built last, so its listeners are the ones left on the container.
        for (int i : new int[] {1 - shown, shown}) {
            Intent intent = shadowOf(shadowOf(host).getSpecByTag(i == 0 ? "posts" : "comments")).getContentAsIntent();
            ActivityController<? extends AbstractTabbedHostActivity> child = i == 0
                    ? Robolectric.buildActivity(PostsViewController.class, intent)
                    : Robolectric.buildActivity(CommentsViewController.class, intent);
            // The parent is set before setup so that the tab starts as a child of the container.
            shadowOf(child.get()).setParent(container);
            tabs[i] = child.setup().get();
            settle();
        }
        return tabs;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when no listener is set.
        if (!view.performClick()) {
            throw new AssertionError("nothing handles a click on " + activity.getResources().getResourceEntryName(id));
        }
        settle();
    }
}
