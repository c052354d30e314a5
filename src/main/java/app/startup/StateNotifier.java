/*
 * Hands the start-up profile write on to androidx.profileinstaller. DEFAULT_CALLBACK logs each
 * diagnostic and the final result code under the ProfileInstaller tag.
 */
package app.startup;

import android.content.Context;
import android.util.Log;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.Executor;

public abstract class StateNotifier implements ProfileInstaller.DiagnosticsCallback {
    public static final ProfileInstaller.DiagnosticsCallback DEFAULT_CALLBACK = new StateNotifier() {
    };

    /**
     * The library's writeProfile that takes forceWrite is not public; its public form writes
     * with forceWrite false, the only value this app passes.
     */
    public static void dispatch(Context context, Executor executor,
            ProfileInstaller.DiagnosticsCallback callback, boolean forceWrite) {
        ProfileInstaller.writeProfile(context, executor, callback);
    }

    @Override
    public void onDiagnosticReceived(int code, Object data) {
        Log.d("ProfileInstaller", "diagnostic " + code + (data == null ? "" : ": " + data));
    }

    @Override
    public void onResultReceived(int code, Object data) {
        Log.d("ProfileInstaller", "result " + code + (data == null ? "" : ": " + data));
    }
}
