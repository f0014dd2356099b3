/*
 * Binds Fodder items into RecyclerView rows showing an image, title, description, favorite count
 * and a cart toggle, while the base adapter supplies the other row types. One shared click
 * listener tells the two row targets apart by view id. The cart button adds the item to FodderCar
 * or removes it, notifies Monitor and updates the action-bar cart badge. Any other click stores
 * the item in BeanCache and opens FodderDetailAct. Bound items are kept as view tags so the
 * listener can read them back.
 */
package com.quatanix.creator;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.common.Monitor;
import com.quatanix.model.Fodder;
import com.quatanix.model.FodderCar;
import com.widget.LibApp;
import com.widget.RecyBaseAdapter;
import com.widget.clientservice.BeanCache;
import com.widget.extend.CountIndiImageView;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;
import com.widget.support.PopAnimST;
import com.widget.util.Helper;

public class AdapterFodderUsing extends RecyBaseAdapter<Fodder, AdapterFodderUsing.ItemHoder> {
    /**
     * Used for the description in search mode. Here it leaves the view untouched, so a subclass
     * must override it to fill that text.
     */
    protected void setDesTxt(TextView view, String text) {
    }
    private boolean inSearchMode=false;
    @Override
    public void setEmptyTip(int empty_res_id) {
        // Search mode is read from the empty-tip resource: only the search tip turns it on, and
        // any other tip turns it off.
        this.inSearchMode=empty_res_id==R.string.empty_tip_search;
        super.setEmptyTip(empty_res_id);
    }

    @Override
    public ItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemHoder hoder;
        if (viewType == TYPE_NORMAL) {
            View root = LayoutInflater.from(LibApp.APP_CONTEXT).inflate(R.layout.fodder_using_item, parent, false);
            hoder = new ItemHoder(root, viewType);
        } else {
            // Other view types take their view from the base adapter, and ItemHoder does not look
            // up row fields for them.
            hoder = new ItemHoder(getHoderView(parent, viewType), viewType);
        }
        return hoder;
    }

    @Override
    public void onBindViewHolder(ItemHoder hoder, int position) {
        int viewType = getItemViewType(position);
        // Empty rows have no item and no row fields, so the base adapter binds them.
        if (viewType == TYPE_EMPTY) {
            super.onBindViewHolder(hoder, position);
            return;
        }
        Fodder item = getItem(position);
        if (item == null) {
            return;
        }
        if (emptyIconRes == R.drawable.fav_empty_tip) {//收藏模式下被取消类就设置为已经收藏状态
            item.addFav();
        }
        hoder.title.setText(item.getTitle());
        if (!inSearchMode) {
            hoder.des.setText(item.text);
        } else {
            setDesTxt(hoder.des,item.text);
        }
        Gallery.get().drawView(hoder.profile,item);
        // The cart button is selected when FodderCar holds at least one entry for this id.
        boolean inCar = FodderCar.get().countExist(item.id) > 0;
        hoder.viewAddCar.setSelected(inCar);
        // A count of zero or less shows an empty label instead of 0.
        hoder.count_fav.setText(item.favorited_count > 0 ? Helper.getCount(item.favorited_count) : "");

        // Tags are reset on every bind; otherwise a recycled holder would hand the previous item
        // to clicks.
        hoder.viewAddCar.setTag(item);
        hoder.itemContent.setTag(item);
    }

    public AdapterFodderUsing(int headCount) {
        super(headCount);
    }

    /**
     * One listener is shared by all holders. It reads the current item from the clicked view's
     * tag.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = BaseActivity.getTop();
            // The default label comes first, but Java still matches add_car by value. The break
            // keeps the detail path from falling through into the cart code.
            switch (v.getId()) {
                //点击整个item视图跳转到详情页(素材详情页面)，并将素材放入提交方法中put进去
                default :   //将素材内容的文本显示视图  itemContent  包含到此方法中，以便于触发
                    Fodder fodder_ = (Fodder) v.getTag();
                    BeanCache.get().put(fodder_);
                    // BeanCache receives the item before the detail activity starts.
                    activity.startActivity(new Intent(activity, FodderDetailAct.class));
                    break;
                //素材视图的加入购物车按钮，点击后加入或移出购物车
                case R.id.add_car:
                    Fodder fodder = (Fodder) v.getTag();
                    // Toggles cart membership.
                    if (FodderCar.get().countExist(fodder.id) > 0) {
                        FodderCar.get().removeFromCar(fodder);
                        v.setSelected(false);
                        checkFodderCarIndi();
                        Monitor.get().notifyEvent(Monitor.TARGET_FODDERCAR, Monitor.ACTION_DEL, fodder);
                    } else {
                        FodderCar.get().addToCar(fodder);
                        v.setSelected(true);
                        Monitor.get().notifyEvent(Monitor.TARGET_FODDERCAR, Monitor.ACTION_ADD, fodder);
                        BaseActivity top = BaseActivity.getTop();
                        if (top != null) {
                            View plane = top.findViewById(R.id.recycle_view);
                            View iconView = top.getAtionBarView();
                            // The flying animation and badge refresh run only when the top
                            // activity has the list view and a visible right action-bar icon.
                            // Otherwise the item is added without them.
                            if (plane != null && iconView != null && (iconView = iconView.findViewById(R.id.action_bar_iconR)) != null&&iconView.getVisibility()==View.VISIBLE) {
                                iconView.setSelected(true);
                                PopAnimST animST = new PopAnimST(v, v, iconView, R.drawable.indi_anim_add_to_car);
                                animST.show();
                                checkFodderCarIndi();
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Sets the badge on the top activity's right action-bar icon to FodderCar's current count.
     * Nothing happens if there is no top activity or no action-bar view.
     */
    public static void checkFodderCarIndi() {
        BaseActivity activity = BaseActivity.getTop();
        if (activity != null) {
            View iconView = activity.getAtionBarView();
            if (iconView != null) {
                ((CountIndiImageView) iconView.findViewById(R.id.action_bar_iconR)).setNum(FodderCar.get().getCount());
            }
        }
    }

    public class ItemHoder extends RecyclerView.ViewHolder {
        public ImageView profile;
        public TextView title, des;
        public View viewAddCar;
        public TextView count_fav;
        public View itemContent;

        public ItemHoder(View itemView, int viewType) {
            super(itemView);

            // Only the normal view type looks up its fields. For other types they stay null.
            if (viewType == TYPE_NORMAL) {
                this.profile = (ImageView) itemView.findViewById(R.id.profile);
                title = (TextView) itemView.findViewById(R.id.title);
                des = (TextView) itemView.findViewById(R.id.des);
                viewAddCar = itemView.findViewById(R.id.add_car);
                // The button and the row root share clickListener. The root's id is not add_car,
                // so its clicks take the default branch.
                viewAddCar.setOnClickListener(clickListener);
                count_fav = (TextView) itemView.findViewById(R.id.fav_count);
                itemView.setOnClickListener(clickListener);
                // itemContent is the row root itself, so tagging it sets the tag that root clicks
                // read.
                this.itemContent = itemView;
            }
        }
    }

}
