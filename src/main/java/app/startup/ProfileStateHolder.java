/*
 * The executor handed to the profile installer: it runs each write in place, on the calling thread.
 */
package app.startup;

import java.util.concurrent.Executor;

public final class ProfileStateHolder implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
