/*
 * Robolectric tests of the search screen. The first runs without a server and checks four things:
 * a trimmed key is stored as the only history entry, a filter menu choice reaches the result
 * fragment's scope, history can replay a search, and history can be deleted. The second runs
 * against StubServer and checks which clip rows a key finds, by line text or by film name, and the
 * row shown when nothing matches. Results are read through SearchAct.resultFrag, which a back
 * press clears.
 */
package com.quatanix.creator;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.Screens;
import com.widget.RecyBaseAdapter;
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
        // Clearing the search-key history first lets the one-entry and history-count assertions
        // hold whatever earlier tests stored.
        AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY).clear();
        SearchAct act = Screens.open(SearchAct.class, null);
        ((EditText) act.findViewById(R.id.edit_key)).setText(" 海风 ");
        // The key was typed with spaces around it; both the stored history entry and searchTxt
        // hold the trimmed text.
        act.findViewById(R.id.btn_search).performClick();
        // History is written asynchronously, so the test polls until getAutos returns non-null.
        Screens.waitFor(() -> AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY).getAutos() != null);
        assertEquals(Arrays.asList("海风"), Arrays.asList(AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY).getAutos()));
        Screens.draw(act);
        assertNotNull(act.resultFrag);
        assertEquals("海风", act.resultFrag.searchTxt);

        TextView area = act.findViewById(R.id.video_area);
        area.performClick();
        // the areas are the built-in ones, or the stand-in's once a film search has loaded them
        android.widget.ListView menu = Screens.find(Screens.dialogWith(d -> Screens.find(d.getWindow().getDecorView(), android.widget.ListView.class) != null)
                .getWindow().getDecorView(), android.widget.ListView.class);
        // The label is taken from the menu's adapter before clicking, because which labels the
        // menu holds depends on earlier loads.
        String picked = String.valueOf(menu.getAdapter().getItem(2));
        Screens.clickMenu(2);
        assertEquals(picked, area.getText().toString());
        // The area choice lands in index 0 of searchSope and also marks the filter view as
        // selected.
        assertEquals(picked, act.resultFrag.searchSope[0]);
        assertTrue(area.isSelected());

        // A back press closes the result fragment and leaves resultFrag null.
        act.onBackPressed();
        assertNull(act.resultFrag);
        SearchAct again = Screens.open(SearchAct.class, null);
        ViewGroup history = again.findViewById(R.id.flow_history_key);
        assertEquals(1, history.getChildCount());
        assertEquals("海风", ((TextView) history.getChildAt(0)).getText().toString());
        // Tapping a history chip runs that search again.
        history.getChildAt(0).performClick();
        Screens.draw(again);
        assertEquals("海风", again.resultFrag.searchTxt);
        again.onBackPressed();
        // Deleting history empties the chip row, and getAutos then reports null instead of an
        // empty list.
        again.findViewById(R.id.del_history).performClick();
        assertEquals(0, history.getChildCount());
        assertNull(AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY).getAutos());
    }

    /** The text of a view in the result row at a position. */
    static String text(SearchAct act, RecyclerView list, int pos, int id) {
        return ((TextView) Screens.row(act, list, pos).findViewById(id)).getText().toString();
    }

    @Test
    public void searchFindsLinesByTheirWordsAndTheirFilmsName() throws Exception {
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            SearchAct act = Screens.open(SearchAct.class, null);
            EditText key = act.findViewById(R.id.edit_key);
            key.setText("海风");
            act.findViewById(R.id.btn_search).performClick();
            Screens.draw(act);
            RecyclerView list = act.resultFrag.getView().findViewById(R.id.recycle_view);
            // Results arrive asynchronously, so the test polls the adapter's data size.
            Screens.waitFor(() -> ((RecyBaseAdapter<?, ?>) list.getAdapter()).getDataSize() == 1);
            assertEquals("<<海边的夏天>>片段", text(act, list, 0, R.id.title));
            assertEquals("我喜欢你，像海风一样", text(act, list, 0, R.id.des));

            key.setText("星际快递"); // a film's name finds its lines (its films, on the 电影 tab: FodderScreensTest)
            act.findViewById(R.id.btn_search).performClick();
            Screens.waitFor(() -> ((RecyBaseAdapter<?, ?>) list.getAdapter()).getDataSize() == 2);
            // Both of the film's lines match by its name, and each row shows the film's title.
            assertEquals("<<星际快递>>片段", text(act, list, 1, R.id.title));
            assertEquals(Arrays.asList("您的包裹已送达火星", "宇宙那么大，我只送这一单"), Arrays.asList(text(act, list, 0, R.id.des), text(act, list, 1, R.id.des)));

            key.setText("无人知晓");
            act.findViewById(R.id.btn_search).performClick();
            Screens.waitFor(() -> ((RecyBaseAdapter<?, ?>) list.getAdapter()).getDataSize() == 0);
            Screens.draw(act);
            // With no results, the list's only child is a TextView holding the empty message.
            assertEquals("没有找到相关内容", ((TextView) list.getChildAt(0)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
