package com.quatanix.creator;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.Screens;
import com.widget.support.AutoCompletion;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {

    @Test
    public void searchKeepsTheKeyAndFilters() throws Exception {
        AutoCompletion.getInstance(1).clear();
        SearchAct act = Screens.open(SearchAct.class, null);
        ((EditText) act.findViewById(R.id.edit_key)).setText(" 海风 ");
        act.findViewById(R.id.btn_search).performClick();
        Screens.waitFor(() -> AutoCompletion.getInstance(1).getAutos() != null);
        assertEquals(Arrays.asList("海风"), Arrays.asList(AutoCompletion.getInstance(1).getAutos()));
        Screens.draw(act);
        assertNotNull(act.resultFrag);
        assertEquals("海风", act.resultFrag.searchTxt);

        TextView area = act.findViewById(R.id.video_area);
        area.performClick();
        Screens.clickMenu(2);
        assertEquals("港台", area.getText().toString());
        assertEquals("港台", act.resultFrag.searchSope[0]);
        assertTrue(area.isSelected());

        act.onBackPressed();
        assertNull(act.resultFrag);
        SearchAct again = Screens.open(SearchAct.class, null);
        ViewGroup history = again.findViewById(R.id.flow_history_key);
        assertEquals(1, history.getChildCount());
        assertEquals("海风", ((TextView) history.getChildAt(0)).getText().toString());
        history.getChildAt(0).performClick();
        Screens.draw(again);
        assertEquals("海风", again.resultFrag.searchTxt);
        again.onBackPressed();
        again.findViewById(R.id.del_history).performClick();
        assertEquals(0, history.getChildCount());
        assertNull(AutoCompletion.getInstance(1).getAutos());
    }
}
