package org.lorrelia.client.android;

import java.io.File;

/**
 * Static hooks between the Old World client and its Android host. The host sets them before the
 * client starts (cacheRoot, fatalHandler) or when its views are made (presenter, keyboard hooks);
 * the client reads them on its own thread.
 */
public final class AndroidSupport {
    /** Receives each finished frame and the loading screen's progress. */
    public interface Presenter {
        void present(int[] pixels, int width, int height);

        void presentLoading(int percent, String message);
    }

    /** Receives each character typed on the soft keyboard (8 Backspace, 10 Enter). */
    public interface TypedChar {
        void onTyped(int key);
    }

    /** Shows a fatal message to the player; may be called from any thread. */
    public interface FatalHandler {
        void onFatal(String message, Throwable throwable);
    }

    public static volatile Presenter presenter;
    public static volatile boolean keyboardVisible;
    public static volatile Runnable keyboardOffer;
    public static volatile Runnable keyboardToggle;
    public static volatile TypedChar typedChar;
    /** The folder that holds settings.ini and conf/client. */
    public static volatile File cacheRoot;
    public static volatile FatalHandler fatalHandler;

    private AndroidSupport() {
    }

    public static void fatal(String message, Throwable throwable) {
        if (throwable != null) {
            throwable.printStackTrace();
        }
        FatalHandler handler = fatalHandler;
        if (handler != null) {
            handler.onFatal(message, throwable);
        }
    }
}
