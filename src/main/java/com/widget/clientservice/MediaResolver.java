/*
 * Reads video and audio rows from the external media store through the content resolver and copies
 * each row into a plain holder object. Paging works by adding an SQL LIMIT clause to the
 * sort-order string, because these query calls take no separate limit argument. Audio rows are
 * filtered to a fixed list of MIME types. Thumbnails come either from the thumbnail table or from
 * a frame decoded with MediaMetadataRetriever. Every method is static, shares no state, and closes
 * its own cursor or retriever.
 */
package com.widget.clientservice;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *  Video and audio Resolver
 * 
 */
public class MediaResolver {
	
	public static class Video {
		public int		mediaID;
		public String	title;
		public String	path;
		public int		width;
		public int		height;
		public int		duration;
		public int  	size ;
		public int  	timeAt;
	}
	
	/**
	 * Pages are counted from 1, and a page of 0 or less returns every row. For example, page 3
	 * with pageSize 20 sorts by "date_added desc LIMIT 40,20", which skips 40 rows and returns the
	 * next 20.
	 */
	public static List<Video> queryVideo( Context context, int page, int pageSize ){
		 
		String[] projection = new String[] {
			MediaStore.Video.Media._ID,
			MediaStore.Video.Media.TITLE,
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DURATION,
			MediaStore.Video.Media.WIDTH,
			MediaStore.Video.Media.HEIGHT,
			MediaStore.Video.Media.SIZE ,
			MediaStore.Video.Media.DATE_MODIFIED ,
			MediaStore.Video.Media.DATE_ADDED

        } ;
		
		StringBuilder sortOrder = new StringBuilder();

		sortOrder.append( MediaStore.Video.Media.DATE_ADDED );
		sortOrder.append( " desc " );

		if( page > 0 ){
			sortOrder.append( "LIMIT " );

			int offset = (page - 1) * pageSize ;
			sortOrder.append( offset ) ;
			sortOrder.append( ',' );
			sortOrder.append( pageSize );
		}


		Cursor cursor = context.getContentResolver().query(
			MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
			null, null, sortOrder.toString() );
		
		// A null cursor gives null rather than an empty list, so callers must handle both.
		if( cursor == null ){
			return null ;
		}
		
		List<Video> mediaList = new ArrayList<Video>(cursor.getCount());
		while( cursor.moveToNext() ){
			Video madia = new Video();
			madia.mediaID = cursor.getInt(0);
			madia.title = cursor.getString(1);
			madia.path = cursor.getString(2);
			madia.duration = cursor.getInt(3);
			madia.width = cursor.getInt(4);
			madia.height = cursor.getInt(5);
			madia.size = cursor.getInt(6);
			// timeAt takes column 7, which is DATE_MODIFIED. DATE_ADDED (column 8) is used only
			// for sorting.
			madia.timeAt = cursor.getInt(7);
			// Rows with no positive duration or no file path are dropped, so the list can be
			// shorter than the page size.
			if( madia.duration > 0 && madia.path != null )
				mediaList.add(madia);
		}
		
		cursor.close();
		return mediaList ;
	}



	/**
	 * Query the path of the video thumbnail
	 */
	public static String queryVideoThumb( int videoId, Context context )
	{
		String thumbPath = null ;
		String[] projection = { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID} ;
		
		Cursor cursor = context.getContentResolver().query( 
			MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, 
			projection, 
			MediaStore.Video.Thumbnails.VIDEO_ID+"="+videoId,
			null,
			null);
		
		// Only the first matching thumbnail row is used. If no row matches, the method returns
		// null.
		if( cursor.moveToFirst() ){
			thumbPath = cursor.getString( 0 ) ;
		}
		cursor.close();
		return thumbPath ;
	}
	
	public static Bitmap extractVideoThumb( String videoPath )
	{
		Bitmap bitmap = null ;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			 retriever.setDataSource( videoPath );
			 // A negative time asks the retriever for any frame it considers representative. If a
			 // RuntimeException is thrown, it is printed and null is returned. The retriever is
			 // released in every case.
			 bitmap = retriever.getFrameAtTime( -1 );  
	    } catch( RuntimeException e){
	        e.printStackTrace();  
	    } finally {
	    	try {  
	        	retriever.release();  
	    	} catch ( Exception ex ) {  
	    	}
	    }  
	    return bitmap ;
	}
	
	public static Bitmap extractVideoBmp( String videoPath, long time )
	{
		Bitmap bitmap = null ;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			 retriever.setDataSource( videoPath );
			 // The time is in microseconds, as getFrameAtTime expects. The retriever picks the
			 // sync frame nearest that time.
			 bitmap = retriever.getFrameAtTime( time );
	    } catch( RuntimeException e){
	        e.printStackTrace();  
	    } finally {
	    	try {  
	        	retriever.release();  
	    	} catch ( Exception ex ) {  
	    	}
	    }  
	    return bitmap ;
	}
	
/**
 * This array is both the source of the "?" placeholders and their bound arguments, so its length
 * sets how many OR terms the selection gets.
 */
private static final String SUPPORT_DECODE_AUDIOFORMAT[] = { 
		  "audio/mpeg", "audio/mp4", "audio/ext-mpeg", "audio/mp4a-latm"};
	
	public static List<AudioEntry> queryAudioes( Context context, int page, int pageSize )
	{
		StringBuilder selection = new StringBuilder();
		// With four types the result is "mime_type=? or mime_type=? or mime_type=? or mime_type=?
		// ". Deleting the last three characters leaves only a trailing space.
		for( int n = 0, length = SUPPORT_DECODE_AUDIOFORMAT.length; n != length; n++ ){
			selection.append(  MediaStore.Audio.Media.MIME_TYPE + "=? or " );
		}
		// Drop the trailing "or "
		int index = selection.length();
		selection.delete( index - 3, index );
		String    selectionStr = selection.toString();
		

		// Unlike queryVideo, paging is always applied here. For example, page 1 with pageSize 20
		// gives "LIMIT 0 , 20".
		String   sortOrder = String.format( "%s LIMIT %s , %s ", MediaStore.Audio.Media.DEFAULT_SORT_ORDER, (page - 1) * pageSize, pageSize );
		Cursor c = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, 
						MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.MIME_TYPE,
						MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA 
				},
				selectionStr,
				SUPPORT_DECODE_AUDIOFORMAT, sortOrder );
		
		List<AudioEntry> audios = new ArrayList<AudioEntry>();
		// An empty result skips the loop and returns an empty list. Column indexes follow the
		// projection order above.
		if( c.moveToFirst() ){
			do{
				String path = c.getString( 9 );
				AudioEntry vi = new AudioEntry();
				vi.id            = c.getLong( 0 );
				vi.fileName = c.getString( 1 );
				vi.title         = c.getString( 2 );
				vi.duration    = c.getInt( 3 );
				vi.artist        = c.getString( 4 );
				vi.album         = c.getString( 5 );
				vi.year          = c.getString( 6 );
				// The MIME value is trimmed before it is stored.
				vi.mime          = c.getString( 7 ).trim();
				vi.size          = c.getString( 8 );
				vi.fileUrl       = path;
				audios.add( vi );
			}while( c.moveToNext() );
		}
		c.close();
		return audios;
	}
	
	public static void deleteInvalidMedia( Context context, int mediaID ){
		// The row is deleted by its numeric id, passed as a string bound to the single
		// placeholder.
		context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + "=?", new String[]{mediaID +""});
	}
	
	/**
	 * Audio entry from the media store
	 * 
	 */
	public static class AudioEntry implements Serializable {
		private static final long serialVersionUID = 2178420052691000209L;
		
		public String  album;
		public String  artist;
		public long    id;
		public String  fileName;
		public String  title;
		public String  year;
		public String  size;
		public String  mime;
		public String  fileUrl;
		public int     duration;
		
		@Override
		public int hashCode(){
			// Identity is the media-store id alone, so hashCode and equals must both stay based on
			// id. Two entries with the same id count as equal even if their other fields differ.
			return ( Long.valueOf( id ).hashCode() );
		}
		
		@Override
		public boolean equals( Object o ){
			if( o == null ) return false ;
			if( o == this ) return true;
			if( o instanceof AudioEntry && ((AudioEntry) o).id == id )
				return true ;
			return false ;
		}
	}
}
