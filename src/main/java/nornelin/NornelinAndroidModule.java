/*
 * Supplies the Android implementations of nornelin's platform interfaces to a Dagger graph. It
 * keeps the Application passed at construction so that context-based objects can wrap it. Most
 * providers simply build a new Android object.
 */
package nornelin;

import android.app.Application;

import dagger.Provides;

import nornelin.android.os.AndroidHandler;
import nornelin.content.Context;
import nornelin.content.android.AndroidContext;
import nornelin.graphics.Bitmap;
import nornelin.graphics.BitmapFactory;
import nornelin.graphics.android.AndroidBitmap;
import nornelin.graphics.android.AndroidBitmapFactory;
import nornelin.hardware.Connections;
import nornelin.hardware.android.AndroidConnections;
import nornelin.network.NetworkManager;
import nornelin.network.android.AndroidNetworkManager;
import nornelin.os.Handler;
import nornelin.util.Base64;
import nornelin.util.android.AndroidBase64;

import javax.inject.Provider;

/**
 * Maps nornelin's platform interfaces to Android implementations. No provider here is scoped, so
 * each injection builds a new object.
 */
@dagger.Module
public class NornelinAndroidModule {

    /**
     * Held for the whole module's life and wrapped by every AndroidContext this module builds.
     */
    private final Application application;

    public NornelinAndroidModule(Application application) {
        this.application = application;
    }

    @Provides
    Handler providesHandler() {
        return new AndroidHandler();
    }

    @Provides
    public Context providesContext() {
        return new AndroidContext(application);
    }

    @Provides
    public Bitmap providesBitmap() {
        return new AndroidBitmap();
    }

    /**
     * The factory receives a Provider rather than a Bitmap, so each Bitmap it asks for goes back
     * through the graph to the unscoped providesBitmap.
     */
    @Provides
    public BitmapFactory providesBitmapFactory(Provider<Bitmap> bitmapProvider) {
        return new AndroidBitmapFactory(bitmapProvider);
    }

    @Provides
    public Base64 providesBase64() {
        return new AndroidBase64();
    }

    @Provides
    public Connections providesConnections() {
        return new AndroidConnections();
    }

    @Provides
    public NetworkManager providesNetworkManager() {
        // Calls providesContext directly instead of taking a Context parameter. Each network
        // manager therefore gets its own new AndroidContext around the same application.
        return new AndroidNetworkManager(providesContext());
    }
}
