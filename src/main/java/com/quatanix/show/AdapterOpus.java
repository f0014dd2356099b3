/*
 * Binds VOpus items to simple list rows that show the title, detail, cover image and like and play
 * counts, and a tap opens the item's detail screen. View types other than TYPE_NORMAL are created
 * through getHoderView and bound by RecyBaseAdapter.
 */
package com.quatanix.show;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.model.VOpus;
import com.widget.LibApp;
import com.widget.RecyBaseAdapter;
import com.widget.image.Gallery;

public class AdapterOpus extends RecyBaseAdapter<VOpus, AdapterOpus.ItemHoder>{

    @Override
    public ItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // Normal rows use opus_item. Any other type gets its view from the base class.
        if (viewType == TYPE_NORMAL) {
            v = LayoutInflater.from(LibApp.APP_CONTEXT).inflate(R.layout.opus_item, parent, false);
            return new ItemHoder(v, viewType);
        }else {
            return new ItemHoder(this.getHoderView(parent, viewType), viewType);
        }
    }

    @Override
    public void onBindViewHolder(ItemHoder holder, int position) {
        // While the empty state is shown, every position is bound by the base class, unlike
        // AdapterOpusBig, which delegates only the empty row.
        if (isEmptyShow) {
            super.onBindViewHolder(holder, position);
            return;
        }

        VOpus data = getItem(position);
        // A position whose item is null is left unbound.
        if (data == null) return;
        holder.title.setText(data.title);
        holder.des.setText(data.detail);
        Gallery.get().drawView(holder.profile, data);
        holder.countLike.setText(String.valueOf(data.like_count));
        holder.countPlay.setText(String.valueOf(data.play_count));

        // The item is stored as the row's tag so the one shared clickListener can tell which opus
        // was tapped.
        holder.itemView.setTag(data);
    }

    /**
     * One listener serves every normal row and reads the VOpus from the tag set in
     * onBindViewHolder.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            VOpus opus = (VOpus) view.getTag();
            OpusDetailAct.start(opus);
        }
    };

    public class ItemHoder extends RecyclerView.ViewHolder {
        public ImageView profile;
        public TextView title, des, countPlay, countLike;

        public ItemHoder(View v, int viewType) {
            super(v);
            // Only normal holders look up views. Other holders keep null fields and must not be
            // given row data.
            if (viewType == TYPE_NORMAL) {
                profile = (ImageView) v.findViewById(R.id.profile);
                title = (TextView) v.findViewById(R.id.title);
                des = (TextView) v.findViewById(R.id.des);
                countPlay = (TextView) v.findViewById(R.id.count_play);
                countLike = (TextView) v.findViewById(R.id.count_like);

                v.setOnClickListener(clickListener);
            }
        }
    }
}
