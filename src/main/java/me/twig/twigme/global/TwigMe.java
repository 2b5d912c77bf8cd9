/*
 * Keeps the application context in a static field when the app starts, so code with no context of
 * its own can reach it through getAppContext.
 */
package me.twig.twigme.global;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for code that has none of its own (ConfigHelper).
 */
public class TwigMe extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run, because the static field starts out empty.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
