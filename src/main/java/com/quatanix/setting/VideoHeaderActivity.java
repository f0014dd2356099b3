/*
 * Edits the shared MovieTitle settings for a video's opening titles: the director text and whether
 * time and location are shown. onCreate loads the shared instance and fills the controls.
 * onDestroy reads the controls back, copies only the values that differ and writes the object to
 * JSON once if any changed.
 */
package com.quatanix.setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.quatanix.R;
import com.quatanix.model.MovieTitle;
import com.quatanix.view.SwitchView;
import com.widget.support.BaseActivity;

public class VideoHeaderActivity extends BaseActivity {

    MovieTitle movieTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_header);
        setTitle("片头设置");
        setActionBarBack();

        // getThis supplies the instance that this screen both shows and later updates.
        movieTitle = MovieTitle.getThis();
        init();
    }

    private void init() {
        ((EditText)findViewById(R.id.actor_edit)).setText(movieTitle.director);
        ((SwitchView)findViewById(R.id.time_switch)).setOpened(movieTitle.isShowTime);
        ((SwitchView)findViewById(R.id.position_switch)).setOpened(movieTitle.isShowLocation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The text is trimmed before the comparison, so adding only surrounding whitespace does
        // not count as an edit.
        String director = ((EditText)findViewById(R.id.actor_edit)).getText().toString().trim();
        boolean isDirty = false;
        if (!director.equals(movieTitle.director)) {
            isDirty = true;
            movieTitle.director = director;
        }

        boolean showTime = ((SwitchView)findViewById(R.id.time_switch)).isOpened();
        if (showTime != movieTitle.isShowTime) {
            isDirty = true;
            movieTitle.isShowTime = showTime;
        }

        boolean showLocation = ((SwitchView)findViewById(R.id.position_switch)).isOpened();
        if (showLocation != movieTitle.isShowLocation) {
            isDirty = true;
            movieTitle.isShowLocation = showLocation;
        }

        // Saving only when a field changed avoids rewriting the JSON on every exit.
        if (isDirty) {
            movieTitle.saveToJson();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like back, so it reaches onDestroy and its save in the same
            // way.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
