/*
 * Plays a template preview on a GLSurfaceView driven by a TplGLRenderer, sized to the template's
 * aspect ratio and redrawn only on requestRender. setTplReader has to be called before the view is
 * created; otherwise init logs an error and leaves the renderer and play controls unset. Renderer
 * callbacks are turned into Handler messages, so the poster, play button and time label change on
 * the handler's thread, with the latest time text carried in txtTime. The lifecycle methods pause
 * and resume the surface, stop playback on pause, and release the renderer on destroy.
 */
package com.quatanix.template;

import android.app.Fragment;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.widget.Logger;
import com.widget.ViewHelper;
import com.widget.image.Gallery;
import com.widget.image.VideoThumb;
import com.widget.video.tpl.PreviewPlayer;
import com.widget.video.tpl.TplGLRenderer;
import com.widget.video.tpl.TplReader;

/**
 * 模板预览界面
 * <p>TplReader 必须填充正确</p>
 */

public class TplPreviewFrag extends Fragment implements View.OnClickListener {
    TplReader tplReader;
    View.OnClickListener clickPlayListener;

    /**
     * Must be called before onCreateView, because init reads the reader while the view is being
     * built.
     */
    public void setTplReader(TplReader tplReader) {
        this.tplReader = tplReader;
    }

    /**
     * Called ahead of playToggle, and only for taps made while the preview is not playing.
     */
    public void setClickPlayListener(View.OnClickListener clickPlayListener) {
        this.clickPlayListener = clickPlayListener;
    }

    /**
     * Returns null until the view has been created with a reader set.
     */
    public PreviewPlayer getPreviewPlayer() {
        return glRenderer;
    }

    View fragView;
    private GLSurfaceView glSurfaceView;
    private TplGLRenderer glRenderer;

    ImageView posterView;
    ImageView playBtn;
    TextView timeView;

    /**
     * Message codes for the handler, one for each renderer callback.
     */
    final int MSG_WHAT_FRAME_TIME = 0;
    final int MSG_WHAT_FRAME_START = 1;
    final int MSG_WHAT_FRAME_OVER = 2;
    final int MSG_WHAT_FRAME_SURFACE_CREATE = 3;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.tpl_preview_frag, container, false);
        init(fragView);

        return fragView;
    }

    private void init(View view) {
        glSurfaceView = (GLSurfaceView) view.findViewById(R.id.gl_surfaceview);
        // Requests an OpenGL ES 2.0 context, which GLSurfaceView requires to be set before
        // setRenderer.
        glSurfaceView.setEGLContextClientVersion(2);
        if (tplReader == null) {
            Logger.e("tpl reader into previewfrag is null.");
            return;
        }

        // Height follows the template aspect ratio across ViewHelper.Width using integer math:
        // Width 1080, h 720 and w 1280 give 777600 / 1280 = 607 px.
        glSurfaceView.getLayoutParams().height = ViewHelper.Width * tplReader.h / tplReader.w;

        glRenderer = new TplGLRenderer(getActivity(), glSurfaceView, tplReader);
        glSurfaceView.setRenderer(glRenderer);
        // Frames are drawn only when requestRender is called, not continuously.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        initPlayView(view);
    }

    private void initPlayView(View view) {
        posterView = (ImageView) view.findViewById(R.id.poster);
        // The poster gets the surface's height so it can cover the surface until playback starts.
        posterView.getLayoutParams().height = ViewHelper.Width * tplReader.h / tplReader.w;
        posterView.setOnClickListener(this);
        // The poster image is a thumbnail of the template's base video.
        Gallery.get().drawView(posterView, new VideoThumb(tplReader.getBaseVideoPath()));

        glSurfaceView.setOnClickListener(this);

        timeView = (TextView) view.findViewById(R.id.time_info);
        playBtn = (ImageView) view.findViewById(R.id.play);

        final int frames = tplReader.frames;
        glRenderer.setOnFrameCall(new TplGLRenderer.OnFrameCall() {
            @Override
            public void onFrameSurfaceCreated() {
                handler.sendEmptyMessage(MSG_WHAT_FRAME_SURFACE_CREATE);
            }

            @Override
            public void onFrame(int index) {
                // index is split into whole thousands and a three-digit remainder, so 12345
                // becomes "12.345"; only the newest string is kept, so a message handled late
                // shows the latest value.
                txtTime = String.format("%02d.%03d", (index / 1000), (index % 1000));
                handler.sendEmptyMessage(MSG_WHAT_FRAME_TIME);
            }

            @Override
            public void onRenderStart() {
                handler.sendEmptyMessage(MSG_WHAT_FRAME_START);
            }

            @Override
            public void onFrameOver() {
                handler.sendEmptyMessage(MSG_WHAT_FRAME_OVER);
            }
        });
    }

    String txtTime;
    /**
     * Created without an explicit Looper, so it binds to the thread that builds the fragment, and
     * the view updates run there whatever thread invokes the renderer callbacks.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_FRAME_TIME:
                    timeView.setText(txtTime);
                    break;
                case MSG_WHAT_FRAME_START:
                    // Playback start hides both the poster and the play button; frame over brings
                    // back only the play button.
                    posterView.setVisibility(View.INVISIBLE);
                    playBtn.setVisibility(View.INVISIBLE);
                    break;
                case MSG_WHAT_FRAME_OVER:
                    playBtn.setVisibility(View.VISIBLE);
                    break;
                case MSG_WHAT_FRAME_SURFACE_CREATE:
                    // After the GL surface is created, the poster is shown over it again.
                    posterView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // glSurfaceView stays null only if the view was never created.
        if (glSurfaceView != null) {
            glSurfaceView.onResume();
            glSurfaceView.setKeepScreenOn(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (glSurfaceView != null) {
            // GLSurfaceView needs the host's pause and resume forwarded, and the screen is kept on
            // only while the fragment is resumed.
            glSurfaceView.onPause();
            glSurfaceView.setKeepScreenOn(false);
        }
        if (glRenderer != null) {
            // Stopping here and showing the play button means the user comes back to a stopped
            // preview with its play control visible.
            glRenderer.playStop();

            playBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (glRenderer != null) {
            glRenderer.release();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.gl_surfaceview || id == R.id.poster) {
            // NOTE 在播放状态下不执行点击事件
            if (clickPlayListener != null && !glRenderer.isPlaying()) {
                clickPlayListener.onClick(view);
            }
            // Toggles playback on every tap, whether or not the listener ran.
            glRenderer.playToggle();
        }
    }
}
