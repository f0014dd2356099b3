/*
 * Checks the JSONProxy round trip of a Draft. Writing with Draft.FAST_JSON_FIELD keeps only the
 * listed top-level fields, while nested Fodder and editor-scheme objects keep all of theirs. Text
 * cut short parses to null.
 */
package com.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A draft as Draft.saveDraft writes it and Draft.loadDrafts reads it back. */
@RunWith(RobolectricTestRunner.class)
public class JSONProxyTest {

    @Test
    public void onlyTheDraftsListedFieldsAreWrittenWhileNestedObjectsKeepAllTheirs() {
        Draft d = new Draft();
        d.id = 1700000000000L;
        d.title = "海边的告白";
        // releaseID is not among the listed fields, so after the round trip it comes back as 0.
        d.releaseID = 42;
        Fodder f = new Fodder();
        f.text = "我喜欢你";
        f.video_begin = 60000;
        d.fodders = new Fodder[]{f};
        d.videoUris = new String[]{"/sdcard/clip.mp4"};
        d.getEditorScheme().setBgMusic("/sdcard/song.mp3");
        d.getEditorScheme().bgMusic.begin = 1500;
        String json = JSONProxy.toJSONString(d, Draft.FAST_JSON_FIELD);
        // Passing json as the message shows the written text when the check fails.
        assertFalse(json, json.contains("releaseID") || json.contains("srtfile") || json.contains("videoFinal"));
        Draft back = JSONProxy.parseObject(json, Draft.class);
        assertEquals(d.title, back.title);
        assertEquals(0, back.releaseID);
        assertEquals(60000, back.fodders[0].video_begin);
        assertEquals("我喜欢你", back.fodders[0].text);
        assertEquals(1500, back.getEditorScheme().bgMusic.begin);
        assertNull(JSONProxy.parseObject("{\"id\":17000000,\"title\":", Draft.class)); // a draft file cut short is skipped
    }
}
