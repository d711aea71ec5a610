package com.pelviren.kshow.seletephoto;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * State of the shared image loader.
 */
public class UniversalImageLoadTool {

	/**
	 * Tells whether the shared ImageLoader has already been initialised.
	 */
	public static boolean checkImageLoader() {
		return ImageLoader.getInstance().isInited();
	}
}
