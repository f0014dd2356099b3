/*
 * Turns ParamObject rows into param_set_item views for the settings screens. Views are recycled
 * through a ViewHolder stored as the view's tag. Each call resets the title, the optional group
 * header and the description, then shows the control that matches the row's style: a checkbox for
 * check rows, the selected item's label plus an arrow for single choice, and only the arrow for
 * multi-choice and click rows. ItemCickListener and RewardSetAct find check, sel_value and des by
 * id inside these views, so those ids tie the classes together.
 */
package com.bravatro.weibo.set;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class SetAdapter extends ListBaseAdapter<ParamObject> {
	LayoutInflater mInflater;

	public SetAdapter(Context context) {
		mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.param_set_item, null);
			viewHolder = new ViewHolder();
			viewHolder.titleGroup = (TextView) convertView
					.findViewById(R.id.title_group);
			viewHolder.titleTv = (TextView) convertView
					.findViewById(R.id.title);
			viewHolder.desTv = (TextView) convertView.findViewById(R.id.des);
			viewHolder.checkBox = (ImageView) convertView
					.findViewById(R.id.check);
			viewHolder.selValue = (TextView) convertView
					.findViewById(R.id.sel_value);
			viewHolder.enterInto = (ImageView) convertView
					.findViewById(R.id.enter_into);
			convertView.setTag(viewHolder);
		} else {
			// Each branch below sets visibility both ways, because a recycled view keeps the state
			// of the row it showed before.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ParamObject object = getItem(position);
		if (object.groupTitle != null) {
			viewHolder.titleGroup.setText(object.groupTitle);
			viewHolder.titleGroup.setVisibility(View.VISIBLE);
		} else {
			viewHolder.titleGroup.setVisibility(View.GONE);
		}
		viewHolder.titleTv.setText(object.title);
		if (object.des != null) {
			viewHolder.desTv.setText(object.des);
			viewHolder.desTv.setVisibility(View.VISIBLE);
		} else {
			viewHolder.desTv.setVisibility(View.GONE);
		}
		if (object.style == ParamObject.STYLE_CHECK) {
			// Only a value of exactly 1 shows as ticked.
			viewHolder.checkBox.setSelected(object.value == 1);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.enterInto.setVisibility(View.GONE);
			viewHolder.selValue.setVisibility(View.GONE);
		} else if (object.style == ParamObject.STYLE_INTO_SINGLE) {
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.selValue.setVisibility(View.VISIBLE);
			// items[valueIndex] depends on setValueArr having run; valueIndex falls back to 0 when
			// the stored value is not in valueArr.
			viewHolder.selValue.setText(object.items[object.valueIndex]);
			viewHolder.enterInto.setVisibility(View.VISIBLE);
		} else if (object.style == ParamObject.STYLE_INTO_MULTI) {
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.selValue.setVisibility(View.GONE);
			viewHolder.enterInto.setVisibility(View.VISIBLE);
		} else if (object.style == ParamObject.STYLE_CLICK) {
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.enterInto.setVisibility(View.VISIBLE);
			viewHolder.selValue.setVisibility(View.GONE);
		}

		return convertView;
	}

}
