package com.pelviren.kshow;

import android.os.StrictMode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RoomActivity and LoginActivity end the process on any leaked closable object; under Robolectric its own fakes
 * leak some (the media provider's database, opened when a cached picture's EXIF is read), which
 * would end the test JVM. Tests keep the default policy instead.
 */
@Implements(StrictMode.class)
public class LaxStrictMode {

	@Implementation
	protected static void setVmPolicy(StrictMode.VmPolicy policy) {
	}
}
