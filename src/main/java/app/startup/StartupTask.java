/*
 * A Runnable whose behaviour depends on taskId, so one class covers several startup and UI steps.
 * Id 0 defers id 1 on the main looper, id 1 moves id 2 onto a background thread, and id 2 hands a
 * fresh ProfileStateHolder to StateNotifier.dispatch. Any other id expects context to be
 * MainActivity and re-hides the system bars.
 */
package app.startup;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.elrivik.game.MainActivity;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupTask implements Runnable {
    public final int taskId;
    public final Context context;

    public StartupTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    // 0 schedules task 1 after a random delay, 1 runs task 2 on a background thread,
    // 2 dispatches the profile state, any other id re-applies immersive mode.
    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? HandlerFactory.create(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // nextInt(1000) returns 0 to 999, so the delay falls between 5000 and 5999 ms.
                int rand = new Random().nextInt(1000);
                handler.postDelayed(new StartupTask(context, 1), rand + 5000);
                return;
            }
            case 1: {
                // Core size 0 and at most one thread: a single worker runs task 2 off the main
                // thread.
                ExecutorService executor = new ThreadPoolExecutor(0, 1, 0L,
                        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
                executor.execute(new StartupTask(context, 2));
                return;
            }
            case 2: {
                ProfileStateHolder state = new ProfileStateHolder();
                StateNotifier.dispatch(context, state, StateNotifier.DEFAULT_CALLBACK, false);
                return;
            }
            default: {
                // The cast requires a MainActivity context; bars are left alone while paused or
                // while the keyboard is shown.
                MainActivity activity = (MainActivity) context;
                if (activity.resumed && !activity.imeVisible) {
                    activity.applyImmersiveMode();
                }
            }
        }
    }

    /**
     * The initializer argument is unused; this always creates task 0.
     */
    public StartupTask(ProfileInstallerInitializer initializer, Context context) {
        this.taskId = 0;
        this.context = context;
    }
}
