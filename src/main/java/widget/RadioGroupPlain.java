/*
 * Adds nothing to RadioGroup except restricting the views to TextViews.
 */
package widget;

import android.widget.TextView;

/**
 * 文字单选组：选中状态由TextView的selected状态表现
 */
public class RadioGroupPlain extends RadioGroup {

	public RadioGroupPlain(TextView[] radios, int select) {
		super(radios, select);
	}
}
