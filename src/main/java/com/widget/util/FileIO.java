/*
 * File system helpers for renaming, recursive deletion, reading and writing whole files, copying,
 * and trimming cache directories. Cache trimming works either by age or by a total byte budget,
 * ordering files through listFiels. When a file's own timestamp cannot be updated, setLastModified
 * leaves an empty sibling named with the ".lmt" suffix. listFiels can read that marker's time in
 * place of the file's, and deleteLastModifyFile removes it. deleteFile and clearDir call each
 * other to remove directory trees.
 */
package com.widget.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileIO {

	public static final String FILE_EXT_LAST_MODIFIED = ".lmt";

	/**
	 * The existing destination is deleted first so the rename can take its place. Neither the
	 * delete nor the rename result is reported.
	 */
	public static void renameFile(String srcName, String desName) {
        File srcFile = new File(srcName);
        File desFile = new File(desName);

        if (desFile.exists()) {
            desFile.delete();
        }
        srcFile.renameTo(desFile);
    }

	/**
	 * Only if the timestamp update fails and the file exists is the marker created. The marker's
	 * own modification time then stands for the file's.
	 */
	public static void setLastModified(File file) {
		if (!file.setLastModified(System.currentTimeMillis())) {
			if (!file.exists()) {
				return;
			}
			try {
				File mark = new File(file.getParentFile(), file.getName()
						+ FILE_EXT_LAST_MODIFIED);
				new FileOutputStream(mark).close();
			} catch (Exception e) {
			}
		}
	}

	public static void deleteLastModifyFile(File file) {
		File mark = new File(file.getParentFile(), file.getName()
				+ FILE_EXT_LAST_MODIFIED);
		if (mark.exists()) {
			mark.delete(); // 删除mark文件
		}
	}

	/**
	 * 删除文件 或 文件夹，不存在不会报错，直接返回
	 */
	public static void deleteFile(String file) {
		deleteFile(new File(file));
	}

	/**
	 * A directory is emptied through clearDir before its own delete, since a non-empty directory
	 * cannot be removed this way.
	 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isFile()) {
			file.delete();
		} else {
			clearDir(file);
			file.delete();
		}
	}

	public static boolean createNewFiles(File file) throws IOException {
		try {
			return file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();

			// A failed create is retried once, after making the missing parent directories. If the
			// parent already exists, false is returned. An IOException from the retry propagates.
			File f = file.getParentFile();
			if (f != null && !f.exists()) {
				f.mkdirs();
				return file.createNewFile();
			}

			return false;
		}
	}

	/**
	 * 删除目录下的所有文件与所有子目录，相对于 rm -rf 当前目录，不是本身 如果是文件则不处理
	 */
	public static void clearDir(File dir) {
		if (dir == null || !dir.exists() || dir.isFile()) {
			return;
		}

		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
	}

	/**
	 * 清理过期文件和文件夹
	 * 
	 * @param file
	 * @param expire
	 *            过期时间，超过这么long时间后，需要删除
	 * @return 返回剩余文件的总大小
	 */
	public static int clearExpire(File file, long curTime, long expire) {
		// Walks the tree depth first, deleting files whose age is beyond expire in either
		// direction, because of Math.abs. It returns the summed size of the files it kept.
		if (!file.exists() || !file.isDirectory())
			return 0;

		int len = 0;
		File[] flist = file.listFiles();
		if (flist != null) {
			for (File f : flist) {
				if (f.isDirectory()) {
					int innerLen = clearExpire(f, curTime, expire);
					len += innerLen;
					String[] sub = f.list();
					// A subdirectory is removed only once its contents are gone and its own time
					// is out of range. With curTime 10000 and expire 3000, a time of 6000 is 4000
					// away and qualifies.
					if ((sub == null || sub.length == 0)
							&& Math.abs(curTime - f.lastModified()) > expire) {
						f.delete(); // 空目录
					}
				} else {
					if (Math.abs(curTime - f.lastModified()) > expire) {
						f.delete();
					} else {
						len += f.length();
					}
				}
			}
		}
		return len;
	}
	
	/**
	 * 按最后修改时间从新到旧累计文件大小，累计大小超过maxBytes后的文件删除
	 */
	public static void clearExpire(File file, long maxBytes) {
		// Here maxBytes is a byte budget, and files are visited from newest to oldest. With a budget
		// of 100 and sizes 60, 50, 30, the first two are kept (the total reaches 110) and the 30
		// is deleted.
		File[] arr = listFiels(file, true, true);

		// Only the direct entries of file are weighed, and ".lmt" markers are listed as entries
		// too. A missing, unreadable or empty directory leaves everything untouched.
		if (arr == null || arr.length == 0)
			return;
		int len = 0;
		for (int i = 0, N = arr.length; i < N; i++) {
			if (len > maxBytes) {
				arr[i].delete();
			} else {
				len += arr[i].length();
			}
		}
	}
	
	/**
	 * 列出文件夹内所有文件，并根据最后修改时间排序，desc为true时降序
	 * @param useMarker 使用标记文件来获取最后修改时间，比如 cache/1234.png.lmt 来记录1234.png的最后修改时间
	 */
	public static File[] listFiels(File dir, boolean desc, boolean useMarker) {
		if (!dir.exists() || !dir.isDirectory())
			return null;

		File[] flist = dir.listFiles();
		if (flist == null)
			return null;

		int size = flist.length;
		// At 1000 entries or more, the unsorted listing is returned, because each index must fit
		// in the last three decimal digits of its sort key.
		if (size >= 1000) { // 下标需小于1000才能从 lastModify * 1000 + 下标 中取回
			return flist;
		}
		long[] modifyList = new long[size];
		for (int i = 0; i < size; i++) {
			long lastModify = flist[i].lastModified();
			if (useMarker) {
				File f = flist[i];
				boolean isMarker = f.getName().endsWith(FILE_EXT_LAST_MODIFIED);
				if (!isMarker) {
					File mark = new File(f.getParentFile(), f.getName()
							+ FILE_EXT_LAST_MODIFIED);
					if (mark.exists()) {
						lastModify = mark.lastModified();
					}
				}
			}
			// Each key packs the time with the index, so entry 2 with time 5000 becomes 5000002.
			// Equal times then sort by index.
			modifyList[i] = lastModify * 1000 + i; // 支持一个目录下存放1000个文件
		}
		Arrays.sort(modifyList);

		File[] res = new File[size];
		if (desc) {
			for (int i = 0; i < size; i++) {
				// The key modulo 1000 recovers the entry's index: 5000002 gives back 2. Descending
				// order reads the sorted keys from the end.
				res[i] = flist[(int) (modifyList[size - i - 1] % 1000)];
			}
		} else {
			for (int i = 0; i < size; i++) {
				res[i] = flist[(int) (modifyList[i] % 1000)];
			}
		}
		return res;
	}

	/**
	 * Returns false for null data. The text is written by FileWriter in the platform default
	 * charset.
	 */
	public static boolean writeFile(String data, String fileName) {
		if (data == null)
			return false;

		try {
			FileWriter out = new FileWriter(fileName);
			out.write(data);
			out.close();
			return true;
		} catch (FileNotFoundException e) {
			// A missing file path, such as absent parent directories, is retried by writeFileTry.
			// That method creates the path through createNewFiles first.
			return writeFileTry(data, fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static boolean writeFileTry(String data, String fileName) {
		File f = new File(fileName);
		try {
			createNewFiles(f);

			FileWriter out = new FileWriter(f);
			out.write(data);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param append 是否追加
	 */
	public static boolean writeFile(InputStream is, File file, boolean append) {
		FileOutputStream fos = null;
		File tmpFile = null;
		try {
			// Without append, the data goes to a ".tmp" sibling, and the target is replaced only
			// after the whole stream has been written. With append, bytes go straight onto the
			// file.
			if (!append) {
				tmpFile = new File(file.getAbsolutePath() + ".tmp");
			} else {
				tmpFile = file;
			}

			if (!tmpFile.exists()) {
				tmpFile.createNewFile();
			}
			fos = new FileOutputStream(tmpFile, append);
			byte[] buf = new byte[4096];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			
			fos.close();
			// 移动文件
			if (!append) {
				if (file.exists()) {
					file.delete();
				}
				// The result reflects the rename. The input stream is left open for the caller.
				return tmpFile.renameTo(file);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Helper.closeOutputStream(fos);
		}
		return false;
	}

	/**
	 * Reads 1024-byte chunks until read reports no more data. Any failure yields null, and the
	 * stream is not closed here.
	 */
	public static byte[] readInputStream(InputStream is) {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			while (true) {
				int readLen = is.read(buffer);
				if (readLen > 0) {
					bos.write(buffer, 0, readLen);
				} else {
					break;
				}
			}
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] readFile(File file) {
		if (!file.exists()) {
			return null;
		}
		FileInputStream s = null;
		try {
			s = new FileInputStream(file);

			// The buffer is sized from file.length() at open time. If the stream ends early, the
			// remaining bytes stay zero.
			int len = (int) file.length();
			byte data[] = new byte[len];
			int offset = 0;
			do {
				int bytesRead = s.read(data, offset, len - offset);
				if (bytesRead == -1)
					break;
				offset += bytesRead;
			} while (offset != len);

			return data;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			Helper.closeInputStream(s);
		}
		return null;
	}

	public static String readFile(String fname, String encoding) {
		File f = new File(fname);
		if (!f.exists()) {
			return null;
		}

		int len = (int) f.length();
		// An empty or unreadable-length file gives null here, whereas readFile(File) returns an
		// empty array for it.
		if (len <= 0) {
			return null;
		}

		byte data[] = new byte[len];
		int offset = 0;
		FileInputStream s = null;
		try {
			s = new FileInputStream(f);

			do {
				int bytesRead = s.read(data, offset, len - offset);
				if (bytesRead == -1)
					break;
				offset += bytesRead;
			} while (offset != len);

			return new String(data, encoding != null ? encoding : "utf-8");
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			Helper.closeInputStream(s);
		}
		return null;
	}

	/**
	 * 如果目标已经存在，则删除
	 * 
	 * @return 是否完整拷贝
	 */
	public static boolean copyFile(File src, File des) {
		if (des.exists()) {
			des.delete();
		}
		// Deleting des first matters because copyNew appends. Success means the byte count copied
		// equals the source length.
		return copyNew(src, des, src.length()) == src.length() ? true : false;
	}

	/**
	 * 
	 * @param maxlen
	 *            源文件有效部分，如果小于这个值，则拷贝完整的源文件内容，否则只拷贝后面的有效部分
	 * @return -1 error ; 其它 实际拷贝长度
	 */
	public static long copyNew(File src, File des, long maxlen) {
		if (!src.exists()) {
			return -1;
		}

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			if (!des.exists()) {
				des.createNewFile();
			}
			in = new FileInputStream(src);
			// Opening with append true adds to any existing content of des.
			out = new FileOutputStream(des, true);
			// When the source is longer than maxlen, only its last maxlen bytes are copied. A
			// 10000-byte source with maxlen 4000 skips 6000 bytes.
			if (src.length() > maxlen) {
				in.skip(src.length() - maxlen);
			}
			byte[] buf = new byte[1024 * 5];
			int len = 0;
			long totalLen = 0;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				totalLen += len;
			}

			return totalLen;

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Helper.closeInputStream(in);
			Helper.closeOutputStream(out);
		}
		return -1;
	}

	/**
	 * The source is deleted only after a complete copy. The result is that delete's outcome.
	 */
	public static boolean cutFile(File src, File des) {
		if (copyFile(src, des)) {
			return src.delete();
		}
		return false;
	}
}
