package com.widget.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** vdata: request parameters encoded by the weibo client's GenericService, bodies and the URL salt decoded by its parsers. */
@RunWith(RobolectricTestRunner.class)
public class VlkCodeTest {

    @Test
    public void decodesWhatItEncodedAndRefusesWhatIsNotVdata() {
        vlk_code code = new vlk_code(); // no native library here: the all-zero key, as the code's own check leaves it
        String params = "Kvlk&uid=12&nick=小雨&text=今天的天气很好，我们去海边拍一段视频吧&vlk";
        String wire = code.encode(params.getBytes(StandardCharsets.UTF_8));
        assertEquals("6V5aoh+AhiDcadQLTvewNg==", code.encode("salt=vlook".getBytes(StandardCharsets.UTF_8))); // the wire form the servers share
        assertEquals(params, new String(code.decode(wire), StandardCharsets.UTF_8));
        // a body typed application/x-vdata, and a salt inside XML: line-wrapped Base64 with white space around it
        String wrapped = "\n  " + Base64.getMimeEncoder().encodeToString(Base64.getDecoder().decode(wire)) + "\n";
        assertEquals(params, code.decode(wrapped.getBytes(StandardCharsets.US_ASCII)));
        assertNull(code.decode("not vdata!"));
        assertNull(code.decode(wire.substring(0, 20))); // cut short: not whole cipher blocks
    }
}
