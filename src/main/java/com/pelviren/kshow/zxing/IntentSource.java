package com.pelviren.kshow.zxing;

/**
 * Constants telling which kind of intent was used to start the capture activity.
 */
enum IntentSource {
    NATIVE_APP_INTENT,
    PRODUCT_SEARCH_LINK,
    ZXING_LINK,
    NONE
}
