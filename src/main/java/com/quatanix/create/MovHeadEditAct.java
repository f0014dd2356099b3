/*
 * Lets the user edit the movie's opening title: the name, the director, and whether to show the
 * time and the location. Values come from MovieTitle.getThis(). Four list rows are bound to them,
 * and while binding the adapter stores each row's input view in a field of the activity. Tapping
 * the action bar's right-hand text reads those fields back into the MovieTitle, saves it as JSON
 * and closes the page.
 */
package com.quatanix.create;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.model.MovieTitle;
import com.quatanix.view.SwitchView;
import com.widget.RecyBaseAdapter;
import com.widget.extend.DividerDecoration;
import com.widget.support.BaseActivity;

/**
 * 影片片头设置页
 */
public class MovHeadEditAct extends BaseActivity implements View.OnClickListener {
    MovieTitle movieTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mov_head_edit);
        setActionBarBack();
        setTitle("编辑片头");
        setActionBarTxtR("完成");
        init();
    }

    private void init() {
        RecyclerView recycleView = (RecyclerView) findViewById(R.id.recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleView.setLayoutManager(layoutManager);
        recycleView.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL ,  getResources().getDrawable(R.drawable.divider)));
        recycleView.setAdapter(new RecyAdapter());
        // Every row bind reads this shared instance, and the finish tap writes to it.
        this.movieTitle = MovieTitle.getThis();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.action_bar_txtR:
                // Text fields are trimmed before saving, while the two switches are saved as on or
                // off.
                movieTitle.movName = editName.getText().toString().trim();
                movieTitle.director = editDirector.getText().toString().trim();
                movieTitle.isShowTime = switchTime.isOpened();
                movieTitle.isShowLocation = switchPos.isOpened();
                movieTitle.saveToJson();
                finish();
                break;
        }
    }

    /**
     * Filled in by onBindViewHolder, so onClick can read the current inputs without going through
     * the list.
     */
    EditText editName, editDirector;
    SwitchView switchTime, switchPos;
    /**
     * The row order here sets which input each position binds to: 0 and 1 are text fields, 2 and 3
     * are switches.
     */
    String[]titles = {"片名","导演","时间","位置"};
    public class RecyAdapter extends RecyBaseAdapter<String, ItemHolder> {
        boolean first =true;
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(MovHeadEditAct.this).inflate(R.layout.mov_head_edit_item, parent,false);
            return new ItemHolder(layout);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.title.setText(titles[position]);
            if(position==0){//编辑名称
                holder.editText.setText(movieTitle.movName);
                editName=holder.editText;
            }else if(position==1){//编辑导演
                holder.editText.setText(movieTitle.director);
                editDirector=holder.editText;
            }else if(position==2){//时间
                // INVISIBLE rather than GONE keeps the text field's space, so switch rows keep the
                // same layout as text rows.
                holder.editText.setVisibility(View.INVISIBLE);
                switchTime=holder.switchView;
                switchTime.setOpened(movieTitle.isShowTime);
                switchTime.setVisibility(View.VISIBLE);
            }else {//位置
                holder.editText.setVisibility(View.INVISIBLE);
                switchPos=holder.switchView;
                switchPos.setOpened(movieTitle.isShowLocation);
                switchPos.setVisibility(View.VISIBLE);
            }
            // Runs only once, so later rebinds of row 0 do not move the cursor again. The
            // selection index is the length of the text just set, so it always lies within that
            // text.
            if (first && position==0 && movieTitle.movName!=null) {//第一次将光标移动到文字末尾
                holder.editText.setSelection(movieTitle.movName.length());
                first=false;
            }
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private EditText editText;
        private SwitchView switchView;
        public ItemHolder(LinearLayout convertView) {
            super(convertView);
            // Children are taken by index, so the item layout must keep the order title, text
            // field, switch.
            title = (TextView) convertView.getChildAt(0);
            editText = (EditText) convertView.getChildAt(1);
            switchView = (SwitchView) convertView.getChildAt(2);
        }
    }
}
