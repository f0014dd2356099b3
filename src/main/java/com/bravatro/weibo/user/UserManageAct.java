/*
 * Lists the logged-in user plus saved extra accounts, lets the user pick, delete or add accounts,
 * and switches login when a different account is chosen. mListData is the shared state: index 0
 * comes from CacheService's login user in loadData, later entries from the "UGM_n" preferences,
 * onNewIntent merges accounts added through LoginChoiceAct, and onDestroy writes all but index 0
 * back. Leaving by back key, back button or row tap goes through checkUserSwitch, which either
 * just finishes or runs LoginTask to log in as the chosen account.
 */
package com.bravatro.weibo.user;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.LinkedList;
import java.util.List;

public class UserManageAct extends ListActivity implements View.OnClickListener {
	
	List<LoginUser> mListData =  new LinkedList<LoginUser>();
	UserAdapter mAdapter;
	boolean mEditStatus;
	LoginTask mAsynTask;
	/**
	 * Index into mListData of the chosen account; starts at 0, the current user, and the adapter
	 * shows the icon only on that row.
	 */
	int mSelIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.user_manage, BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT, "账号管理");
		
		loadControls();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		 
		super.onNewIntent(intent);
		
		LoginUser user = (LoginUser)intent.getSerializableExtra("LoginUser");
		if(user==null)
			return;		 
		
		boolean relplaced = false;
		int i=0;
		// Accounts are matched by uid: a known one is replaced in place, e.g. re-adding uid 7 held
		// at index 2 overwrites index 2; an unknown one is appended.
		for(LoginUser u:mListData)
		{	if( u.uid == user.uid )
			{
				mListData.set(i, user);
				relplaced = true;
				break;
			}
			i++;
		}
		//列表中没有此用户,添加进去
		if( !relplaced )
			mListData.add(user);
		
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		
		
		//保存当前用户以外的账号数据
		int count = mListData.size();
		Prefers prefers = Prefers.getPrefers();
		StringBuilder sBuilder = new StringBuilder();
		
		// Starting at 1 skips the current user. With 3 accounts, UGM_1 and UGM_2 are written and
		// UGM_3 is set to null, which is where loadData stops reading.
		for( int i=1; i<count; i++ )
		{
			LoginUser u = mListData.get(i);
			sBuilder.setLength(0);
			sBuilder.append(u.user).append("\n").append(u.pw).append("\n").append(u.uid).append("\n")
			 .append(u.nickName).append("\n").append(u.accountId).append("\n").append(u.accountOpenId);
			
			prefers.setValue("UGM_"+i, sBuilder.toString());
		}
		//写入结束标志
		prefers.setValue("UGM_"+count, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		 // Back is consumed and routed through checkUserSwitch, so picking a row and then pressing
		 // back still switches accounts.
		 if( keyCode==KeyEvent.KEYCODE_BACK )
		 {
			 checkUserSwitch();
			 return true;
		 }
		 return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Header rows are subtracted; the footer "add user" row gives selIndex equal to the list
		// size and is ignored here, since its own click listener handles it.
		int selIndex = position - getListView().getHeaderViewsCount();
		if( selIndex >= mListData.size() )
			return;
		if( selIndex != mSelIndex )
		{
			mSelIndex = selIndex;
			mAdapter.notifyDataSetChanged();
		}
		//返回后,切换用户
		checkUserSwitch();
	}

	@Override
	public void onClick(View view) 
	{		
		switch(view.getId())
		{
		case R.id.back:
			checkUserSwitch();
			break;
		case R.id.submit:
			switchEditMode();
			break;
		case R.id.add_user:
			startActivity(new Intent(this, LoginChoiceAct.class).putExtra("LOGIN_FOR",LoginUser.LOGIN_FOR_USER_GROUP));
			if( mEditStatus )
				switchEditMode();
			break;
		case R.id.btn_del:
			// The tag is the row position the adapter sets in edit mode.
			int position = (Integer) view.getTag();
			accountDel(position);
			break;
		}
		
	}


	private void loadControls() 
	{
	  TextView submit = (TextView)findViewById(R.id.submit);
	  submit.setText("编辑");
	  submit.setOnClickListener(this);
	  findViewById(R.id.back).setOnClickListener(this);
	  findViewById(R.id.add_user).setOnClickListener(this);
	  mAdapter =new UserAdapter();
	  
	  loadData();
	 
	  mAdapter.setListItems(mListData);
      
	  View view = findViewById(R.id.layout_add_user);
      
	  //将"添加用户"移动到列表底部
      LinearLayout container = (LinearLayout)view.getParent();
      // The view is detached from its layout and its LinearLayout params converted to AbsListView
      // params for use as a list footer.
      container.removeView(view);
      
      LinearLayout.LayoutParams lParams=(LinearLayout.LayoutParams) view.getLayoutParams();
      if(lParams!=null)
      	view.setLayoutParams(new AbsListView.LayoutParams(lParams));
      
      ListView listView = getListView();
      listView.setFooterDividersEnabled(false);
      
      listView.addFooterView(view, null, true);
      setListAdapter(mAdapter);
	  
	}
	
	private void loadData()
	{
		mListData.add(CacheService.getLoginUser());
		
		Prefers prefers = Prefers.getPrefers();
		
		//读取账号(最多10个)
		for( int i=1; i<11; i++ )
		{
		  String acc_str = prefers.getValue("UGM_"+i);
		  if( acc_str==null )
			  break;
		  // Each entry must split on newlines into exactly 6 fields (user, password, uid,
		  // nickname, account id, open id); a missing or malformed entry ends the loop. A
		  // non-integer account id stays null, which makes LoginTask use plain name and password
		  // login.
		  String[] acc_arr = acc_str.split("\n");
		  if( acc_arr.length!=6 )
			  break;
		  
		  LoginUser user = new LoginUser();
		  
		  user.user = acc_arr[0];
		  user.pw = acc_arr[1];
		  user.uid = Helper.parseLong(acc_arr[2]);
		  user.nickName = acc_arr[3];
		  if( Helper.isInteger(acc_arr[4]) )
			  user.accountId = acc_arr[4];
		  user.accountOpenId = acc_arr[5];
		  
		  mListData.add(user);
		}
		
		
	}
	
	private void accountDel(int position)
	{
		// Removing the last account logs out entirely. If the selection is at or after the deleted
		// row it resets to 0; e.g. selected 2, delete 1, selection goes to row 0.
		mListData.remove(position);
		if( mListData.size()==0 )
		{
			BaseFrameUser.logout(this);
		}
		else
		{
			if( mSelIndex>=position )
			  mSelIndex =0;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void switchEditMode()
	{
		mEditStatus = !mEditStatus;
		mAdapter.notifyDataSetChanged();
		
		((TextView)findViewById(R.id.submit)).setText(mEditStatus?"完成":"编辑");
	}
	
	
	private void checkUserSwitch()
	{	
		 // Choosing the account already logged in (same uid) just closes the screen; otherwise a
		 // LoginTask starts unless one is already running.
		 LoginUser user = mListData.get(mSelIndex);
		 if( user.uid == CacheService.getUid() )
		 {
			 finish();
		 }
		 else if( mAsynTask==null ||  !mAsynTask.isActive() )
	     {
		  mAsynTask = new LoginTask();
          mAsynTask.execute();
	     }
	}
	
	private class LoginTask extends LoaderAsyncTask
	{	
		LoginUser loginUser;
		
		public LoginTask() {
			super(R.string.txt_user_switch, UserManageAct.this);
			// The chosen account is captured when the task is built.
			loginUser = UserManageAct.this.mListData.get(mSelIndex);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			UserService service = new UserService();
			mService = service;
			// Accounts without an account id log in with name and password only; others also send
			// the open id and account id.
			if( loginUser.accountId==null )
			   loginUser = service.login(loginUser.user, loginUser.pw);
            else
			    loginUser = service.login(loginUser.user, loginUser.pw, loginUser.accountOpenId, loginUser.accountId);
			
			if( loginUser!=null )
			{
				// On success the new login is cached and moved to index 0, which shifts the
				// previous current user to index 1 so onDestroy saves it.
				CacheService.getService().cacheUser(loginUser);
				//将登录用户放置到第一位
				UserManageAct.this.mListData.remove(mSelIndex);
				UserManageAct.this.mListData.add(0, loginUser);
				return true;
			}
			
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			
			boolean bFinish = true;
			if( result==null )
				result = Boolean.FALSE;
			
			if( result.booleanValue() )
			{
				mToastStr = "账号切换成功！";
				
				BaseFrameUser.loginSwitch(UserManageAct.this);
			}
			else
			{
			  mToastStr = "账号切换失败！";
			  // A server error is treated as the saved credentials no longer working: the account
			  // is deleted from the list and the screen stays open to show the result.
			  if( mService.isServerErr() )
			  {
				  mToastStr = "账号自动登录失败,请尝试重新添加账号";
				  accountDel(mSelIndex);
				  bFinish = false;
			  }
			}
				
			
			
			super.onPostExecute(result);
			
			if( bFinish )
			  finish();
		}
		
		
	}
	


//-------------------------------------------------
//                   Adapter
//-------------------------------------------------	
private class UserAdapter extends ListBaseAdapter<LoginUser> 
{
	   
	LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	

	public View getView(final int position, View convertView, ViewGroup parent) 
	{
	    ViewHolder holder;
	    if (convertView == null) 
	    {
		    holder = new ViewHolder();
		    convertView = mInflater.inflate(R.layout.user_manage_item, null);
		    holder.icon = (ImageView)convertView.findViewById(R.id.icon);
		    holder.title = (TextView)convertView.findViewById(R.id.title);
		    holder.btnDel = (Button)convertView.findViewById(R.id.btn_del);
		    holder.btnDel.setOnClickListener(UserManageAct.this);
		    holder.indicator = (ImageView)convertView.findViewById(R.id.enter_into);
		    
		    convertView.setTag(holder);
	    } 
	    else
	    {
		    holder = (ViewHolder) convertView.getTag();
		}
	    
	    final LoginUser item = getItem(position);

        holder.title.setText(item.nickName);
        if( mEditStatus )
        {
          // The position tag tells onClick which row's delete button was pressed.
          holder.btnDel.setTag(position);
          holder.btnDel.setVisibility(View.VISIBLE);
          holder.indicator.setVisibility(View.GONE);
        }
        else
        {
        	holder.btnDel.setVisibility(View.GONE);
        	holder.indicator.setVisibility(View.VISIBLE);
        }

        // Only the selected row shows its icon; INVISIBLE keeps the icon's space in the other
        // rows.
        holder.icon.setVisibility(position==mSelIndex? View.VISIBLE:View.INVISIBLE);
      
        return convertView;
	}
}

/**
 * Holds a row's child views on the row's tag so recycled rows skip findViewById.
 */
private class ViewHolder 
{
	 public ImageView icon;
	 public TextView title;
	 public Button btnDel;
	 public ImageView indicator;
}

}
