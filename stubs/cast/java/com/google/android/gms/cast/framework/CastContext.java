/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Builds its options from the provider that the manifest names under
 * {@value #OPTIONS_PROVIDER_KEY}, as the real framework does, and starts a session whenever the
 * media router selects a Cast device.
 */
public final class CastContext {
    public static final String OPTIONS_PROVIDER_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private static CastContext instance;

    private final SessionManager sessions;
    private final MediaRouteSelector selector;

    private CastContext(Context context, CastOptions options) {
        this.sessions = new SessionManager(options);
        this.selector = new MediaRouteSelector.Builder()
                .addControlCategory(CATEGORY_CAST + "/" + options.getReceiverApplicationId())
                .build();
        MediaRouter.getInstance(context).setCastSelection(sessions::start);
    }

    /**
     * This can be called from any thread here, where the library requires the main thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) instance = new CastContext(context, options(context.getApplicationContext()));
        return instance;
    }

    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        Task<CastContext> task = new Task<>();
        executor.execute(() -> {
            try {
                task.finish(getSharedInstance(context), null);
            } catch (RuntimeException error) {
                task.finish(null, error);
            }
        });
        return task;
    }

    public SessionManager getSessionManager() {
        return sessions;
    }

    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    private static CastOptions options(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String name = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_KEY);
            if (name == null) throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_KEY + ".");
            OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
            return provider.getCastOptions(context);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException error) {
            throw new IllegalStateException("The Cast options provider could not be loaded.", error);
        }
    }
}
