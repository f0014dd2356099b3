// Stands in for fun_filter's natives of com.bravatro.FilterExecutor (the sound mixer, a media engine that
// can't load on this host): a Robolectric shadow, registered in robolectric.properties. The mix writes
// dest from src (a copy), reports its progress and honours a cancel. Not part of the program.
package stubs.jni;

import com.bravatro.FilterExecutor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FilterExecutor.class)
public class ShadowFilterExecutor {
	private volatile int progress;
	private volatile boolean cancel;

	/** 0 when dest was written. */
	@Implementation
	protected int applyAllAudio(String src, String dest, int scaleSound, String[] soundPath, int[] soundBegin,
			String musicPath, int scaleMusic, boolean keepVideo) {
		progress = 0;
		cancel = false;
		return ShadowMediaHelper.copy(src, dest, p -> progress = p, () -> cancel) ? 0 : -1;
	}

	@Implementation
	protected void applyCancel() {
		cancel = true;
	}

	@Implementation
	protected int applyProgress() {
		return progress;
	}
}
