package com.calsanix.quavevia;

import android.app.Application;
import android.content.Context;

import java.util.Objects;

import com.quavevia.module.log.Logger;

import logging.AppLog;

import androidx.multidex.MultiDex;

import util.ContextUtil;

import auth.AuthState;
import auth.ConfigManager;

import exception.InitializationException;

public class QuaveviaApplication extends Application
{
private static boolean	active = false;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Non-null default; initSession loads the saved session into it.
     */
    private AuthState session = new AuthState ();

    public static void deactivate ()
    {
        active = false;
    }

    public static void activate ()
    {
        active = true;
    }

    public static boolean isActive ()
    {
        return active;
    }

    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(this);
        super.attachBaseContext(base);
    }

    public AuthState getSession ()
    {
        return session;
    }

    /**
     * Synchronized so concurrent calls load the session one at a time. A null result from
     * loadConfiguration throws NullPointerException. The loaded values go into the same AuthState,
     * so view models created before this call see them too.
     */
    public synchronized void initSession () throws InitializationException
    {
        AuthState loaded = new ConfigManager(this).loadConfiguration();
        Objects.requireNonNull(loaded);
        session.setAuthentication(loaded.getAuthentication());
        session.setEnabled(loaded.isEnabled());
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();

        // The previous handler is saved first so the replacement can log a crash and then pass it
        // on unchanged.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler ();

        Thread.setDefaultUncaughtExceptionHandler ( new Thread.UncaughtExceptionHandler ()
        {
            @Override
            public void uncaughtException (Thread t, Throwable e)
            {
AppLog.log(Logger.ERROR, getClass(), ContextUtil.getStackTraceString(e));

                defaultExceptionHandler.uncaughtException(t, e);
            }
        });
    }

}
