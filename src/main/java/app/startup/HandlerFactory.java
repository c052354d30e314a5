/*
 * Creates a Handler whose messages are asynchronous, so they are not held back by sync barriers.
 */
package app.startup;

import android.os.Handler;
import android.os.Looper;

public abstract class HandlerFactory {
    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
