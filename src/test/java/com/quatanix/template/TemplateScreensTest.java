/*
 * Drives the template screens under Robolectric: browsing the template tab into a detail screen,
 * its tag list and package download; cropping a photo into a template slot and rendering it into a
 * draft; and seeking a template reader across frames. The first test goes through a local
 * StubServer used as the HTTP proxy, while the other two build the template directory on disk by
 * hand. Screens pass state through BeanCache (the Template, the TplReader, the Draft), so each
 * step reads back what the screen before it stored there.
 */
package com.quatanix.template;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kevin.crop.view.UCropView;
import com.quatanix.MainActivity;
import com.quatanix.R;
import com.quatanix.Screens;
import com.quatanix.create.CreateAct;
import com.quatanix.model.Draft;
import com.quatanix.model.FodderTplOpus;
import com.quatanix.model.Template;
import com.widget.clientservice.BeanCache;
import com.widget.util.FileIO;
import com.widget.video.tpl.TextureBox;
import com.widget.video.tpl.TplFrame;
import com.widget.video.tpl.TplReader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateScreensTest {

    /**
     * Builds a Template whose url ends in the given id, so templates 15 and 16 below get their own
     * download paths and their own getTplDir folders.
     */
    static Template template(int id) {
        Template t = new Template();
        t.id = id;
        t.title = "生日快乐";
        t.detail = "为朋友做一段生日祝福视频";
        t.tags = "祝福,生日";
        t.url = "http://service.app.example:8080/down/servlet/tpl/" + id;
        return t;
    }

    @Test
    public void templateTabLeadsToADetailWhosePackageIsFetched() throws Exception {
        // Port 0 leaves the port choice to StubServer.start; useAsProxy sends the app's HTTP
        // requests to this server for the length of the test.
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            MainActivity main = Screens.open(MainActivity.class, null);
            main.findViewById(R.id.bar_main_template).performClick();
            Screens.draw(main);
            // The grid lives in the TplIndexFragment added by the tab click, so the fragments are
            // searched for it; the copy into tpls gives the lambda below an effectively final
            // variable.
            RecyclerView grid = null;
            for (android.app.Fragment f : main.getFragmentManager().getFragments())
                if (f instanceof TplIndexFragment) grid = f.getView().findViewById(R.id.recycle_view);
            RecyclerView tpls = grid;
            // The list loads asynchronously, so the test polls until three items arrive and draws
            // again before reading any child views.
            Screens.waitFor(() -> tpls.getAdapter().getItemCount() == 3);
            Screens.draw(main);
            assertEquals("生日快乐", ((TextView) tpls.getChildAt(0).findViewById(R.id.title)).getText().toString());
            tpls.getChildAt(0).performClick();
            // Robolectric only records the intent the click started; Screens.open builds the
            // detail screen from that recorded intent.
            TplDetailActivity act = Screens.open(TplDetailActivity.class, shadowOf(main).getNextStartedActivity());
            assertEquals("为朋友做一段生日祝福视频", ((TextView) act.findViewById(R.id.tpl_detail)).getText().toString());
            RecyclerView works = act.findViewById(R.id.recycle_view);
            Screens.waitFor(() -> works.getAdapter().getItemCount() == 1);
            Screens.draw(act);
            assertEquals("生日快乐小雨", ((TextView) works.getChildAt(0).findViewById(R.id.title)).getText().toString());

            ViewGroup tags = act.findViewById(R.id.flow_tag);
            assertEquals("#祝福", ((TextView) tags.getChildAt(0)).getText().toString());
            // Child 0 showed "#祝福", so child 1 is the next tag; the extra carries the bare tag
            // without the leading "#".
            tags.getChildAt(1).performClick();
            Intent tag = shadowOf(act).getNextStartedActivity();
            assertEquals("生日", tag.getStringExtra("Tag"));
            TplsTagActivity tagAct = Screens.open(TplsTagActivity.class, tag);
            assertEquals("#生日#", ((TextView) tagAct.getAtionBarView().findViewById(R.id.title)).getText().toString());
            RecyclerView tagged = tagAct.findViewById(R.id.recycle_view);
            // The tag screen is checked through the adapter's getDataSize rather than
            // getItemCount.
            Screens.waitFor(() -> ((AdapterTpls) tagged.getAdapter()).getDataSize() == 1);
            Screens.draw(tagAct);
            assertEquals("生日快乐", ((TextView) tagged.getChildAt(0).findViewById(R.id.title)).getText().toString());

            act.findViewById(R.id.start_create).performClick();
            // The download runs in the background, so the test waits for the config screen to be
            // started and for the progress dialog to close.
            Screens.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
            Screens.progressClosed();
            Intent config = shadowOf(act).getNextStartedActivity();
            assertEquals(TplConfigActivity.class.getName(), config.getComponent().getClassName());
            // The package directory comes from the Template cached in BeanCache; each listed file
            // must have been written with content.
            String dir = BeanCache.get().get(Template.class).getTplDir();
            for (String f : new String[]{"config.json", "base.mp4.ok", "m1.ok", "config.draw.byt"})
                assertTrue(f, new File(dir + f).length() > 0);
            TplConfigActivity cfg = Screens.open(TplConfigActivity.class, config);
            assertEquals(1, ((ViewGroup) cfg.findViewById(R.id.layout_models)).getChildCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void slotIsCroppedAndRenderedIntoADraft() throws Exception {
        Template t = template(15);
        String dir = t.getTplDir();
        // Writes a config with a base video texture and one type-2 slot at a 9:16 ratio, so no
        // server is needed for this test.
        FileIO.writeFile("{\"ver\":1,\"w\":720,\"h\":1280,\"frames\":50,\"textures\":[{\"type\":0,\"file\":\"base.mp4\"},"
                + "{\"type\":2,\"file_model\":\"m1\",\"ratio\":\"9:16\",\"cord\":[0,0,0,1280,720,0,720,1280]}]}", dir + "config.json");
        // Empty marker files are enough here, unlike the first test, which checked that they have
        // content.
        for (String f : new String[]{"base.mp4.ok", "m1.ok", "config.draw.byt"}) new File(dir + f).createNewFile();
        BeanCache.get().put(t);
        // No intent is passed, so the screen works from the Template put into BeanCache just
        // above.
        TplDetailActivity act = Screens.open(TplDetailActivity.class, null);
        act.findViewById(R.id.start_create).performClick();
        Intent config = shadowOf(act).getNextStartedActivity();
        assertEquals(TplConfigActivity.class.getName(), config.getComponent().getClassName());
        TplReader reader = BeanCache.get().get(TplReader.class);
        // textures[1] is the slot from the config; it is read before the config screen opens, so
        // the later checks see what the screen writes into this same object.
        TextureBox slot = reader.textures[1];
        TplConfigActivity cfg = Screens.open(TplConfigActivity.class, config);
        assertEquals(1, ((ViewGroup) cfg.findViewById(R.id.layout_models)).getChildCount());

        // Clicking the poster points the slot at m1.crop and creates that file before any photo
        // has been picked.
        cfg.findViewById(R.id.poster).performClick();
        assertEquals("m1.crop", slot.file);
        assertTrue(new File(dir + "m1.crop").exists());

        ((UCropView) cfg.findViewById(R.id.crop_kevin)).getCropImageView().performClick();
        // The crop view asks for a photo with ACTION_PICK for a result; the result is delivered by
        // hand with receiveResult below.
        Intent pick = shadowOf(cfg).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(cfg.getFilesDir(), "photo.png");
        // 900x1600 already has the 9:16 shape, so the crop keeps the slot ratio: 900*16 = 14400 =
        // 1600*9, which is the equality checked on the decoded crop.
        Bitmap bmp = Bitmap.createBitmap(900, 1600, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3a7bd5);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cfg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Screens.draw(cfg);
        Bitmap cropped = BitmapFactory.decodeFile(dir + "m1.crop");
        assertEquals(cropped.getWidth() * 16, cropped.getHeight() * 9);

        // The right action-bar button renders the draft in the background; the screen finishes and
        // then starts CreateAct.
        cfg.getAtionBarView().findViewById(R.id.action_bar_txtR).performClick();
        Screens.waitFor(cfg::isFinishing);
        assertTrue(cfg.isFinishing());
        assertEquals(CreateAct.class.getName(), shadowOf(cfg).getNextStartedActivity().getComponent().getClassName());
        // The first fodder of the cached Draft carries the template id 15 and the tags copied from
        // the Template, and its video must sit inside the template directory.
        FodderTplOpus opus = (FodderTplOpus) BeanCache.get().get(Draft.class).fodders[0];
        assertEquals(15, opus.idTpl);
        assertEquals("祝福,生日", opus.tags);
        assertTrue(opus.getVideoPath(), opus.getVideoPath().startsWith(dir) && new File(opus.getVideoPath()).exists());
    }

    @Test
    public void previewSeekCrossesFramesWithMovingLayers() throws Exception {
        String dir = template(16).getTplDir();
        // Four frames in the config match the four frame records written into the draw data below.
        FileIO.writeFile("{\"ver\":1,\"w\":720,\"h\":1280,\"frames\":4,\"textures\":[{\"type\":0,\"file\":\"base.mp4\"}]}", dir + "config.json");
        // two frames with a moving layer, then empty ones (a layer's coordinates need Android's array-backed direct buffers)
        ByteBuffer draw = ByteBuffer.allocate(2 * 27 + 2 * 6).order(ByteOrder.LITTLE_ENDIAN);
        // The two moving frames get the times 0 and 40000.
        for (int i = 0; i < 2; i++)
            draw.putInt(i * 40000).putShort((short) 1).putShort((short) 0).put((byte) 1)
                    .putFloat(1.5f).putFloat(0).putFloat(0).putFloat(0).put((byte) 0).put((byte) 0);
        // The empty frames at 80000 and 120000 each have a zero count short and nothing after it.
        draw.putInt(80000).putShort((short) 0).putInt(120000).putShort((short) 0);
        try (FileOutputStream out = new FileOutputStream(dir + TplReader.DATA_FILE)) {
            out.write(draw.array());
        }
        // parseDir reads config.json and the DATA_FILE written above from the same directory.
        TplReader reader = TplReader.parseDir(dir);
        TplFrame frame = new TplFrame(reader.getBoxes());
        // Seeking to 80000 has to step over both 27-byte records; the next frame read then reports
        // exactly 80000.
        reader.seek(80000);
        assertTrue(reader.GetNextFrame(frame));
        assertEquals(80000, frame.frameTimeUs);
    }
}
