package com.velmenex.mobile;

import android.content.Context;

/**
 * Application-side hooks for lifecycle events and for setting up a notification manager.
 */
public interface IMainApplication {
    /**
     * Called once the notification manager has been created.
     */
    public interface Listener {
        public void onNotificationManagerCreated();
    } /* end -- Listener */

    public void onPrecreate();

    public void onCreate();

    public void onTerminate();

    public void onAttachedToBaseContext(Context base);

    /**
     * get class name of the notification manager factory
     *
     * @return class name
     */
    public String getNotificationManagerFactoryName();

    /**
     * set class name of the notification manager factory
     *
     * @param factoryName class name
     */
    public void setNotificationManagerFactoryName(String factoryName);

    /**
     * return whether notification manager is created
     *
     * @return true is created
     */
    public boolean hasNotificationManager();

    /**
     * get the notification manager
     *
     * @return the notification manager
     */
    public NotificationManager getNotificationManager();

    /**
     * create notification manager
     *
     * @return the created notification manager
     */
    public NotificationManager createNotificationManager();

    /**
     * The name refers to a native module to be loaded.
     */
    public void LoadNativeModule(String name);
}
