/*
 * Plays a list of media fragments as one continuous timeline, or one fragment at a time, by
 * driving a CodecXVideo and a CodecXAudio that draw onto a TextureView's surface. That surface may
 * pass through a VideoFilter kept in the view's tag. setVideoURI stores the URLs and per-fragment
 * durations, and openVideo builds both decoders on fragment 0 once a SurfaceTexture exists.
 * Decoder callbacks return through videoAudioListener and the package-level hooks, and are posted
 * to the handler when they arrive off the thread that last ran openVideo. mCurrentState records
 * what the player is doing and mTargetState what the caller asked for, so opening media or
 * finishing a seek starts playback only when the target is playing.
 */
package com.widget.video.player;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;

import com.widget.Logger;
import com.widget.R;
import com.widget.video.editor.EditorScheme;
import com.widget.video.editor.FAttr;
import com.widget.video.opengl.filter.Filter;
import com.widget.video.opengl.filter.FilterType;
import com.widget.video.opengl.filter.VideoFilter;

/**
 * 实现了多分段+背景音乐 播放功能
 */
public class CodecXPlayer implements XPlayer {

	/**
	 * Message codes for the handler, so that listener calls and state changes raised on decoder
	 * threads run on the handler's thread.
	 */
	public static final int MSG_WHAT_INFO = 0 ;
	public static final int MSG_WHAT_CHANGE_STATE = 1 ;
	public static final int MSG_WHAT_TIMED_TXT = 2 ;
	public static final int MSG_WHAT_START_PLAY = 3;
	public static final int MSG_WHAT_OPEN_MEDIA = 4 ;
	public static final int MSG_WHAT_EST_AUDIO_COMPLETE = 5 ;
	/**
	 * Posted by onErr; the handler closes both decoders and reopens the list from fragment 0.
	 */
	public static final int MSG_WHAT_RE_OPEN = 10 ;
 
	/**
	 * Sum of durations. Example: durations {3000, 5000} give 8000, and if onInited then measures
	 * fragment 1 as 5200, duration becomes 8200.
	 */
	private int duration ;//总时长 ms
	private FAttr[] fragAttrs ;//对应playUrls的attr
	private int[] durations ;//片段时长
	private int[] videoSize ;//分辨率(宽 x  高)
	/**
	 * seekTo clears both flags and onSeekComplete sets them; isSeeking drops only once both are
	 * true again.
	 */
	private boolean isSeekVideoComplete = true ,isSeekAudioComplete = true ;
	/**
	 * While true, finishing a fragment does not advance to the next one, and getNextPlay,
	 * getNextFattr and isExistNextFrag report no next fragment.
	 */
	private boolean isFragPlay = false;//是分段播放还是连续播放。
	private int fragPlayIndex ;//分段播放的索引
	
	private Player.OnVideoListener playerVideoListener ;
	private Player.OnTimedTextListener timedTextListener ;
	private Player.OnFrameListener frameListener ;
	
	CodecXAudio playerAudio ;
	CodecXVideo playerVideo ;
	TextureView textureView;
	SurfaceTexture playTexture ;
	Surface playSurface ;
	private int indexLast;//最后一个播放文件的索引
	private int indexPlaying ;//正在播放哪一个视频文件  
	/**
	 * Set at the end of openVideo; until then it is null, so isUiThread is false and callbacks go
	 * through the handler.
	 */
	private Thread uiThread ;
	private int zimuShowType = EditorScheme.ZIMU_SHOW_TYPE_ORI ;
	private EditorScheme.BgMusic bgMusic ;//背景音乐
	VideoFilter filterProxy;
	FilterType filterType ;
	int filterIntensity ;
	
	private int mCurrentState = Player.STATE_IDLE ;
	private int mTargetState = Player.STATE_IDLE ;
	
	private String[] playUrls;
	private String[] audioUris;
	
	private boolean isSeeking ;//是否在seek过程中。当isSeeking=true时无法start play.
	
	/**
	 * Example: durations {3000, 5000, 2000} and a switch to index 2 give (3000+5000)*1000 =
	 * 8,000,000 us, which getCurrentPosition and onVFrame add to the fragment-relative position.
	 */
	private long timeline ;//播放索引之前的所有片段的累计时长 us ,到一个新的片段后此应变化
	
	/**
	 * Example: play(frag, 0, 4000) stores 4000*1000 - 100*1000 = 3,900,000 us, so the pause lands
	 * 100 ms before the requested end.
	 */
	private long scopeOnceEnd ;//在定时播放片段中,本次片段的结束时间us.
	private boolean isCheckScopeOnceEnd ;//是否在到达结束时间时pause().播放片段后要将此置false.
	
	/**
	 * Without a separate audio list, the audio decoder reads the same URL as the video.
	 */
	private String getAudio(int i){
		if( audioUris==null)
			return playUrls[i];
		else
			return audioUris[i];
	}

	@Override
	public void setVideoURI(String[] mediaUris ,TextureView ui ,Player.ParamMedia mediaParams){
		//释放上一次
		if( playUrls != null){
			// Replacing an earlier list closes and nulls both decoders, so openVideo can build new
			// ones.
			this.release();
			targetState(Player.STATE_STOPED) ;
			changeState(Player.STATE_STOPED) ;
		}
		this.playUrls =  mediaUris ;
		this.audioUris = mediaParams.audioUris ; // maybe null
		setBgMusic(mediaParams.bgMusic) ;
		
		//滤镜起始设置(textureView的滤镜在xplayer内创建和绑定)
		if( this.textureView==null){
			playTexture = ui.getSurfaceTexture() ;
			ui.setSurfaceTextureListener(new TextureListener()) ;
			
			this.textureView = ui ; 
			if( filterProxy==null){
				// A VideoFilter left in the view's tag is taken over and switched to this player,
				// so the filter survives a change of list on the same view.
				Object obj = textureView.getTag(R.id.texture_video_filter) ;
				if( obj!=null) {
					filterProxy = (VideoFilter) obj;
					filterProxy.switchPlayer(this) ;
				}
			}
		}
		
		indexPlaying = 0 ;
		timeline = 0 ;
		indexLast = playUrls.length -1 ;
		
		// Without given durations the array is zero-filled and the total is 0 until onInited fills
		// in each fragment as it opens; seekTo(int) cannot land in a fragment whose duration is
		// still 0.
		if( mediaParams.durations!=null){
			durations = mediaParams.durations ;
			int totalDuration = 0 ;
			for( int d:durations)
				totalDuration += d ;
			duration = totalDuration;
		}else{
			durations = new int[mediaUris.length] ;
			duration = 0 ;
		}
		
		// Without a SurfaceTexture, opening waits for onSurfaceTextureAvailable; off the recorded
		// thread it is posted instead.
		if( playTexture!=null ){
			if( isUiThread() )
				openVideo() ;
			else{
				handler.sendEmptyMessage(MSG_WHAT_OPEN_MEDIA) ;
			}
		}
		
		//设置滤镜
		if( mediaParams.filterType!=null){
			this.setFilter(mediaParams.filterType);
			// filterParm is passed on as the intensity.
			this.setFilter(mediaParams.filterParm);
		}else{
			if( filterProxy!=null)
				filterProxy.setFilter(null);
		}
	} 

	@Override
	public void setAudioUri(String[] audioUris, boolean loopLoadMusic) {
		// Compared by identity, so passing the same array again does nothing.
		if( this.audioUris==audioUris)
			return ;
		
		boolean play = isPlaying() ;
		if( play){
			pause() ;
		}
		
		// After completed playback the loop flag given to the audio decoder is forced on.
		if(!loopLoadMusic ){
			loopLoadMusic= this.isPlayCompleted();
		}
		this.audioUris = audioUris ;
		
		// Only the current fragment's audio is reloaded; later fragments get the new list through
		// getAudio in switchPlay and getNextPlay.
		if( playerAudio!= null){
			playerAudio.setUri(getAudio(this.indexPlaying) , loopLoadMusic ,true) ;
		}
	}
	
	
	/**
	 * 用户部分编辑
	 */
	@Override
	public void setFragAttr(FAttr[] attrs){
		fragAttrs = attrs ;
	}
	/**
	 * 沿用已有长度;不裁剪
	 * @param music
	 */
	@Override
	public void setBgMusic(EditorScheme.BgMusic music){
		// Stored even without a decoder, so openVideo can hand it to the next CodecXAudio.
		if( music==bgMusic)
			return ;
		bgMusic = music ;
		if( playerAudio!= null)
			playerAudio.setBgMusic(music);
	}
	@Override
	public void notifyChange(int type) {
		// Applies the edited attribute of the playing fragment to the running decoders, so
		// fragAttrs must cover indexPlaying.
		switch( type){
		case Player.ATTR_VOLUME_FACTOR:

			if( playerAudio != null)
				playerAudio.setVolumeFactor(fragAttrs[this.indexPlaying].volumeFactor) ;
			break ;
		case Player.ATTR_CLIP_SCOPE:
			if( playerAudio!= null)
				playerAudio.setClipScope( fragAttrs[this.indexPlaying].clipStart , fragAttrs[this.indexPlaying].clipEnd );
			
			if( playerVideo!= null)
				playerVideo.setClipBegin( fragAttrs[this.indexPlaying].clipStart , fragAttrs[this.indexPlaying].clipEnd);
			break ;
		case Player.ATTR_SCOPE_MUSIC:
			playerAudio.notifyMusicScopeChange() ;
			break ;
		}
	}

	@Override
	public void setSurface(Surface surface){
		this.playSurface = surface ;
		// With no video decoder yet, a non-null surface triggers openVideo through the handler.
		if( playerVideo!=null)
			playerVideo.setSurface(surface) ;
		else if( surface!=null)
			handler.sendEmptyMessage(MSG_WHAT_OPEN_MEDIA) ;
	}
	
	@Override
	public void play(int frag){
		targetState(Player.STATE_PLAYING);
		// The same fragment is restarted by seeking to 0; a different one is switched to with
		// keepPlay set so it starts at once.
		if( indexPlaying== frag )
			seekTo(frag, 0) ;
		else{
			if( this.isPlaying())
				pause() ;

			Logger.d("play frag switchplay to "+frag);
			switchPlay(frag, true) ;
		}
		// Set after switchPlay, because switchPlay clears isFragPlay when the index differs from
		// the old fragPlayIndex.
		isFragPlay = true;
		fragPlayIndex = frag ;
	}
	
	@Override
	public void play(int frag ,int start ,int end){
		targetState(Player.STATE_PLAYING);
		seekTo(frag, start) ;
		
		// start and end are ms within the fragment; onVFrame compares the stored us value with
		// fragment-relative pts.
		scopeOnceEnd = end * 1000 - 100 * 1000;
		isCheckScopeOnceEnd = true ;
	}
	
	@Override
	public void setSrtfiles( int showType ,Player.OnTimedTextListener ui_cb){
		this.zimuShowType = showType ;
		// A null callback keeps the previous listener.
		if( ui_cb != null)
			this.timedTextListener = ui_cb ;

		if( playerVideo!=null && fragAttrs!=null)
			playerVideo.setZimu(fragAttrs[indexPlaying].useZimu(zimuShowType));
	
	}
	
	@Override
	public void start() {
		targetState(Player.STATE_PLAYING);
		//seek操作与pause操作可以同时两者都完成
		if( isSeeking && !playerAudio.isSeeking() && !playerVideo.isSeeking())
			isSeeking = false ;
		
		if( isSeeking || mCurrentState < Player.STATE_PREPARED  ){//状态不对时,
			Logger.d("start() but can not. seeking:"+isSeeking+",state:"+mCurrentState);
			return ;
		}
		
		// isNearTail means within 200 ms of the end of the last fragment; switchPlay(0, false)
		// returns at once when fragment 0 is already loaded.
		if( this.isPlayCompleted() || this.isNearTail() ){//播放完成或者接近尾部,从头开始
			Logger.d("start() switchplay to 0 ,state="+mCurrentState);
			switchPlay(0,  false) ;
		}
		start_();
	}
	private void start_(){

		if( isSeeking || mCurrentState < Player.STATE_PREPARED  ){//状态不对时,
			Logger.d("start() when seeking ,no play.");
			return ;
		}
		
		if( playerAudio !=null ){
 			// Playback is driven through the audio decoder when it exists, and the video decoder
 			// plays on its own only without one.
 			boolean ok = playerAudio.start();
 			// If the audio fails to start, the error state releases everything and
 			// reports an error.
 			int state = ok ? Player.STATE_PLAYING : Player.STATE_ERROR ;
 			changeState(state) ;

		}else
			playerVideo.playAsync();
	}
	
	@Override
	public void pause() {
		playerAudio.pause();
		// Setting the paused target keeps a finishing seek from auto-starting.
		targetState(Player.STATE_PAUSED);
		changeState(Player.STATE_PAUSED) ;
	}
	
	void pauseAudioCasually(){
		// Pauses audio without touching either state, so isPlaying still reports true.
		playerAudio.pause();
	}
	
	@Override
	public boolean isPaused(){
		return mCurrentState==Player.STATE_PAUSED ;
	}
	@Override
	public boolean isPlaying() {
		return mCurrentState==Player.STATE_PLAYING ;
	}
	@Override
	public boolean isInPlaybackState(){
		// Relies on the numeric order of the Player state constants.
		return mCurrentState > Player.STATE_PREPARING ;
	}

	@Override
	public boolean isPlayCompleted() {
		return mCurrentState == Player.STATE_PLAYBACK_COMPLETED ;
	}
	@Override
	public int getCurrentPosition() {
		// Example: timeline 8,000,000 us plus a video position of 1,500,000 us gives 9500 ms;
		// needs a video decoder.
		return (int) ((timeline + playerVideo.getCurrentPosition()) /1000) ;
	}

	@Override
	public int getMediaIndex(){
		return indexPlaying;
	}
	@Override
	public long getCurrentUnitPos(){
		// Position inside the current fragment in us, or 0 with no decoder.
		return playerVideo!=null ? playerVideo.getCurrentUnitPos() :0 ;
	}
	@Override
	public int getDuration() {
		return duration ;
	}

	@Override
	public float getVideoHeightFactor(){
		return playerVideo!= null ? playerVideo.getHeightFactor() : -1f ;
	}
	@Override
	public void seekTo( int position) {
		// Maps a global ms position to a fragment and offset. Example: durations {3000, 5000} and
		// position 4200 skip fragment 0 (pos becomes 3000) and call seekTo(1, 1200); a position at
		// or beyond the total matches no fragment and does nothing.
		int pos = 0 ;
			for( int i=0 ,len=this.durations.length ; i<len ; i++ ){
				if( position < pos +durations[i]){
					seekTo(i, position - pos) ;
					break ;
				}
				pos += durations[i];
			}
	}

	@Override
	public void seekTo(int segment, int position) {
		//已经定位好了.
		if( segment == indexPlaying && (Math.abs(getCurrentUnitPos()/1000 -position) < 50) ){
			if( mCurrentState!=Player.STATE_PLAYING && mTargetState == Player.STATE_PLAYING )
				this.start_();
			return ;
		}
		
		// Set before switching so start_ stays blocked until both decoders call onSeekComplete.
		isSeeking = true ;
		isSeekAudioComplete = isSeekVideoComplete = false ;

		if( indexPlaying != segment ){
			Logger.d("seekTo() switchplay..to.." + segment);
			// keepPlay is false; playback resumes after both seeks finish, through onSeekComplete.
			switchPlay(segment ,false); //真实play需要两个seek完了
		}
		
		int toPosition = position ;
		// Example: clip 1000..4000 turns both 500 and 4500 into 1000.
		if(fragAttrs!=null 
				&& (fragAttrs[segment].clipStart > position || fragAttrs[segment].clipEnd< position) )
			toPosition = fragAttrs[segment].clipStart;//超出裁剪区间时定位到裁剪起点
		
		// Both decoders take us.
		this.playerVideo.seekTo (toPosition*1000);
		this.playerAudio.seekTo( toPosition * 1000) ;
	}

	public VideoFilter checkFilterProxy(){
		if( filterProxy==null){
			// Stored in the view's tag so a later setVideoURI on the same view can reuse this
			// proxy; needs textureView set.
			filterProxy = new VideoFilter(textureView ,this );
			textureView.setTag(R.id.texture_video_filter, filterProxy) ;
		}
		return filterProxy ;
	}
	@Override
	public void setFilter(FilterType type) {
		this.filterType = type ;
		// Before a texture exists only filterType is kept; onSurfaceTextureAvailable builds the
		// proxy from it.
		if( filterProxy==null && playTexture!=null)
			checkFilterProxy();
		if( filterProxy!=null)//type=null
			filterProxy.setFilter(type);
	}
	@Override
	public void setFilter(int effectIndex){
		// Kept for onSurfaceTextureAvailable when no proxy exists yet.
		filterIntensity = effectIndex ;
		if( filterProxy!=null)
			filterProxy.setFilterIntensity(effectIndex) ;
	}

	@Override
	public void setFilterTypeChangeListener( Filter.FilterChangeListener li){
		if( filterProxy==null && playTexture!=null)
			checkFilterProxy();
		if( filterProxy !=null){
			filterProxy.setFilterTypeChangeListener(li);
		}
	}
	
	@Override
	public void setVolume(float volume){
			this.playerAudio.setVolume(volume);
	}
	
	@Override
	public void release(boolean clearTarget) {
		// Unlike release(), leaves the decoder fields non-null and reports the idle state.
		if( playerAudio!= null)
			playerAudio.close() ;
		if( playerVideo!= null)
			playerVideo.release();
		changeState(Player.STATE_IDLE) ;
		// Clearing the target keeps openVideo from auto-starting later.
		if( clearTarget)
			mTargetState = Player.STATE_IDLE ;
		
		Logger.d("CodecXPlayer released.");
	}
	
	@Override
	public void setOnVideoListener(Player.OnVideoListener li){
		this.playerVideoListener = li ;
	}
	
	@Override
	public void setOnFrameListener(Player.OnFrameListener frameListener) {
		this.frameListener = frameListener;
	}

	/**
	 * Closes and nulls both decoders without any state change; setVideoURI and the re-open message
	 * call it before building new decoders.
	 */
	public void release(){

		Logger.d("CodecXPlayer inner release.");
		if( playerVideo!=null)
			playerVideo.release();
		if( playerAudio!=null)
			playerAudio.close() ;
		playerVideo = null ;
		playerAudio = null ;
	}
	
	///////////////
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch( msg.what){
			case MSG_WHAT_INFO :
				playerVideoListener.onInfo(msg.arg1);
				break ;
			case MSG_WHAT_CHANGE_STATE:
				changeState(msg.arg1) ;
				break ;
			case MSG_WHAT_TIMED_TXT:
				timedTextListener.onTimedText((String)msg.obj) ;
				break ;
			case MSG_WHAT_START_PLAY:
					start();
				break ;
			case MSG_WHAT_OPEN_MEDIA: 
				openVideo() ;
				break ;
			case MSG_WHAT_EST_AUDIO_COMPLETE:
				// Fallback for an estimated audio end: it fires only while still playing and once
				// the audio decoder reports its end; onComplte removes it when the real completion
				// comes first.
				if( mCurrentState == Player.STATE_PLAYING && playerAudio!=null && playerAudio.isAudioEnd()){
					Logger.e("using est audio over msg ,invoke oncomplete");
					videoAudioListener.onComplte(playerAudio);
					playerAudio.printDebugInfo();
				}
				break ;
			case MSG_WHAT_RE_OPEN:
				release();
				// durations, fragAttrs and mTargetState survive, so openVideo resumes playing if
				// the target was playing.
				indexPlaying = 0 ;
				timeline = 0 ;
				openVideo();
				break;
			}
		}
	} ;
	
	private class TextureListener implements TextureView.SurfaceTextureListener{

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture st, int width,
				int height) {
			// If the player already holds a texture, it is put back into the view so the decoders
			// keep drawing into it.
			if( playTexture!= null)
				textureView.setSurfaceTexture(playTexture);
			else{
				playTexture = st ;
				
				// With an active filter the proxy is built and openVideo is not called in this
				// branch.
				if(CodecXPlayer.this.filterType!=null 
						&& CodecXPlayer.this.filterType != FilterType.NONE 
						&& filterProxy==null ){
					VideoFilter vf= checkFilterProxy();
					vf.setFilter(filterType);
					vf.setFilterIntensity(filterIntensity);
				}else
					openVideo();//得到了surface，openv
			}
			Logger.d("CodecXPlayer texture available.");
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width,
				int height) {
			Logger.d("SurfaceTexture...on Sizechanged...");

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
			Logger.d("CodecXPlayer textureview destroyed.");
			// Clearing both lets the next openVideo build its surface from a new texture.
			playTexture = null ;
			playSurface = null ;
			CodecXPlayer.this.release(true) ;
			if( filterProxy!=null){
				filterProxy.release() ;
				filterProxy=null;
				if( textureView!=null)
					textureView.setTag(R.id.texture_video_filter, null);
			}
			// Returning true lets the view release the SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	}
	
 	Player.OnPlayListener videoAudioListener = new Player.OnPlayListener() {
		long timeErrPrev ;

		@Override
		public void onInited(boolean prepareOk) {
			if( !prepareOk)
				return ;
			// Example: durations[1] = 5000 and a decoded length of 5200 make duration rise by 200
			// and durations[1] become 5200.
			int fragDuration = playerVideo.getDuration() ;
			//以解析出的实际时长修正片段时长和总时长
			if( fragDuration != durations[indexPlaying]){
				duration = duration - durations[indexPlaying] + fragDuration ;
				durations[indexPlaying] = fragDuration ;
			}
		}

		@Override
		public void onStart(Object from) {

			// Only the video decoder's start counts as rendering start.
			if( from != playerVideo)
				return ;
			if( isUiThread() ){
				playerVideoListener.onInfo(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) ;
			}else{
				handler.obtainMessage(MSG_WHAT_INFO ,MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ,0).sendToTarget();
			}
		}

		@Override
		public void onComplte(Object from) {

			// Drops any pending estimate so completion is not reported twice.
			handler.removeMessages(MSG_WHAT_EST_AUDIO_COMPLETE);
			
			if( isUiThread()){
				changeState(Player.STATE_PLAYBACK_COMPLETED) ;
			}else
				handler.obtainMessage(MSG_WHAT_CHANGE_STATE , Player.STATE_PLAYBACK_COMPLETED , 0).sendToTarget() ;
		}

		@Override
		public void onErr() {
			// Example: errors at t and t+300 ms post one re-open; timeErrPrev moves only when a
			// re-open is posted.
			if( System.currentTimeMillis() - timeErrPrev < 400){
				Logger.e("xplayer onErr()  ,but too quickly again,find bug.");
				return ;
			}
			Logger.e("xplayer onErr() ,release then reopen.");
			handler.sendEmptyMessage(MSG_WHAT_RE_OPEN) ;
			timeErrPrev = System.currentTimeMillis() ;
		}
	};

	/********  内部实现  **********/
	
	private void openVideo() {
		// Surface priority: the filter's GL surface, then a surface already set, then a new
		// Surface on playTexture.
		if( filterProxy!=null)
			playSurface = filterProxy.getGlSurface() ;
		if( playSurface ==null)
			playSurface = new Surface(playTexture) ;
		
		playerVideo = new CodecXVideo(CodecXPlayer.this);
		playerVideo.setOnPlayListener(videoAudioListener);
		if( fragAttrs != null ){
			playerVideo.setClipBegin(fragAttrs[0].clipStart, fragAttrs[0].clipEnd) ;
			playerVideo.setZimu(fragAttrs[0].useZimu(zimuShowType)) ;
		}
		boolean videoSucc = playerVideo.init(playSurface, playUrls[0]);
		
		playerAudio = new CodecXAudio(this);
		if( fragAttrs != null){
			playerAudio.setVolumeFactor(fragAttrs[0].volumeFactor);
			playerAudio.setClipScope(fragAttrs[0].clipStart, fragAttrs[0].clipEnd) ;
		}
    	playerAudio.setOnPlayListener(videoAudioListener);
		// The audio decoder is given the video decoder and its first sample time.
		boolean ok = playerAudio.init(getAudio(0) ,playerVideo ,playerVideo.getSampleTimeStart());
		// Prepared requires both decoders. Otherwise the error state releases everything and
		// reports onErr.
		if( ok && videoSucc)
			changeState(Player.STATE_PREPARED) ;
		else
			changeState(Player.STATE_ERROR) ;
		
		//配乐
		if( bgMusic!=null)
			playerAudio.setBgMusic(bgMusic);
		
		// Recorded here so later callbacks on this thread skip the handler.
		uiThread = Thread.currentThread() ;
		if( mTargetState== Player.STATE_PLAYING)
			start() ;
	}
	
	private boolean isNearTail(){
		if( indexPlaying == indexLast ){
			// Example: last fragment 10000 ms and position 9850 give |10000-9850| = 150 < 200, so
			// start rewinds; positions under 200 ms never count as near the tail.
			int unitPosMs = (int) (this.getCurrentUnitPos()/1000);

			if( unitPosMs < 200)
				return false ;
			
			if( Math.abs(durations[indexPlaying]  - unitPosMs) < 200)
				return true ;
			
			//编辑的部分,按裁剪终点判断
			if( fragAttrs!= null && Math.abs(fragAttrs[indexPlaying].clipEnd - unitPosMs) < 200 ){
				return true ;
			}
		}
		return false ;
	}
	/**
	 * 处理播放下一个or切换某一个片段时可能的逻辑	
	 */
	private void switchPlay(int index ,boolean keepPlay){
		// Leaving the fragment chosen by play(frag) ends fragment-only playback.
		if( isFragPlay && index != fragPlayIndex)
			isFragPlay = false ;
		if( indexPlaying == index )
			return ;
		
		String newUri = playUrls[index] ;
		// The clip range is set before the new URI is given to the video decoder.
		if( fragAttrs!= null )		
			playerVideo.setClipBegin(fragAttrs[index].clipStart, fragAttrs[index].clipEnd) ;
		playerVideo.setUri( newUri) ;
		if( fragAttrs!= null){
			playerVideo.setZimu(fragAttrs[index].useZimu(zimuShowType));
			playerAudio.setVolumeFactor(fragAttrs[index].volumeFactor) ;
			playerAudio.setClipScope(fragAttrs[index].clipStart, fragAttrs[index].clipEnd);
		}
		// Updated before the audio reload so getAudio and later callbacks use the new fragment.
		indexPlaying = index ;

		playerAudio.setUri(getAudio(index), true ,false);
			
		int dura = 0  ;//recompute. next timeline
		for( int i=0 ;i< indexPlaying; i++)
			dura += durations[i] ;
		// durations are ms, timeline is us.
		timeline = dura * 1000;
		
		//视频分辨率数据更新&回调
		int[] vs = this.playerVideo.getVideoSize() ;
		// This is compared with the last reported size.
		if( videoSize[0] != vs[0]  || videoSize[1] != vs[1] ){
			videoSize = vs ;
			playerVideoListener.onVideoSizeChanged(vs[0], vs[1]) ;
		}
		
		if( keepPlay ){
			this.start_();
		}
	}
	
	/**
	 * 片段播完且还有下一个片段时切换到下一个片段,否则更新状态并通知
	 * @param state
	 */
	private void changeState(int state){

		// Repeated states are dropped without notifying.
		if( state == mCurrentState ){
			Logger.d("state repeat..."+state);
			return ;
		}

		// A finished fragment that is not the last one, in continuous play, does not enter the
		// completed state. The player switches to the next fragment, and mCurrentState stays as
		// it was, so isPlaying() still decides whether playback continues.
		if( state== Player.STATE_PLAYBACK_COMPLETED && indexPlaying< indexLast && !isFragPlay){
			if( this.frameListener!=null)
				frameListener.onCompletePlay(indexPlaying);
			Logger.d("changeState() to complete switchplay to "+ (indexPlaying+1));
			switchPlay(indexPlaying+1, this.isPlaying()) ;
		}else{
			Logger.d("changeState() to "+state);
			mCurrentState = state ;
			
			switch( state){
			case Player.STATE_ERROR:
				// After the release, the listener gets onErr(-1, -200, false).
				this.release(true);
				playerVideoListener.onErr(-1, -200, false);
				break ;
			case Player.STATE_PREPARED:
				playerVideoListener.onPrepared();
				// Baseline that switchPlay compares later fragments against.
				this.videoSize = playerVideo.getVideoSize() ;
				playerVideoListener.onVideoSizeChanged(videoSize[0], videoSize[1]);
				break ;
			// The completed case continues into default, so onStateChagne is also sent for it.
			case Player.STATE_PLAYBACK_COMPLETED:
				// A paused target stops a later seek from auto-starting.
				targetState(Player.STATE_PAUSED) ;
				if( frameListener!=null)
					frameListener.onCompletePlay();
				//如果完成，一定是没有分段播放.
				if( isFragPlay )
					isFragPlay = false;
			default :
				playerVideoListener.onStateChagne(state);
			}
		
		}
	}
	
	private void targetState(int state){
		mTargetState = state ;
	}
	private boolean isUiThread(){
		return uiThread == Thread.currentThread() ;
	}

	void onTimedText( String txt){
		if( timedTextListener==null)
			return ;
		
		// Called from decoder threads; posted unless already on the recorded thread.
		if( isUiThread())
			this.timedTextListener.onTimedText(txt);
		else{
			handler.obtainMessage(MSG_WHAT_TIMED_TXT ,txt).sendToTarget();
		}
	}

	void onVFrame(long nextPts){
		// Frames during a seek are not reported. Example: timeline 3,000,000 and nextPts 1,250,000
		// report 4250 ms.
		if( this.isSeeking)
			return ;

		if( frameListener!=null)
			frameListener.onFrame((int) ((timeline+nextPts )/1000)) ;
		
		// One-shot: the check is cleared after the first pause.
		if( isCheckScopeOnceEnd && nextPts > scopeOnceEnd){
			this.pause();
			isCheckScopeOnceEnd= false ;
		}
	}
	
	void onSeekComplete(boolean isVideo){
		if( isVideo)
			isSeekVideoComplete = true ;
		else
			isSeekAudioComplete = true ;
		
		if( isSeekVideoComplete && isSeekAudioComplete ){
			isSeeking = false ;
			if( mCurrentState==Player.STATE_PLAYBACK_COMPLETED)
				mCurrentState = Player.STATE_PAUSED;
			if( mTargetState== Player.STATE_PLAYING ){
				// Posted, so start runs on the handler's thread.
				handler.sendEmptyMessage(MSG_WHAT_START_PLAY);
			}

		}
	}
	
	void estimeAudioComplete( int delayms){
		// Only one estimate is pending; each call replaces it with a new delay.
		handler.removeMessages(MSG_WHAT_EST_AUDIO_COMPLETE);
		handler.sendEmptyMessageDelayed(MSG_WHAT_EST_AUDIO_COMPLETE , delayms);
	}

	String getNextPlay(boolean isVideo){
		// The next fragment's video or audio URL is returned only in continuous play with a
		// fragment left.
		if( indexPlaying< indexLast && !isFragPlay )
			return isVideo ? playUrls[indexPlaying+1] : getAudio(indexPlaying+1);
		return null ;
	}
	FAttr getNextFattr(){
		// Needs fragAttrs set whenever a next fragment exists.
		if(indexPlaying< indexLast && !isFragPlay)
			return this.fragAttrs[indexPlaying+1];
		return null ;
	}
	boolean isExistNextFrag(){
		return indexPlaying< indexLast && !isFragPlay ;
	}
}
