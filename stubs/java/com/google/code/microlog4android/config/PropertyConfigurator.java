/*
 * Stand-in for microlog4android's PropertyConfigurator (that library is served by no registry
 * reached here): the stand-in logger always writes to android.util.Log, so there is nothing to read.
 */
package com.google.code.microlog4android.config;

import android.content.Context;

public class PropertyConfigurator {
    private static final PropertyConfigurator CONFIGURATOR = new PropertyConfigurator();

    public static PropertyConfigurator getConfigurator(Context context) {
        return CONFIGURATOR;
    }

    /**
     * This is empty here, unlike microlog4android, whose configure() reads its properties file to
     * set up logging.
     */
    public void configure() {
    }
}
