/*
 * Shows the company screen and, through a tap counter on the action bar title, copies the app's
 * log files to external storage.
 */
package com.quatanix.setting;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.quatanix.R;
import com.widget.LibApp;
import com.widget.ViewHelper;
import com.widget.support.BaseActivity;
import com.widget.util.FileIO;

import java.io.File;

public class CorpActivity extends BaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_corp);
		setActionBarBack();
		setTitle(getString(R.string.title_activity_corp));
		this.getAtionBarView().findViewById(R.id.title).setOnClickListener(this);
		
	}
	 /**
	  * Counts title taps for the life of this activity instance and is never reset, so only the
	  * fourth tap copies; later taps do nothing.
	  */
	 int count;
	 
	public void onClick(View v) {
		count ++;
		// the fourth tap on the title copies the log files to external storage
		if(count == 4){
			Toast.makeText(CorpActivity.this, "hello.", Toast.LENGTH_SHORT).show();
			FileIO.copyFile(new File(LibApp.CACHE_DIR, "log.txt"), new File(Environment.getExternalStorageDirectory(), "aal.txt"));
			// The error file is copied only when ViewHelper returns one that exists.
			File errfile = ViewHelper.getSysException();
			if(errfile!=null && errfile.exists())
				FileIO.copyFile(errfile, new File(Environment.getExternalStorageDirectory(), "aaE.txt"));
		}
	}
	
	
	
}
