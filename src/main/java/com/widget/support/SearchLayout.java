/*
 * Search box whose button acts as "search" while the user is entering text and as "cancel"
 * otherwise. A text watcher flips isInSearchMode and the button label as text appears or goes. The
 * button, Enter key, searchTxt() and doSearch() all lead to search(), which reports the trimmed
 * text to the listener and saves it to the auto-complete history on a new thread.
 */
package com.widget.support;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.widget.R;
import com.widget.ViewHelper;
import com.widget.extend.TextCountExistWatcher;

/**
 * 实现输入框搜索效果，如果是直接搜索当输入字符时取消变成搜索，其他状态则取消
 */
public class SearchLayout extends LinearLayout implements View.OnClickListener {

    public EditText searchEdit;

    AutoCompletion autoCompletion;

    private TextView searchBtn;

    /**是否处于搜索状态**/
    boolean isInSearchMode;

    OnEventListener eventListener;

    private String searchingTxt;

    public SearchLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.search_panel, this);
        init();
    }

    public void setEventListener(OnEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setHint(String hint) {
        searchEdit.setHint(hint);
    }

    /**
     * 功能：直接输入搜索关键字进行搜索
     *
     * @param txt 搜索关键字
     */
    public void searchTxt(String txt) {
        // Non-empty text turns search mode on through onTextChanged, so the simulated click runs
        // search() rather than onCancel().
        searchEdit.setText(txt);
        searchEdit.clearFocus();
        onClick(searchBtn);
    }

    /**
     * 功能：设置为链接模式(不支持焦点获取)
     */
    public void setLinkMode() {
        searchEdit.setFocusable(false);
        searchBtn.setVisibility(View.GONE);
    }

    public void doSearch() {
        search();
    }

    /**
     * 功能：有无输入搜索关键字
     *
     * @return 有无输入搜索
     */
    public boolean isHasSearchTxt() {
        // Whitespace-only input counts as empty, matching search().
        return searchEdit.getText().toString().trim().length() > 0;
    }

    private void init() {
        searchEdit = (EditText)findViewById(R.id.edit_key);
        // Returning false lets the field still handle the key itself.
        searchEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    /* 回车触发搜索 */
                    search();
                }

                return false;
            }
        });
        searchBtn = (TextView)findViewById(R.id.btn_search);
        searchBtn.setOnClickListener(this);

        // The delete view is looked up and wired on first use; clicking it clears the text.
        searchEdit.addTextChangedListener(new TextCountExistWatcher() {

            View inputDel;

            @Override
            public void onExistChanged(boolean exist) {

                if (inputDel == null) {
                    inputDel = findViewById(R.id.input_del);
                    inputDel.setOnClickListener(SearchLayout.this);
                }

                inputDel.setVisibility(exist ? View.VISIBLE : View.GONE);

                isInSearchMode = exist;

                searchBtn.setText(exist ? "搜索" : "取消");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // After a search the mode is off while text remains, so no exist change fires; any
                // typed character switches back to search here.
                if (!isInSearchMode && count > 0) {
                    searchBtn.setText("搜索");
                    isInSearchMode = true;
                }
            }
        });
        autoCompletion = AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY);
        // The edit_key view in search_panel must be an AutoCompleteTextView, or this cast fails.
        autoCompletion.initKeyContainer((AutoCompleteTextView)searchEdit);

    }

    private void search() {
        final String text = searchEdit.getText().toString().trim();

        if (text.length() == 0) {
            Toast.makeText(getContext(), "请输入如搜索关键字", Toast.LENGTH_SHORT).show();
            return;
        }

        ViewHelper.hideSoftInput(searchEdit.getWindowToken());

        // The listener runs before the keyword is saved, and the save runs off the UI thread.
        if (eventListener != null) eventListener.onSearch(text);

        /* 保存搜索关键字到自动完成记录 */
        new Thread() {
            public void run() {
                autoCompletion.save(text);
            }
        }.start();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_search) {
            // The label returns to cancel after a search even if search() stopped on blank text.
            if (isInSearchMode) {
                search();
                searchBtn.setText("取消");
                isInSearchMode = false;
            } else {
                if (eventListener != null) eventListener.onCancel();
            }
        } else if (id == R.id.input_del) {
            searchEdit.setText(null);
        }
    }

    public interface OnEventListener {

        void onSearch(String text);

        /**
         * 非搜索状态下点击取消时触发
         */
        void onCancel();
    }
}
