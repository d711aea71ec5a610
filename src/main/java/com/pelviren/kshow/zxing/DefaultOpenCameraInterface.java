package com.pelviren.kshow.zxing;

import android.hardware.Camera;

/**
 * Default implementation which returns the first rear-facing camera with no logic around the specific
 * camera.
 */
final class DefaultOpenCameraInterface implements OpenCameraInterface {
    @Override
    public Camera open() {
        return Camera.open();
    }
}
