/*
 * Plays one video full screen in a FloatPlayer and closes itself when playback completes, when the
 * root layout or the player's back button is tapped, or at once when the intent has no "Url"
 * extra.
 */
package com.quatanix.common;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quatanix.Config;
import com.quatanix.R;
import com.widget.support.BaseActivity;
import com.widget.support.FloatPlayer;
import com.widget.video.OnCompleteListener;

public class PlayAct extends BaseActivity implements View.OnClickListener {
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSysNavigatorBar(w);
        setContentView(R.layout.play_alone_act);
        url = getIntent().getStringExtra("Url");
        // Finishing before init runs means the player is never handed a null source.
        if (url == null) {
            finish();
            return;
        }
        init();
    }

    private void init() {
        FloatPlayer fPlayer = findViewById(R.id.float_palyer);
        fPlayer.set(url, Config.whScale);
        fPlayer.findViewById(R.id.fullscreen).setVisibility(View.GONE);
        fPlayer.play();
        findViewById(R.id.layout_root).setOnClickListener(this);
        fPlayer.findViewById(R.id.player_back).setOnClickListener(this);
        fPlayer.setBackShowNotfull(true);
        fPlayer.setOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete() {
                finish();
            }
        });
    }

    /**
     * Shared by the root layout and the player's back button, so a tap on either closes the
     * screen.
     */
    @Override
    public void onClick(View view) {
        finish();
    }
}
