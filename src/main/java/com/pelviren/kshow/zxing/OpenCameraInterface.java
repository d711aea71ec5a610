package com.pelviren.kshow.zxing;

import android.hardware.Camera;

/**
 * Abstraction over the {@link Camera} API that helps open them.
 */
public interface OpenCameraInterface {
    /**
     * Opens a camera.
     *
     * @return handle to {@link Camera} that was opened
     */
    Camera open();
}
