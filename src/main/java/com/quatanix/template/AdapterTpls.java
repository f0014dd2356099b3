/*
 * Lists Template items in a RecyclerView and opens TplDetailActivity when one is tapped. render
 * stores each normal row's Template as its view tag. One shared click listener reads that tag and
 * hands the template over through BeanCache before starting the activity.
 */
package com.quatanix.template;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.model.Template;
import com.widget.RecyBaseAdapter;
import com.widget.clientservice.BeanCache;
import com.widget.image.Gallery;

public class AdapterTpls extends RecyBaseAdapter<Template, AdapterTpls.ItemHolder> {
    Activity activityCur;
    public AdapterTpls(Activity activityCur) {
        setEmptyTip("还没有相应模板");
        this.activityCur=activityCur;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_NORMAL) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_tpl_item, parent, false);
            return new ItemHolder(root, viewType); 
        }
        // Rows of any other type take their view from the base adapter's getHoderView and get no
        // click listener or field lookups.
        return new ItemHolder(getHoderView(parent, viewType), viewType);
    }

    @Override
    public void onBindDataViewHolder(ItemHolder holder, int position) {
        holder.render(getItem(position));
    } 
    View.OnClickListener clickListener=new View.OnClickListener(){
        @Override
       public void onClick(View v) {
            // The cast relies on render having set the row's tag to its Template.
            BeanCache.get().put((Template)v.getTag());
            activityCur.startActivity(new Intent(activityCur,TplDetailActivity.class));
        };
    };
    public class ItemHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView detail;
        ImageView image;

        public ItemHolder(View itemView,int type) {
            super(itemView);
            if (type == TYPE_NORMAL) { 
                itemView.setOnClickListener(clickListener);
                title=(TextView) itemView.findViewById(R.id.title);
                detail=(TextView) itemView.findViewById(R.id.des);
                image=(ImageView) itemView.findViewById(R.id.profile);
            } 
        }
        /**
         * Only valid on holders built with TYPE_NORMAL, since other holders leave title, detail
         * and image unset.
         */
        public void render(Template t) { 
            itemView.setTag(t);
            this.title.setText(t.title);
            this.detail.setText(t.detail);
            Gallery.get().drawView(image, t);
        }
    }
}
