/*
 * Hosts the trim controls of the effects screen and turns the user's trim handles into a clip
 * action. setGlobalVar must run before the view is created, because onViewCreated hands the
 * VideocutView and time label to the player. collectEffectAction reads both handles on a 0-1000
 * scale and stores either a cut action or null in the shared EffectStorage.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.player.VideoCutPlayer;
import com.bravatro.weibo.player.VideoView;
import com.bravatro.weibo.player.VideocutView;

public class EffectCutFrg extends Fragment implements OnClickListener
{
	Activity hostActivity;
	EffectStorage mEffectStorage;
	LinearLayout layoutFragment;
	VideoView mVideoView;
	VideoCutPlayer mVideoPlayer;
	VideocutView mVideocutView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		hostActivity=getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) 
	{
		layoutFragment=(LinearLayout) inflater.inflate(R.layout.effect_cut, container,false);
		return layoutFragment;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		loadContrls();
	}

	public void setGlobalVar(VideoView videoView,VideoCutPlayer videoPlayer,EffectStorage storage)
	{
		mVideoView=videoView;
		mVideoPlayer=videoPlayer;
		mEffectStorage=storage;
	}
	
	private void loadContrls()
	{
		TextView cutScopeView=(TextView)layoutFragment.findViewById(R.id.cut_time);
		mVideocutView=(VideocutView) layoutFragment.findViewById(R.id.video_cut_view);
		// Needs mVideoPlayer already set through setGlobalVar, or this dereferences null.
		mVideoPlayer.setVideoCut(mVideocutView, cutScopeView);

		layoutFragment.findViewById(R.id.layout_cut_mid).setBackgroundDrawable(MyEnvironment.getDrawable(R.drawable.bg_effect_mid));
		cutScopeView.setTextColor(MyEnvironment.getColor(R.color.base));
	}
	
	@Override
	public void onClick(View v) 
	{
	}

	////////////////////////////////
	//用户选择了片段后，记录选中区域
	public void collectEffectAction()
	{
		// Handle positions are thousandths of the video, 0 to 1000.
		int right=mVideocutView.getRightBoundProgress();
		int left=mVideocutView.getLeftBoundProgress();
		//如果用户没有操作，两端都未拖动，不剪辑
		//如果用户拖动过，按拖动的结果
		if(left==right || (left==0 && right==1000) )
			mEffectStorage.setEffectClip(null);
		else
		{
			// Scale to duration units. With a duration of 60000 and left 250, the start is 15000.
			EffectAction action=new EffectAction(EffectAction.EFFECT_CUT,(int)((long)mVideoView.getDuration()*left/1000));
			// The long product keeps duration times 1000 from overflowing int for long videos;
			// 60000 with right 750 gives 45000.
			action.end=(int)((long)mVideoView.getDuration()*right/1000);
			mEffectStorage.setEffectClip(action);
		}
	}
}
