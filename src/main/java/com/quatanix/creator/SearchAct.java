/*
 * Hosts a search screen made of a search bar, two tabs and two fragments: a keys fragment shown
 * first and a result fragment added over it on the first search. Fragments are looked up by their
 * class simple name, so existing instances are reused after the activity is recreated. Submitting
 * from the bar calls search, which creates the result fragment once and forwards later keys to it.
 * Tab events go to the result fragment when it exists, or else run the bar's query. Only the
 * result fragment goes on the back stack, and onBackPressed drops the reference to it.
 */
package com.quatanix.creator;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quatanix.R;
import com.widget.support.BaseActivity;
import com.widget.support.SearchLayout;
import com.widget.support.SingleSelectListener;
import com.widget.support.TabGroupCursor;

public class SearchAct extends BaseActivity implements View.OnClickListener{

    SearchLayout searchLayout;
    SearchKeysFrag keysFrag;
    SearchResultFrag resultFrag;
    TabGroupCursor tabGroupCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAtionBarSpecial(R.layout.action_bar_search);
        super.onCreate(savedInstanceState);
        setActionBarIconR(0);
        setContentView(R.layout.search_creator);
        init();
    }
    private void init(){
        keysFrag =(SearchKeysFrag)getFragmentManager().findFragmentByTag(SearchKeysFrag.class.getSimpleName());
        resultFrag =(SearchResultFrag)getFragmentManager().findFragmentByTag(SearchResultFrag.class.getSimpleName());
        if (keysFrag ==null){
            keysFrag =new SearchKeysFrag();
            showFrag(keysFrag);
        }
        tabGroupCursor=(TabGroupCursor)findViewById(R.id.sliding_tabs);
        // The index passed to tabListener and returned by getTabPos is the position in this
        // two-entry array.
        tabGroupCursor.initView(new String[]{"台词","电影"});
        tabGroupCursor.setSingleSelectListener(tabListener);
        searchLayout =(SearchLayout)findViewById(R.id.search_layout);
        searchLayout.setHint("搜索台词/电影");
        searchLayout.setEventListener(new SearchLayout.OnEventListener() {
            @Override
            public void onSearch(String key) {
                search(key);
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    SingleSelectListener tabListener=new SingleSelectListener() {
        @Override
        public void onSelect(int index) {
            if (resultFrag !=null){
                resultFrag.onSelect(index);
            }else if(searchLayout.isHasSearchTxt()){
                searchLayout.doSearch();
            }
        }

        @Override
        public void onReselect(int index) {
            if (resultFrag !=null){
                resultFrag.onReselect(index);
            }else{
                searchLayout.doSearch();
            }
        }

        @Override
        public void onUnSelect(int index) {
            if (resultFrag !=null){
                resultFrag.onUnSelect(index);
            }
        }
    };

    public void searchHistory(String key){
        searchLayout.searchTxt(key);
    }

    public void search(String key){
        if (resultFrag ==null){
            resultFrag =new SearchResultFrag();
            // The first key is handed over before the fragment is added; later keys go through the
            // fragment's search method instead.
            resultFrag.setSearchTxt(key);
            showFrag(resultFrag);
        }else{
            resultFrag.search(key);
        }

    }

    @Override
    public void onBackPressed() {
        if (resultFrag !=null){
            // Back pops the result fragment from the back stack, so clearing the field makes the
            // next search build and add a fresh one; with no results showing, Back closes the
            // activity.
            resultFrag =null;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.action_bar_iconR){
            startActivity(new Intent(this,FodderCarAct.class));
        }
    }

    int getTabPos(){
        return tabGroupCursor.getTabIndex();
    }

    private void showFrag(Fragment fragment){
        FragmentTransaction transaction=getFragmentManager().beginTransaction().add(R.id.container_view,fragment,fragment.getClass().getSimpleName());
        if (fragment instanceof SearchResultFrag){
            // The keys fragment is never put on the back stack, so it stays until the activity
            // finishes.
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commit();
    }


}
