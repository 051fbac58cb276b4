/*
 * Sets up the Universal Image Loader singleton with its default configuration when the app process
 * starts, before any activity uses it.
 */
package com.valvorix.photoeditor.autoerase;

import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * App's Override Application class
 */
public class DeeplabApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(configuration);
    }
}
