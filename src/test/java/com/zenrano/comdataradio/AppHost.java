package com.zenrano.comdataradio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.zenrano.comdataradio.autov2.MusicService;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import backend.StationBackend;

/**
 * The host's part under Robolectric, shared by the tests and the start command: the back-end
 * stand-in, the media browser's bind reaching a MusicService, stream URLs the MediaPlayer accepts,
 * and a run of the app from its launcher activity.
 */
public final class AppHost {

    /** Held here: the media browser's binder keeps its service only through a weak reference. */
    private static MusicService service;

    private AppHost() {
    }

    /** Starts the back end, binds MusicService and lets MediaPlayer accept the stand-in's streams. */
    public static MusicService prepare() throws Exception {
        StationBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
        // Robolectric's session service drops the controllers' commands (play, pause, seek...): the
        // session token's controller binder hands them to the session's callback binder instead,
        // as the system does.
        MediaSession session = (MediaSession) ((MediaSessionCompat) ReflectionHelpers.getField(service, "mSession")).getMediaSession();
        Object callbacks = ReflectionHelpers.getField(session, "mCbStub");
        Object system = ReflectionHelpers.getField(session.getSessionToken(), "mBinder");
        ReflectionHelpers.setField(session.getSessionToken(), "mBinder", Proxy.newProxyInstance(callbacks.getClass().getClassLoader(),
                new Class<?>[] {MediaSession.Token.class.getDeclaredField("mBinder").getType()}, (proxy, command, args) -> {
                    for (Method on : callbacks.getClass().getMethods()) {
                        if (args != null && on.getName().equalsIgnoreCase("on" + command.getName()) && on.getParameterCount() == args.length + 2) {
                            Object[] all = new Object[args.length + 2];
                            all[0] = args[0];
                            all[1] = Process.myPid();
                            all[2] = Process.myUid();
                            System.arraycopy(args, 1, all, 3, args.length - 1);
                            return on.invoke(callbacks, all);
                        }
                    }
                    return command.invoke(system, args);
                }));
        return service;
    }

    /** Starts the launcher with the location permission granted and returns the screen it opens. */
    public static Activity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<SplashScreenActivity_> splash = Robolectric.buildActivity(SplashScreenActivity_.class).setup();
        return open(waitFor(() -> shadowOf(splash.get()).getNextStartedActivity()));
    }

    /** Builds and shows the activity an intent names, as the system would. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the supplier gives a non-null, non-false value (10 s at most). */
    public static <T> T waitFor(Supplier<T> condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
