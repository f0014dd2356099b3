/*
 * Provides static file helpers for deleting trees, trimming cache folders by age or total size,
 * and reading, writing and copying files. A ".lmt" sidecar convention links several methods.
 * setLastModified creates an empty sidecar when a file's timestamp cannot be set,
 * deleteLastModifyFile removes it, and listFiels reads the sidecar's time in place of the file's
 * own. The size-based clearExpire relies on that ordering to delete the oldest files first.
 */
package com.bravatro.weibo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileIO {
	
	public static final String FILE_EXT_LAST_MODIFIED=".lmt";
	
	/**
	 * 更新文件的lastModify属性
	 * @param targetFile
	 */
	public static void setLastModified(File targetFile){
		// The sidecar is created only when updating the timestamp fails and the file exists; its
		// own modification time then stands in for the file's, and any error creating it is
		// ignored.
		if(!targetFile.setLastModified(System.currentTimeMillis())
				&&targetFile.exists()){//如果更新最后修改时间失败,而且文件存在,创建一个文件
			try {
				File lmtFile = new File(targetFile.getParentFile(), targetFile.getName() + FILE_EXT_LAST_MODIFIED);
				FileOutputStream fos = new FileOutputStream(lmtFile);
				fos.close();
			} catch (Exception e) {}
		}
	}
	
	//删除相应的最后更新时间的文件
	public static void deleteLastModifyFile(File targetFile){
		File lmtFile = new File(targetFile.getParentFile(), targetFile.getName() + FILE_EXT_LAST_MODIFIED);
		if(lmtFile.exists())lmtFile.delete();
	}
	
	/** 删除指定文件或文件夹 */
	public static void deleteFile(File target){
		// Deletes recursively through clearDir, which calls back here for each child; a missing or
		// null target is a no-op.
		if(target==null || !target.exists()) return;
		if(target.isFile()) {
			target.delete();
		} else {
			clearDir(target);
			target.delete();
		}
	}
	
	/**
	 * 创建指定位置的文件,如果父目录不存在,则创建.
	 * @param targetFile 
	 * @return boolean
	 * @throws IOException
	 */
	public static boolean createNewFiles(File targetFile) throws IOException{
		boolean ret = false;
		try {
			// The first attempt fails when, for example, the parent directory is missing;
			// directories are then made and creation is retried, and that second failure
			// propagates. If the parent already exists or is null, the result stays false.
			ret = targetFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			File parent = targetFile.getParentFile();
			if(parent!=null && !parent.exists()){
				parent.mkdirs();
				ret = targetFile.createNewFile();
			}
		}
		return ret;
	}
	
	/** 清除指定文件夹下的所有文件(包括子文件夹)*/
	public static void clearDir(File dir){
		// Removes the directory's contents but leaves the directory itself in place.
		if(dir==null || !dir.exists() || dir.isFile()) return;
		File childs[] = dir.listFiles();
		if(childs==null) return;
		for(File f:childs){
			deleteFile(f);
		}
	}
	
	/** 清除指定文件夹下包含的过期文件 */
	public static int clearExpire(File dir,long time,long expireTime){
		// Recurses into subdirectories and deletes each file whose modification time differs from
		// time by more than expireTime in either direction. It returns the total bytes of the kept
		// files: with time 10000 and expireTime 3000, a file modified at 6000 differs by 4000 and
		// is deleted.
		int total=0;
		if(dir.exists() && dir.isDirectory())
		{
			File childs [] = dir.listFiles();
			if(childs != null)
			{
				for (File cf : childs) {
					if(cf.isDirectory()) {
						total += clearExpire(cf, time, expireTime);
						String[] s = cf.list();// 删除空的目录
						// An emptied subdirectory is removed only if it has also expired.
						if (s == null || s.length == 0 ) {
							if(Math.abs(time - cf.lastModified()) > expireTime){
								cf.delete();
							}
						}
					}else{
						if(Math.abs(time - cf.lastModified()) > expireTime){
							cf.delete();
							continue;
						}
						total += cf.length();
					}
				}
			}
		}
		return total;
	}
	
	/** 清除文件夹下的文件，使文件夹总大小在{@code maxSize} 以内 */
	public static void clearExpire(File dir,long maxSize){
		// Files come newest first, using sidecar times where present, so the oldest are deleted.
		// With maxSize 100 and sizes 60, 50, 30, the first two are kept (total 110) and the
		// 30-byte file is deleted, because the total already exceeds the limit.
		File arr[] = listFiels(dir,true,true);
		if(arr==null || arr.length==0) return;
		int count=arr.length;
		int total=0;
		for (int i=0;i<count;i++) {
			if(total>maxSize) arr[i].delete();
			else total += arr[i].length();
		}
	}
	
	/** 根据Lastmodify()返回指定文件夹下的所有文件列表 */
	public static File[] listFiels(File dir,boolean desc,boolean hasExtLastModify){
		if(!dir.exists() || !dir.isDirectory()) return null;
		File[] arr = dir.listFiles();
		if (arr == null) return null;
		int count = arr.length;
		// At 1000 entries or more, the unsorted listing is returned, because the index is packed
		// into the low three decimal digits of each sort key.
		if (count >= 1000) return arr;
		
		/** 取所有文件的时间，组合成long int 在排序 */
		long[] ll = new long[count];
		long time;
		File tf;
		for (int i = 0; i < count; i++) {
			time = arr[i].lastModified();
			if(hasExtLastModify && !(tf = arr[i]).getName().endsWith(FILE_EXT_LAST_MODIFIED)){
				File lmtFile = new File(tf.getParentFile(), tf.getName() + FILE_EXT_LAST_MODIFIED);
				if(lmtFile.exists()) time = lmtFile.lastModified();
			}
			// Packs time and index into one long so one sort orders by time and the index is
			// recovered with %1000. Times 5 and 3 at indices 0 and 1 give 5000 and 3001, which
			// sort to 3001, 5000; equal times fall back to index order.
			ll[i] = time * 1000 + i;
		}
		Arrays.sort(ll);
		File[] ret = new File[count];
		
		if (desc) {// 降序
			for (int i = 0; i < count; i++) {
				ret[i] = arr[(int) (ll[count - i - 1] % 1000)];
			}
		}else{
			for (int i = 0; i < count; i++) {
				ret[i] = arr[(int) (ll[i] % 1000)];
			}
		}
		return ret;
	}

	public static boolean writeFile(String content,String path){
		boolean ret = false;
		try {
			// A null content writes nothing and returns false; otherwise the file at path is
			// overwritten.
			if(content!=null){
				FileWriter fw = new FileWriter(path);
				fw.write(content);
				fw.close();
				ret = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static boolean writeFile(InputStream fis, File outFile, boolean append) {//新写文件默认覆盖
		boolean ret = false;
		FileOutputStream fos = null;
		try {
			// When not appending, data goes to a ".tmp" file first; the target is deleted only
			// after the copy succeeds, and the result of the rename is returned. The input stream
			// is not closed here.
			File destFile = append ? outFile : new File(outFile.getAbsolutePath() + ".tmp");
			if (!destFile.exists()) destFile.createNewFile();
			
			fos = new FileOutputStream(destFile, append);
			byte[] arr = new byte[4096];// buffer
			int len = 0;
			while ((len = fis.read(arr)) != -1) {
				fos.write(arr, 0, len);
			}
			
			fos.close();
			if (!append) {
				if (outFile.exists()) outFile.delete();
				return destFile.renameTo(outFile);
			}
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Helper.closeOutputStream(fos);
		}
		return ret;
	}
	
	public static byte[] readFile(File outFile) {
		byte[] ret = null;
		if (!outFile.exists())
			return null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(outFile);
			int len = (int) outFile.length();
			ret = new byte[len];
			int i=0,count;
			// The loop keeps reading until the buffer is full or the stream ends; if it ends
			// early, the remaining bytes stay 0. A missing file or a read error gives null.
			while(i<len && ((count=fis.read(ret, i, len-i))!=-1)){
				i+=count;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = null;
		} catch (IOException e) {
			e.printStackTrace();
			ret = null;
		} finally {
			Helper.closeInputStream(fis);
		}
		return ret;
	}

	public static String readFile(String strPath, String strEncode) {
		String strRet = null;
		InputStream isSrc = null;
		File fileSrc = new File(strPath);
		if (!fileSrc.exists()) {
			return strRet;
		}

		int nLen = (int) fileSrc.length();
		// A missing or empty file, an unsupported encoding name or a read error all give null.
		if (nLen <= 0)
			return strRet;
		int remain = nLen;
		int nRead = 0;
		byte[] buffer = new byte[nLen];
		try {
			isSrc = new FileInputStream(fileSrc);
			int nCount = -1;
			do {
				nCount = isSrc.read(buffer, nRead, remain);
				if (nCount == -1 || (nRead += nCount) == nLen)
					break;
				remain = nLen - nRead;
			} while (true);

			strRet = new String(buffer, strEncode);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Helper.closeInputStream(isSrc);
		}

		return strRet;
	}
	
	public static boolean copyFile(File srcFile,File destFile){
		if(destFile.exists()) destFile.delete();
		// Passing the source length as offset copies the whole file; success means the number of
		// bytes copied equals that length.
		return copyNew(srcFile, destFile, srcFile.length()) == srcFile.length();
	}
	
	public static long copyNew(File srcFile,File destFile,long offset){
		long ret = -1;
		if(!srcFile.exists()) return ret;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if(!destFile.exists()) destFile.createNewFile();
			fis = new FileInputStream(srcFile);fos = new FileOutputStream(destFile,true);
			// Appends only the last offset bytes of the source to the destination: a 10000-byte
			// source with offset 3000 skips 7000 and copies 3000. It returns the byte count, or -1
			// if the source is missing or an I/O error occurs.
			if(srcFile.length() > offset) fis.skip(srcFile.length()-offset);//只拷贝末尾offset长度
			byte[] buffer = new byte[5*1024];//5k
			int count;
			ret = 0;
			while((count = fis.read(buffer)) != -1){
				fos.write(buffer,0,count);
				ret += count;
			}
		} catch (IOException e) {
			e.printStackTrace();
			ret = -1;
		} finally {
			Helper.closeInputStream(fis);
			Helper.closeOutputStream(fos);
		}
		return ret;
	}
	
	public static boolean cutFile(File srcFile,File destFile){
		// The source is deleted only after a complete copy; otherwise false is returned and the
		// source is kept.
		return copyFile(srcFile, destFile) ? srcFile.delete():false;
	}
}
