/*
 * Holds a template's settings parsed from `config.json` and decodes its binary draw data frame by
 * frame. The data file is loaded lazily into a little-endian direct buffer whose position is the
 * shared read cursor for `GetNextFrame`, `seek` and `resetRead`. Each record holds an int
 * timestamp and a short layer count. Each layer then has a short texture index, a byte animation
 * flag with four optional floats, and two flag bytes, each optionally followed by 32 bytes of
 * texture or vertex coordinates.
 */
package com.widget.video.tpl;

import com.widget.JSONProxy;
import com.widget.Logger;
import com.widget.util.FileIO;
import com.widget.util.Helper;
import com.widget.video.opengl.GLHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TplReader {
	public static final String DATA_FILE="config.draw.byt";
	public static final String DATA_DES_FILE="config.draw.byt.txt";
	public static final String CONFIG_FILE="config.json";
	private String tplDir;
	public int ver;
	public int w;
	public int h;
	public int frames;
	public TextureBox[] textures;
	
	/**
	 * Returns null when JSON parsing gives null; otherwise the directory is set from the argument
	 * and every texture box is validated.
	 */
	public static TplReader parseDir(String tplDir) {
		TplReader tplReader=JSONProxy.parseObject(FileIO.readFile(tplDir + "/" + CONFIG_FILE, null), TplReader.class);
		if(tplReader!=null){
			tplReader.tplDir=tplDir;
			tplReader.checkValid();
		}
		return tplReader;
	}
	
	public void checkValid(){
		for(TextureBox tb: textures){
			tb.checkValid();
		}
	}
	public String getTplDir(){
		return tplDir;
	}
	/**
	 * Boxes without a directory get the template directory, written into the shared array before
	 * it is returned.
	 */
	public TextureBox[] getBoxes(){
		for(TextureBox tb: textures){
			if(tb.dir==null){
				tb.dir=tplDir;
			}
		}
		return textures;
	}
	
	/**
	 * Uses the first base-video box found; null if there is none.
	 */
	public String getBaseVideoPath(){
		for(TextureBox tb: textures){
			if(tb.type==TextureBox.TXTU_TYPE_BASE_VIDEO){
				return tplDir+"/"+tb.fileSaveName();
			}
		}
		return null;
	}
	
	public boolean isContainModelvideo() {
		for(TextureBox tb: textures){
			if(tb.getBoxPlayer().isRealVideoModel()){
				return true;
			}
		}
		return false;
	}
	
	
	
	private ByteBuffer buffer;
	private boolean initDrawConfig() {
		FileInputStream dataInputStream = null;
		try {
			File fs = new File(tplDir + "/" + DATA_FILE);
			dataInputStream = new FileInputStream(fs);
			buffer = ByteBuffer.allocateDirect((int) fs.length());
			dataInputStream.getChannel().read(buffer);
			buffer.flip();
			// The byte order must be set before any read, because all record fields are
			// little-endian.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			Helper.closeInputStream(dataInputStream);
		}
	}
	
	public boolean GetNextFrame(TplFrame frame) {
		if(buffer==null&&!initDrawConfig()){
			return false;
		}
		// Fewer than 8 bytes left counts as the end of the data, which stops playback.
		if(buffer.remaining()<8){
			return false;
		}
		ByteBuffer bb=buffer;
		frame.index++;
		frame.frameTimeUs = bb.getInt();
		short layerCount = bb.getShort();
		// The layer array only grows when needed and is reused otherwise; `layerCount`, not the
		// array length, marks how many layers are valid.
		if (layerCount > frame.layerCount && frame.layers.length < layerCount) {
			frame.layers = new TplFrame.Layer[layerCount];
			for(int i=0;i<layerCount;i++){
				frame.layers[i]=new TplFrame.Layer();
			}
		}
		frame.layerCount=layerCount;
		TplFrame.Layer curLayer = null;
		for (int i = 0; i < layerCount; i++) {
			curLayer = frame.layers[i];
			curLayer.texIndex = bb.getShort();
			curLayer.isAnim=bb.get()>0;
			if(curLayer.isAnim){
				curLayer.zoom=bb.getFloat();
				curLayer.rotate=bb.getFloat();
				curLayer.posx=bb.getFloat();
				curLayer.posy=bb.getFloat();
			}
			
			
			
			byte hasTextureVBuf = bb.get();
			if (hasTextureVBuf > 0) {
				// 4*4*2 = 32 bytes are copied into the layer buffer's backing array; with the flag
				// at zero, the defaults from `GLHelpers` are copied instead.
				bb.get(curLayer.textureVBuf.array(),curLayer.textureVBuf.arrayOffset(), 4*4*2);
			}else{
				GLHelpers.TEXTUREBuffer().get(curLayer.textureVBuf.array(), curLayer.textureVBuf.arrayOffset(), 4*4*2);
			}
			// Rewinds the buffer position so GL reads the coordinates from the start.
			curLayer.textureVBuf.position(0);
			byte hasGLVBuf = bb.get();
			if (hasGLVBuf > 0) {
				bb.get(curLayer.glVBuf.array(),curLayer.glVBuf.arrayOffset(), 4*4*2);
			}else{
				GLHelpers.CUBEBuffer().get(curLayer.glVBuf.array(), curLayer.glVBuf.arrayOffset(), 4*4*2);
			}
			curLayer.glVBuf.position(0);
		}
		return true;
	}
		
	/**
	 * 定位到时间戳与 frameTimeUs 相等的帧，找不到时回到开头
	 * @param frameTimeUs 目标帧时间戳
	 */
	public void seek(int frameTimeUs){
		if(buffer==null&&!initDrawConfig()){
			return;
		}
		// Wraps to the start when near the end, then peeks at the current timestamp: an earlier
		// target rescans from 0, while a later one steps back 4 bytes to scan from the current
		// record.
		if(buffer.remaining()<8){
			buffer.position(0);
		}
		int curFrame=buffer.getInt();
		if(curFrame>frameTimeUs){
			buffer.position(0);
		}else{
			buffer.position(buffer.position()-4);//重新读取一下吧。。。
		}
		try{
		// Skips whole records until a timestamp matches exactly. A layer with animation skips 16
		// bytes, and each present coordinate block skips 32. With no match, reading runs past the
		// end and throws, which the catch turns into a rewind to 0.
		while(true){
			curFrame=buffer.getInt();
			if(curFrame==frameTimeUs){
				break;
			}
			short layerCount = buffer.getShort();
			for (int i = 0; i < layerCount; i++) {
				buffer.getShort();
				if (buffer.get() > 0) {
					buffer.position(buffer.position()+4*4);
				}
				byte hasTextureVBuf = buffer.get();
				if (hasTextureVBuf > 0) {
					buffer.position(buffer.position()+4*4*2);
				}
				byte hasGLVBuf = buffer.get();
				if (hasGLVBuf > 0) {
					buffer.position(buffer.position()+4*4*2);
				}
			}
		}
		// Steps back over the matched timestamp so the next `GetNextFrame` decodes this record.
		buffer.position(buffer.position()-4);
		}catch(Exception e){
			Logger.e("TplReader  seek err for position..."+frameTimeUs);
			e.printStackTrace();
			buffer.position(0);
		}
	}
	

	public void resetRead() {
		if(buffer!=null) {
			buffer.position(0);
		}
	}
}
