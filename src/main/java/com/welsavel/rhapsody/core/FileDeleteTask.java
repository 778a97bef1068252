/*
 * Keeps trying to delete one file and cancels itself once the file is null, absent or deleted.
 */
package com.welsavel.rhapsody.core;

import java.io.File;
import java.util.TimerTask;

class FileDeleteTask extends TimerTask {

    private File file = null;

    public FileDeleteTask(final File _file) {
        file = _file;
    }

    /**
     * A failed deletion returns without cancelling, so the timer tries again on its next run.
     */
    public void run() {
        if ((null != file) &&
            file.exists() && !file.delete()) return;

        cancel();
    }
    
}
