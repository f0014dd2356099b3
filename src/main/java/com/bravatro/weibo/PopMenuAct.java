package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopMenuAct extends Activity implements View.OnClickListener {

	/**
	 * choices is a ';'-separated list. The pick comes back through onActivityResult under
	 * requestCode.
	 */
	public static void pop(Activity host, int requestCode,String choices) {
		Intent intent = new Intent(host, PopMenuAct.class).putExtra("Choices",
				choices);
		host.startActivityForResult(intent, requestCode);
		host.overridePendingTransition(R.anim.slide_in_down, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String choices = this.getIntent().getStringExtra("Choices");
		if (choices != null) {
			// A cancel entry is always added last. For example, "A;B" gives 3 items.
			choices += ";取消";
			arrItems = choices.split(";");
			// Eight or more items, cancel included, switch to the scrolling layout.
			if (arrItems.length >= 8) {
				this.setContentView(R.layout.pop_menu);
			} else {
				this.setContentView(R.layout.pop_menu_no_scroll);
			}
			loadControls();
		}
	}

	/** 接收需弹出的选项列表 */
	String[] arrItems;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch anywhere outside an item closes the menu without setResult, so the caller gets
		// RESULT_CANCELED.
		this.finish();
		return true;
	}

	private void loadControls() {
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.layout_pop_menu);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (String str : arrItems) {
			View v = inflater.inflate(R.layout.pop_menu_item, null);
			TextView tView = (TextView) v.findViewById(R.id.pop_menu_txt);
			tView.setText(str);
			tView.setOnClickListener(this);
			layout.addView(v);
		}
	}

	@Override
	public void onClick(View v) {
		if(v instanceof TextView){
			// The item's own text is returned as the Choice. Picking the cancel entry also gives
			// RESULT_OK.
			this.setResult(Activity.RESULT_OK,
					new Intent().putExtra("Choice", ((TextView) v).getText()));
		}
		this.finish();
	}
}
