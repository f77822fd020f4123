package com.calsanix.quavevia;

import android.app.Application;
import android.content.Context;

import java.util.Objects;

import d2.AppLog;

import m0.BaseContextHelper;

import q2.ContextUtil;

import auth.AuthState;
import auth.ConfigManager;

import z1.InitializationException;

public class QuaveviaApplication extends Application
{
private static boolean	active = false;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Non-null default until initSession replaces it.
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
        BaseContextHelper.install(this);
        super.attachBaseContext(base);
    }

    public AuthState getSession ()
    {
        return session;
    }

    /**
     * Synchronized so concurrent calls replace the session one at a time. A null result from
     * loadConfiguration throws NullPointerException.
     */
    public synchronized void initSession () throws InitializationException
    {
        session = new ConfigManager(this).loadConfiguration();
        Objects.requireNonNull(session);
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
AppLog.log(1, getClass(), ContextUtil.getStackTraceString(e));

                defaultExceptionHandler.uncaughtException(t, e);
            }
        });
    }

}
