package com.valvorix.photoeditor.autoerase;

import androidx.multidex.MultiDexApplication;

import c.j.a.b.c_2;
import c.j.a.b.d_2;

/**
 * App's Override Application class
 */
public class DeeplabApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // The configuration is registered once at process start, before any activity runs.
        d_2 configuration = new d_2.b_2(this).t();
        c_2.a().b(configuration);
    }
}
