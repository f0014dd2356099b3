// Stands in for native-lib's voice effect of com.widget.video.MediaVoiceDrift (a media engine that can't
// load on this host): a Robolectric shadow, registered in robolectric.properties. It writes the output
// file from the input (a copy). Not part of the program.
package stubs.jni;

import com.widget.video.MediaVoiceDrift;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaVoiceDrift.class)
public class ShadowMediaVoiceDrift {
	@Implementation
	protected static void fix(String input, int type, int output, String outputFile) {
		ShadowMediaHelper.copy(input, outputFile, p -> {
		}, () -> false);
	}
}
