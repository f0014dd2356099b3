/*
 * Lists the templates that carry one tag, taken from the "Tag" intent extra, in a two-column grid
 * that LoadVideoTask fills page by page through AdapterTpls. The activity finishes if the extra is
 * missing. onClick handles only the three refresh controls.
 */
package com.quatanix.template;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quatanix.R;
import com.quatanix.rmi.TemplateService;
import com.widget.LoaderAsyncTask;
import com.widget.Logger;
import com.widget.RecyBaseAdapter;
import com.widget.ViewHelper;
import com.widget.support.BaseActivity;
import com.widget.support.SpaceItemDecoration;

/**
 * 标签相关的模板信息
 */

public class TplsTagActivity extends BaseActivity implements View.OnClickListener {

    AdapterTpls adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // TplDetailActivity passes the tag text with "#" removed, and the title adds the marks
        // back, so "travel" shows as "#travel#".
        tagParam = getIntent().getStringExtra("Tag");
        setTitle("#" + tagParam + "#");
        setActionBarBack();

        setRecycleContentView();

        if (tagParam == null) {
            Logger.w("no tag param is pass.");
            finish();
            return;
        }

        init();
    }

    private void init() {
        RecyclerView recyclerView = getRecyclerView();
        // getSpanSize reads the adapter only when the layout asks for spans, which happens after
        // the adapter is assigned below.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Normal items take one column each; every other row spans both columns.
                return adapter.getItemViewType(position) != RecyBaseAdapter.TYPE_NORMAL ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new AdapterTpls(this);
        recyclerView.setAdapter(adapter);

        // The half margin pads the list edges and is the gap between items.
        int marginHalf = ViewHelper.getDimension(R.dimen.marginHalf);
        recyclerView.setPadding(marginHalf, marginHalf, marginHalf, marginHalf);
        recyclerView.addItemDecoration(new SpaceItemDecoration(marginHalf));

        // First page load, passing 0 where refreshes pass the control's id.
        new LoadVideoTask(this, 0).execute();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.refresh:
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
                new LoadVideoTask(TplsTagActivity.this, view.getId()).execute();
                return;
            default:
                break;
        }
    }

    String tagParam;

    class LoadVideoTask extends LoaderAsyncTask {
        public LoadVideoTask(Context context, int itemId) {
            super(context, itemId);
            // The adapter must already exist here, which init ensures by creating it before
            // executing the first task.
            this.taskAdapter = adapter;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            mService = new TemplateService();
            // Each page is a search by tagParam, with the page position supplied by the base task.
            mListData = ((TemplateService) mService).searchTemlates(
                    getPageRowIndex(), true, tagParam);
            return mListData != null;
        }
    }
}
