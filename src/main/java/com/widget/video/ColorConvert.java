/*
 * Converts decoded video frames from codec YUV layouts into NV21, and from there into RGBA ints or
 * a Bitmap. setSize allocates the RGBA buffer and setColorFormat picks the source layout; both
 * must come before getRgb or getBmpfromNv21, which switch on that layout. The semi-planar and
 * planar paths rewrite the caller's array in place, while the tiled path builds a new one.
 */
package com.widget.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodecInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class ColorConvert {
	int width;
	int height;
	/**
	 * getRgb refills and returns this one buffer, so each result is overwritten by the next call.
	 */
	IntBuffer mGLRgbBuffer;
	int srcColorFormat;
	
	public void setSize(int w, int h) {
		this.width = w;
		this.height =h;
		mGLRgbBuffer = IntBuffer.allocate(w * h);
	}
	
	public void setColorFormat(int format) {
		this.srcColorFormat = format;
	}
	
	private final static int MTK_COLOR = 2130706433;
	private final static int QOMX_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka = 2141391875;
	
	/**
	 * Only the semi-planar layout is accepted; its chroma is swapped to NV21 order in place before
	 * the native call writes into the buffer's backing array.
	 */
	public IntBuffer getRgb(byte[] data) {
		switch (srcColorFormat) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: //21
			NV12ToNV21(data, width, height);
			MediaJni.YUVtoRBGA(data, width, height, mGLRgbBuffer.array());
			return mGLRgbBuffer;
		default: 
			throw new RuntimeException("not processed color format.");
		}
	}
	
	/**
	 * YuvImage only encodes JPEG, so the frame goes from NV21 to JPEG at quality 80 and back to a
	 * Bitmap. Unknown formats are passed on unchanged, as if already NV21.
	 */
	public Bitmap getBmpfromNv21(byte[] data) {
		int w = width;
		int h = height;
		byte[] data2 = null;
		switch (this.srcColorFormat) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			NV12ToNV21(data, w, h);
			data2 = data;
			break;
		case MTK_COLOR:
			data2 = MtkMeitutoNv21(data, w, h);
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			yuv420pToNV21(data, w, h);
			data2 = data;
			break;
		default:
			data2 = data;
			System.err.println("not support colorformat in startDecode media.");
		
		}
		YuvImage image = new YuvImage(data2, ImageFormat.NV21, w , h , null);
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		image.compressToJpeg(new Rect(0, 0, w, h), 80, outstr);
		return BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size());	
	}
	
	/**
	 * Interleaves the U and V planes (size/4 bytes each) as V,U pairs after the luma, in place;
	 * both planes are copied out first because the writes overwrite them. Example: 4x4 gives size
	 * 16, U at 16..19 and V at 20..23, and afterwards 16..23 hold v0,u0,...,v3,u3.
	 */
	private static void yuv420pToNV21(byte[] data420p, int w, int h) {
		int size = w * h;
		byte[] u = new byte[size >> 2];
		byte[] v = new byte[size >> 2];
		System.arraycopy(data420p, size, u, 0, size >> 2);
		System.arraycopy(data420p, size + (size >> 2), v, 0, size >> 2);
		for (int i = 0; i < size >> 2; i ++) {
			data420p[size + i *2] = v[i];
			data420p[size + i *2 + 1] = u[i];
		}
	}
	
	/**
	 * Dumps the raw frame data of the first few calls to files on external
	 * storage; no bitmap is produced.
	 * 
	 * @param data
	 * @param w
	 * @param h
	 * @param color
	 */
	public Bitmap convertBufferAsRGB565(byte[] data, int w, int h, int color) {
		byte[] rgbByte = new byte[w * h * 2];
		// index is static, so four dumps are made across all instances, suffixed 0 to 3.
		if (index > 3)
			return null;
		try {
			java.io.FileOutputStream outs;
			outs = new java.io.FileOutputStream(
					new File("/sdcard/out_mtk.raw" + index));
			outs.write(data);
			outs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		index ++;
		return null;
	}

	static int index = 0;
	/**
	 * Swaps each byte pair of the interleaved chroma that follows the w*h luma bytes. Example: 4x2
	 * gives size 8 and cbcrCount 4, so bytes 8/9 and 10/11 are exchanged.
	 */
	private void NV12ToNV21(byte[] data, int w, int h) {
		int size = w * h;
		int cbcrCount = size / 2;
		for (int i = 0; i < cbcrCount; i += 2) {
			byte tmp = data[size + i];
			data[size + i] = data[size + i + 1];
			data[size + i + 1] = tmp;
		}
	}

	/**
	 * Untiles luma stored as 512-byte tiles of 32 rows by 16 bytes and chroma stored as 256-byte
	 * tiles of 16 rows by 16 bytes, the chroma starting after luma padded to whole 32-row bands.
	 * Rows are appended in display order, stopping after height luma rows and height/2 chroma
	 * rows.
	 */
	private static byte[] MtkMeitutoNv21(byte[] mtkData, int width, int height) {
		// For example, a height of 240 pads to 256.
		int h = height % 32 != 0 ? (height / 32 + 1) * 32 : height;

		int blW = 32;
		int blH = 16;
		int blkSize = blW * blH;

		int size = width * height;
		byte[] nv21 = new byte[size * 3 / 2];
		ByteBuffer bufY = ByteBuffer.wrap(nv21);

		// copy y
		int range = width * h;
		int idx = 0;
		for (int i = 0, count = 0; i < range; i += width * blW)
			for (int j = 0; j < blW; ++j) {
				if (++count > height)
					break;
				int lmb = i + j * blH;
				for (int k = 0; k < width / blH; ++k) {
					idx = lmb + k * blkSize;
					bufY.put(mtkData, idx, blH);
				}
			}

		// copy uv
		range *= 3d / 2d;
		for (int i = width * h, count = 0; i < range; i += width * blH)
			for (int j = 0; j < blH; ++j) {
				if (++count > height / 2)
					break;

				int lmb = i + j * blH;
				for (int k = 0; k < width / blH; ++k) {
					idx = lmb + k * blkSize / 2;
					bufY.put(mtkData, idx, blH);
				}
			}

		int uvCount = size / 2;
		for (int i = 0; i < uvCount; i += 2) {
			byte tmp = nv21[size + i];
			nv21[size + i] = nv21[size + i + 1];
			nv21[size + i + 1] = tmp;
		}
		return nv21;
	}

	
	private byte[] MtkMeituto320240Nv21(byte[] mtkData, int width, int height) {
		int h = height % 32 != 0 ? (height / 32 + 1) * 32 : height;

		int blW = 32;
		int blH = 16;
		int blkSize = blW * blH;

		int size = width * height;
		byte[] nv21 = new byte[size * 3 / 2];
		ByteBuffer bufY = ByteBuffer.wrap(nv21);

		// copy y

		int range = width * h;
		int idx = 0;
		for (int i = 0, count = 0; i < range; i += width * blW)
			for (int j = 0; j < blW; ++j) {
				if (++count > height)
					break;
				
				int lmb = i + j * blH;
				for (int k = 0; k < width/blH; ++k) {
					idx = lmb + k * blkSize;
					bufY.put(mtkData, idx, blH);
				}
			}

		// copy uv
		range *= 3d / 2d;
		for (int i = width * h, count = 0; i < range; i += width * blH)
			for (int j = 0; j < blH; ++j) {
				if (++count > height/2)
					break;
				
				int lmb = i + j * blH;
				for (int k = 0; k < width/blH; ++k) {
					idx = lmb + k * blkSize / 2;
					bufY.put(mtkData, idx, blH);
				}
			}

		int uvCount = size / 2;
		for (int i = 0; i < uvCount; i += 2) {
			byte tmp = nv21[size + i];
			nv21[size + i] = nv21[size + i + 1];
			nv21[size + i + 1] = tmp;
		}
		return nv21;
	}

	
	public static void printMediaColorFormat(int colorformat) {
		System.err.println("media  color format " + colorformat);
	}
	
	public static void showSupportedColorFormat(MediaCodecInfo.CodecCapabilities caps) {
		System.out.print("supported color format: ");
		for (int c : caps.colorFormats) {
			System.out.print("hello...." + c + "\t");
		}
		System.out.println();
	}

}
