/*
 * Binds VOpus items to large rows with an inline video player, the author's nickname and avatar, a
 * description and a play count. onCreateViewHolder builds normal rows from opus_item_big and
 * leaves other types to the base class. onBindViewHolder fills a row and hooks the player's play
 * button to a local play counter. One shared clickListener reads the VOpus from the clicked view's
 * tag and opens either the opus detail or the author's page.
 */
package com.quatanix.show;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.Config;
import com.quatanix.R;
import com.quatanix.model.VOpus;
import com.quatanix.user.TaActivity;
import com.widget.LibApp;
import com.widget.RecyBaseAdapter;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;
import com.widget.support.FloatPlayer;
import com.widget.util.Helper;
import com.widget.video.player.Player;

/**
 * Like AdapterOpus, but each data row embeds a FloatPlayer together with the author's nickname and
 * avatar. The head count is passed unchanged to the base class.
 */
public class AdapterOpusBig extends RecyBaseAdapter<VOpus, AdapterOpusBig.ItemHoder>{

    public AdapterOpusBig(int headCount) {
        super(headCount);
    }

    @Override
    public ItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // Only TYPE_NORMAL inflates opus_item_big. Other types, such as the empty row, come from
        // getHoderView.
        if (viewType == TYPE_NORMAL) {
            v = LayoutInflater.from(LibApp.APP_CONTEXT).inflate(R.layout.opus_item_big, parent, false);
            return new ItemHoder(v, viewType);
        }else {
            return new ItemHoder(this.getHoderView(parent, viewType), viewType);
        }
    }

    @Override
    public void onBindViewHolder(final ItemHoder holder, int position) {
        // Unlike AdapterOpus, the base class binds only the empty row while isEmptyShow is set.
        // Other positions still bind data.
        if (isEmptyShow && getItemViewType(position) == TYPE_EMPTY) {
            super.onBindViewHolder(holder, position);
            return;
        }

        final VOpus data = getItem(position);
        // A position whose item is null is left unbound.
        if (data == null) return;
        // The player gets the video URL and the shared width-to-height scale, and then its poster
        // image is drawn from the item.
        holder.floatPlayer.set(data.video_url, Config.whScale);
        Gallery.get().drawView(holder.floatPlayer.getPosterImgView(), data);

        // The nickname and avatar are set only when the item carries a user.
        if (data.user != null) {
            holder.vNick.setText(data.user.nick_name);
            Gallery.get().drawView(holder.vProfile, data.user);
        }
        // The nickname and avatar views carry the item as their tag, so the shared listener can
        // open the author's page from either one.
        holder.vNick.setTag(data);
        holder.vProfile.setTag(data);
        holder.vCountPlay.setText(Helper.getCount(data.play_count));
        // Falls back to the detail text when the title is null.
        holder.vDes.setText(data.title == null ? data.detail : data.title);
        holder.itemView.setTag(data);

        // Replaced on every bind so the listener always updates the item and holder at the current
        // position.
        holder.floatPlayer.setOutterClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.play:
                    // count a play only when starting from the idle state
                    if (holder.floatPlayer.getCurrentState() == Player.STATE_IDLE) {
                        // The increment changes the item itself, so a later bind of the same item
                        // also shows the raised count.
                        data.play_count++;
                        holder.vCountPlay.setText(Helper.getCount(data.play_count));
                    }
                    break;
                }
            }
        });
    }

    /**
     * Serves three ids: the row root opens the opus detail, and the nickname and avatar open the
     * author's page. BaseActivity.getTop supplies the activity to launch from, since the adapter
     * holds no context.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.layout_item_opus:
                    VOpus opus = (VOpus) view.getTag();
                    OpusDetailAct.start(opus);
                    break;
                case R.id.nickname:
                case R.id.profile:
                    VOpus recom = (VOpus) view.getTag();
                    // Clicks on the author views are ignored when the tag is missing or the item
                    // has no user.
                    if (recom != null && recom.user != null) {
                        TaActivity.goTa(BaseActivity.getTop(),
                                recom.user.id, recom.user.nick_name);
                    }
                    break;
            }
        }
    };

    public class ItemHoder extends RecyclerView.ViewHolder {
        FloatPlayer floatPlayer;
        TextView vDes, vNick, vCountPlay;
        ImageView vProfile;

        public ItemHoder(View v, int viewType) {
            super(v);
            // Only normal holders get views and listeners. Other types keep null fields.
            if (viewType == TYPE_NORMAL) {
                floatPlayer = (FloatPlayer) v.findViewById(R.id.float_palyer);
                vDes = (TextView) v.findViewById(R.id.des);
                vNick = (TextView) v.findViewById(R.id.nickname);
                vProfile = (ImageView) v.findViewById(R.id.profile);
                vCountPlay = (TextView) v.findViewById(R.id.count_play);

                vNick.setOnClickListener(clickListener);
                vProfile.setOnClickListener(clickListener);

                v.setOnClickListener(clickListener);
            }
        }
    }
}
