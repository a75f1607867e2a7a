package de.meldetor.birthdayinfo;

import startup.ApplicationSetup;

import android.app.Application;

public class BirthdayInfoApplication extends Application {
    @Override
    public void onCreate() {
        // super.onCreate() is required by the framework and runs before the setup.
        super.onCreate();
        // Run the application-wide initialisation once at startup
        ApplicationSetup.init(this);
    }
}
