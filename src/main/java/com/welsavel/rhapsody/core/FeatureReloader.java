/*
 * Every ten seconds, asks a SystemConfiguration to reload custom features from a primary and a
 * secondary file. The string passed at construction becomes the thread name.
 */
package com.welsavel.rhapsody.core;

import java.io.File;

class FeatureReloader extends Thread {

    private final File primaryFile;

    private final File secondaryFile;

    private final SystemConfiguration featureLoader;

    FeatureReloader(
            final SystemConfiguration _featureLoader,
            final String _node,
            final File _primaryFile,
            final File _secondaryFile
    ) {
        super(_node);
        featureLoader = _featureLoader;
        primaryFile = _primaryFile;
        secondaryFile = _secondaryFile;
    }

    public void run() {
        // The loop has no exit, so the thread runs until the program ends; whether it keeps the
        // JVM alive depends on the daemon flag set by the caller.
        for (;;) {
            /*
              Interruptions are ignored; the sleep only slows the reload cycle down.
             */
            try {
                sleep(10000);
            } catch (final InterruptedException x) {
            }
            featureLoader.reloadCustomFeatures(primaryFile, secondaryFile);
        }
    }

}
