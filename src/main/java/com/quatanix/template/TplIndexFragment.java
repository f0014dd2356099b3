/*
 * Shows recommended templates in a two-column grid inside a RecycleViewFragment, loading pages
 * through LoadVideoTask into RecyAdapter. Each card, when bound, shows a title, a detail and an
 * image. When tapped, it puts its Template into BeanCache and opens TplDetailActivity, which reads
 * the Template back from there. The fragment's own onClick handles only the refresh controls.
 */
package com.quatanix.template;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.model.Template;
import com.quatanix.rmi.TemplateService;
import com.widget.GlobalHandler;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.Session;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.image.Gallery;
import com.widget.support.RecycleViewFragment;
import com.widget.support.SpaceItemDecoration;

/**
 * template index fragment
 */

public class TplIndexFragment extends RecycleViewFragment implements View.OnClickListener {
    private GridLayoutManager layoutManager;
    private RecyAdapter adapter;

    @Override
    protected void onViewCreated() {
        RecyclerView recyclerView = getRecyclerView();
        layoutManager = new GridLayoutManager(hostActivity, 2);

        recyclerView.setLayoutManager(layoutManager);

        adapter = new RecyAdapter();
        recyclerView.setAdapter(adapter);

        // The same half margin pads the list edges and is the gap SpaceItemDecoration puts between
        // cards.
        int marginHalf = ViewHelper.getDimension(R.dimen.marginHalf);
        recyclerView.setPadding(marginHalf, marginHalf, marginHalf, marginHalf);
        recyclerView.addItemDecoration(new SpaceItemDecoration(marginHalf));

        // First page load, passing 0 where onClick passes the id of the refresh control that was
        // used.
        new LoadVideoTask(getActivity(), 0).execute();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.refresh:
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
                new LoadVideoTask(getActivity(), view.getId()).execute();
                return;
            default:
                break;
        }
    }

    private void mockTest() {
        GlobalHandler.get().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutManager.findViewByPosition(5).performClick();

                Session.get().set("test", true);
            }
        },50);
    }

    /**
     * Fetches one page of recommended templates. The constructor captures adapter, so a task built
     * before onViewCreated has created the adapter would get null.
     */
    class LoadVideoTask extends LoaderAsyncTask {
        public LoadVideoTask(Context context, int itemId) {
            super(context, itemId);
            taskAdapter = adapter;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            mService = new TemplateService();
            mListData = ((TemplateService) mService).listRecomTemlates(getPageRowIndex(), isClickRefresh());
            return mListData != null;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);
        }
    }

    public class RecyAdapter extends RecyBaseAdapter<Template, ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_tpl_item, parent, false);
            return new ItemHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.render(getItem(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports TYPE_NORMAL, so all cards share one layout.
            return TYPE_NORMAL;
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView detail;
        ImageView image;

        public ItemHolder(View itemView, int viewType) {
            super(itemView);
            // render replaces this listener with a per-item one, so tapping a bound card opens the
            // detail screen instead of reaching the fragment's onClick.
            itemView.setOnClickListener(TplIndexFragment.this);

            title = (TextView) itemView.findViewById(R.id.title);
            detail = (TextView) itemView.findViewById(R.id.des);
            image = (ImageView) itemView.findViewById(R.id.profile);
        }

        public void render(final Template item) {
            // The Template is also kept as the view's tag.
            itemView.setTag(item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // BeanCache is the hand-off: TplDetailActivity reads the Template from it and
                    // finishes if none is there.
                    BeanCache.get().put(item);
                    startActivity(new Intent(getActivity(),TplDetailActivity.class));
                }
            });

            title.setText(item.title);
            detail.setText(item.detail);

            Gallery.get().drawView(image, item);
        }
    }

}
