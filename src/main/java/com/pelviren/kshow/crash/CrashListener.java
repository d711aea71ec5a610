package com.pelviren.kshow.crash;

import java.io.File;

public interface CrashListener {

    /**
     * Called after a crash log was saved.
     * @param crashReport the file the crash log was saved to.
     */
    void afterSaveCrash(File crashReport);
}
