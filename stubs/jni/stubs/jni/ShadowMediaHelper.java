// Stands in for fun_3gpclip's natives of com.bravatro.weibo.common.MediaHelper (a media engine that can't
// load on this host): a Robolectric shadow, registered in robolectric.properties. The clip writes the
// output file from the input (a copy), reports its progress and honours a stop; the activation code is
// made from the context's package name. Not part of the program.
package stubs.jni;

import android.content.Context;

import com.bravatro.weibo.common.MediaHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

@Implements(MediaHelper.class)
public class ShadowMediaHelper {
	private volatile int progress;
	private volatile boolean stop;

	@Implementation
	protected boolean videoClip(String src, String output, int start_time, int end_time) {
		progress = 0;
		stop = false;
		return copy(src, output, p -> progress = p, () -> stop);
	}

	@Implementation
	protected int videoClipProcess() {
		return progress;
	}

	@Implementation
	protected boolean videoClipStop() {
		stop = true;
		return true;
	}

	@Implementation
	protected String presidentCode(Context ctx) {
		return codeOf(ctx);
	}

	static String codeOf(Context ctx) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(ctx.getPackageName().getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Copies src to dest in steps, reporting 0..100; a stop deletes dest and gives false. */
	static boolean copy(String src, String dest, IntConsumer progress, BooleanSupplier stopped) {
		File in = new File(src), out = new File(dest);
		if (!in.isFile())
			return false;
		if (out.getParentFile() != null)
			out.getParentFile().mkdirs();
		long total = Math.max(1, in.length()), done = 0;
		try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0;) {
				if (stopped.getAsBoolean())
					break;
				os.write(buf, 0, n);
				done += n;
				progress.accept((int) (done * 100 / total));
			}
		} catch (IOException e) {
			out.delete();
			return false;
		}
		if (stopped.getAsBoolean()) {
			out.delete();
			return false;
		}
		progress.accept(100);
		return true;
	}
}
