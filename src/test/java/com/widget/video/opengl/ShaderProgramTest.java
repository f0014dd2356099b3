/*
 * Builds every FilterType renderer in both rgb modes, the three mask textures, and the video and
 * bitmap textures. A GLES20 shadow records each attribute or uniform lookup that none of the
 * program's attached shaders declares, and that list must end up empty. The test then pairs the
 * video vertex shader with the mask fragment shader and expects construction to throw. The shadow
 * numbers shaders and programs from its map sizes and tags each source as vertex or fragment. It
 * judges a link only from those sources.
 */
package com.widget.video.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.opengl.GLES20;

import com.widget.R;
import com.widget.ViewHelper;
import com.widget.video.opengl.filter.FilterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's GLES20 shadow compiles and links nothing (every status is "ok"). This test's shadow keeps the
 * sources the engine hands to GL and answers from them what a driver would: a link fails when the fragment
 * shader reads a varying the vertex shader lacks or has no default float precision; a location is -1 for a
 * name the program does not declare.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShaderProgramTest.GlSources.class)
public class ShaderProgramTest {
    /**
     * Static, because the static locate in the shadow class adds to it. Each entry reads like
     * "uniform name", so a failure shows which lookup missed.
     */
    static final List<String> undeclared = new ArrayList<>();

    @Test
    public void everyFilterAndTextureLinksAndFindsTheNamesItBinds() {
        for (FilterType type : FilterType.values())
            for (boolean rgb : new boolean[]{false, true}) {
                FilterRenderer r = new FilterRenderer(type, rgb);
                r.setOutputSize(720, 1280);
                r.getFilterNow().adjust(30);
            }
        for (int type = 1; type <= 3; type++) new VideoMaskTexture(type);
        new VideoTexture();
        new BmpTexture();
        assertEquals(List.of(), undeclared);
        try {
            // The fragment shader reads a varying this vertex shader lacks, so the shadow reports
            // a failed link status.
            new ShaderProgram(ViewHelper.readRawTextFile(R.raw.video_vertex_shader), ViewHelper.readRawTextFile(R.raw.video_mask_fragment_shader));
            fail("a fragment shader reading a varying its vertex shader lacks must not link");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not link program"));
        }
    }

    @Implements(GLES20.class)
    public static class GlSources {
        /**
         * Maps shader id to its source. Ids are size + 1, so they run 1, 2, 3 as long as nothing
         * is removed.
         */
        static final Map<Integer, String> sources = new HashMap<>();
        /**
         * Maps program id to the ids of its attached shaders, numbered the same way as shaders.
         */
        static final Map<Integer, List<Integer>> attached = new HashMap<>();
        /**
         * Matches declarations such as "uniform mediump vec4 color;", where group 1 is uniform and
         * group 2 is color. Arrays like "vec4 a[2];" and comma lists like "float a, b;" do not
         * match, so such names go unseen.
         */
        static final Pattern DECL = Pattern.compile("\\b(attribute|uniform|varying)\\s+(?:(?:lowp|mediump|highp)\\s+)?\\w+\\s+(\\w+)\\s*;");

        @Implementation
        protected static int glCreateShader(int type) {
            int id = sources.size() + 1;
            // The tag lets glGetProgramiv tell the stages apart. It is needed because
            // glShaderSource appends to whatever the id holds.
            sources.put(id, type == GLES20.GL_VERTEX_SHADER ? "//vertex\n" : "//fragment\n");
            return id;
        }

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            // Appends rather than replaces, so a second call for the same shader concatenates both
            // sources.
            sources.put(shader, sources.get(shader) + source);
        }

        @Implementation
        protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
            // Every query on a shader, whatever pname, answers 1, so compiling never fails here.
            params[offset] = 1;
        }

        @Implementation
        protected static int glCreateProgram() {
            int id = attached.size() + 1;
            attached.put(id, new ArrayList<>());
            return id;
        }

        @Implementation
        protected static void glAttachShader(int program, int shader) {
            attached.get(program).add(shader);
        }

        @Implementation
        protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
            // If a program has two shaders of one stage, the last one attached is used. A missing
            // stage stays empty, and an empty fragment source fails the precision check.
            String vs = "", fs = "";
            for (int s : attached.get(program)) {
                if (sources.get(s).startsWith("//vertex")) vs = sources.get(s);
                else fs = sources.get(s);
            }
            // The precision check is on exact text: lowp, or spacing other than single spaces,
            // fails the link.
            boolean ok = fs.contains("precision mediump float;") || fs.contains("precision highp float;");
            // Only the fragment shader's varyings must appear in the vertex shader; extra vertex
            // varyings are ignored.
            for (String v : names(fs, "varying")) ok &= names(vs, "varying").contains(v);
            // Answered for any pname, not only the link status.
            params[offset] = ok ? 1 : 0;
        }

        @Implementation
        protected static int glGetAttribLocation(int program, String name) {
            // Any declared name gets location 1. Only the -1 answer is used to flag names that no
            // shader declares.
            return locate(program, "attribute", name);
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            return locate(program, "uniform", name);
        }

        static int locate(int program, String kind, String name) {
            // Searches all attached shaders, so a name declared in either stage counts as found.
            for (int s : attached.get(program))
                if (names(sources.get(s), kind).contains(name)) return 1;
            undeclared.add(kind + " " + name);
            return -1;
        }

        static List<String> names(String source, String kind) {
            List<String> out = new ArrayList<>();
            for (Matcher m = DECL.matcher(source); m.find(); )
                if (m.group(1).equals(kind)) out.add(m.group(2));
            return out;
        }
    }
}
