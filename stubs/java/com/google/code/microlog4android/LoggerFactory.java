/*
 * Stand-in for microlog4android's LoggerFactory (that library is served by no registry reached
 * here): hands out the one logger the app uses.
 */
package com.google.code.microlog4android;

public class LoggerFactory {
    private static final Logger LOGGER = new Logger("microlog");

    public static Logger getLogger() {
        return LOGGER;
    }
}
