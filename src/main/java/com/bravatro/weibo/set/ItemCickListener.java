/*
 * Applies a tap on a settings row according to its ParamObject style. A check row flips in place,
 * a single-choice row opens a radio dialog, and a multi-choice row opens a checkbox dialog whose
 * picks are combined into one bit mask. Check rows write under key; choice rows write under key if
 * it is set, else under keyIndex if that is zero or more, and rows with neither only update the
 * ParamObject. The public changed flag records that a value was altered, so a caller can decide
 * whether to save.
 */
package com.bravatro.weibo.set;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.config.Prefers;

public class ItemCickListener {
	/**
	 * 参数值是否改变了
	 */
	public boolean changed;

	public void onClick(final ParamObject paramObject, final View v,
			Context context) {
		if (paramObject.style == ParamObject.STYLE_CHECK) {
			ImageView checkbox = (ImageView) v.findViewById(R.id.check);
			// The checkbox's selected state is flipped first, and the stored value is then read
			// back from it as 1 or 0.
			checkbox.setSelected(!checkbox.isSelected());
			paramObject.value = checkbox.isSelected() ? 1 : 0;
			if (paramObject.isSharePreference) {
				Prefers.getPrefers().setSharePreference(new String[] { paramObject.key },
						new Integer[] { paramObject.value });
			}
			Prefers.getPrefers().setValue(paramObject.key, paramObject.value);
			changed = true;
		} else if (paramObject.style == ParamObject.STYLE_INTO_SINGLE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AlertDialog alertDialog = builder.setSingleChoiceItems(paramObject.items, paramObject.valueIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// valueIndex is updated before the save, so the sel_value label below and
					// later readers of this ParamObject see the new pick.
					paramObject.valueIndex = which;
					if (paramObject.key != null) {
						Prefers.getPrefers().setValue(paramObject.key, paramObject.valueArr[which]);
					} else if (paramObject.keyIndex >= 0) {
						Prefers.getPrefers().setValue(paramObject.keyIndex, paramObject.valueArr[which]);
					}
					dialog.dismiss();
					TextView textView = (TextView) v.findViewById(R.id.sel_value);
					textView.setText(paramObject.items[paramObject.valueIndex]);
					changed = true;
				}
			}).setTitle(paramObject.title).setNeutralButton("取 消", null)
					.create();
			alertDialog.show();
		} else if (paramObject.style == ParamObject.STYLE_INTO_MULTI) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AlertDialog alertDialog = builder.setMultiChoiceItems(paramObject.items, paramObject.checkItems, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// checkItems changes as each box is ticked, before the confirm button is
					// pressed.
					paramObject.checkItems[which] = isChecked;
				}
			}).setTitle(paramObject.title).setNeutralButton("确 定",
			// 点击
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 遍历checkItems，把选中项对应的值合并起来
							int value = 0;
							// Each ticked item ORs in its valueArr entry. With values {1,2,4} and
							// the first and last items ticked, the result is 1|4 = 5.
							for (int i = paramObject.checkItems.length - 1; i > -1; i--) {
								if (paramObject.checkItems[i]) {
									value |= paramObject.valueArr[i];
								}
							}
							if (paramObject.key != null) {
								Prefers.getPrefers().setValue(paramObject.key, value);
							} else if (paramObject.keyIndex >= 0) {
								Prefers.getPrefers().setValue(paramObject.keyIndex, value);
							}
							changed = true;
						}
					}).create();
			alertDialog.show();
		}
	}

}
