/*
 * Hosts the four bottom tabs of the main screen and switches fragments inside one container by
 * hiding the current one and adding or showing the next. onCreate picks the starting tab from the
 * static VIEW_INDEX, the saved preference or the Portal extra, then routes through onClick as if
 * that tab had been tapped. A broadcast receiver and onResume both pass the message count to
 * updateStat, which drives the unread badges. The chosen tab is written back to preferences in
 * onDestroy, and action bar taps are passed on to whichever fragment is showing.
 */
package com.quatanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanix.common.Upgrader;
import com.quatanix.creator.CreatorFrag;
import com.quatanix.mine.ClientFrag;
import com.quatanix.mine.MineFrag;
import com.quatanix.model.MessageStat;
import com.quatanix.show.IndexFrag;
import com.quatanix.template.TplIndexFragment;
import com.quatanix.user.MessageTask;
import com.widget.Prefers;
import com.widget.Session;
import com.widget.ViewHelper;
import com.widget.support.BaseActivity;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tab position shared by every instance in this process. -1 means none has been chosen yet,
     * and onCreate then falls back to the saved value.
     */
    static int VIEW_INDEX = -1;
    static final int FRG_INDEX = 0;
    static final int FRG_CREATOR = 1;
    static final int FRG_TEMP = 2;
    static final int FRG_MINE = 3;
    /**
     * Tab view currently marked selected; show() clears its selected state when another tab is
     * chosen.
     */
    View menuSelected;
    View viewTitle;
    /**
     * Fragment currently visible in the container; show() hides it before the next one appears,
     * and onClick forwards action bar taps to it, so it must implement View.OnClickListener or the
     * cast throws.
     */
    Fragment fragmentNow;
    /**
     * Whether the mine tab shows its logged-in icon; it starts true, so the first onResume without
     * a session swaps in the sleep icon.
     */
    private boolean isMineIconin=true;


    IndexFrag indexFrag;
    CreatorFrag creatorFrag;
    TplIndexFragment templateFrg;
    MineFrag homeFrag;
    ClientFrag clientFrag;
    private BroadcastReceiver receiver;
    private TextView indiBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            // Tab fragments restored by the system are dropped; fresh instances are built below.
            FragmentManager fm = getFragmentManager();
            Fragment old;
            // Removals are executed at once so each lookup sees the container after the previous
            // removal, and the loop ends when the container is empty.
            while ((old = fm.findFragmentById(R.id.container_view)) != null && old.isAdded()) {
                fm.beginTransaction().remove(old).commit();
                fm.executePendingTransactions();
            }
        }
        viewTitle = getAtionBarView().findViewById(R.id.title);
        int[] ids = {R.id.bar_main_index, R.id.bar_main_creator, R.id.bar_main_template, R.id.bar_main_mine};
        indiBar =  findViewById(R.id.bar_indi_new);
        ViewHelper.setClickListener(getWindow().getDecorView(), ids, this);
        
        // In-process value first, else the saved one; for example VIEW_INDEX still -1 with a saved
        // 2 gives the template tab.
        int index = VIEW_INDEX;
        if (index == -1) {
            index = Prefers.getPrefers().getValue(Prefers.IND_LAST_MAIN_INDEX, 0);
        }

        boolean portal = getIntent().getBooleanExtra("Portal", false);
        if (portal)
        	index = FRG_INDEX;
        // Out-of-range values fall back to the first tab (a saved 7 becomes 0) before the position
        // is mapped to its tab view id.
        if (index < 0 || index >= ids.length)
            index = 0;
        index = ids[index];

        // Reuses the tap handling so the fragment, title and selection are set up exactly as for a
        // real click.
        onClick(findViewById(index));
        // The receiver ignores the intent's contents and reads the current stat from MessageTask
        // to refresh the badges.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MessageStat msgstat = MessageTask.getInstance().getMessageStat();
               updateStat(msgstat);
            }
        };
        registerReceiver(receiver, new IntentFilter("com.bravatro.weibo.MESSAGE_STAT"));
        MessageTask.getInstance().refreshWhenSessionChange(true);
    }
    /**
     * Shows the total on the action bar and the home badge when it is above zero; a null stat or a
     * zero total clears both. For example totalSum 3 shows "3", while 0 hides the badge.
     */
    private void updateStat(MessageStat msgstat){
        int num = 0;
        if (msgstat != null) {
            num = msgstat.totalSum();
            if (num>0) {
                setActionBarLayoutIconRNum(num);

                //更新首页小红点
                indiBar.setText(num+"");
                indiBar.setVisibility(View.VISIBLE);
                return;
            }
        }

        setActionBarLayoutIconRNum(0);
        indiBar.setVisibility(View.GONE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // While a downloaded upgrade is flagged, each resume prompts to install until
        // showInstallTip clears the flag.
        if (Upgrader.get().existInstall()) {
            showInstallTip();
        }
        MessageStat msgstat = MessageTask.getInstance().getMessageStat();
        updateStat(msgstat);
        // The mine tab icon is swapped only when the login state differs from the last check.
        if(isMineIconin!= Session.logined()){
            isMineIconin= Session.logined();
            TextView tv= findViewById(R.id.bar_main_mine);
            tv.setCompoundDrawablesWithIntrinsicBounds(0,isMineIconin?R.drawable.menu_mine_selector:R.drawable.menu_mine_sleep_selector,0,0);
        }

    }

    @Override
    protected void onDestroy() {
        // Persists the last tab so that a new process can start on it.
        Prefers.getPrefers().setValue(Prefers.IND_LAST_MAIN_INDEX, VIEW_INDEX);
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_main_index:
                // A second tap on the tab already showing asks its fragment to refresh instead of
                // switching.
                if (checkRefreshClick(FRG_INDEX, indexFrag))
                    return;
                if (indexFrag == null) {
                    indexFrag = new IndexFrag();
                }
                show(indexFrag, v);
                setTitle((String) null);
                viewTitle.setBackgroundResource(R.drawable.index_title_logo);
                setActionBarIconR(0);
                VIEW_INDEX = FRG_INDEX;
                break;
            case R.id.bar_main_creator:
                if (checkRefreshClick(FRG_CREATOR, creatorFrag))
                    return;
                if (creatorFrag == null) {
                    creatorFrag = new CreatorFrag();
                }
                show(creatorFrag, v);
                setTitle("创作");
                viewTitle.setBackground(null);
                setActionBarIconR(0);
                VIEW_INDEX = FRG_CREATOR;
                break;
            case R.id.bar_main_template:
                if (checkRefreshClick(FRG_TEMP, templateFrg))
                    return;
                if (templateFrg == null) {
                    templateFrg = new TplIndexFragment();
                }
                show(templateFrg, v);
                setTitle("模板");
                viewTitle.setBackground(null);
                setActionBarIconR(0);
                VIEW_INDEX = FRG_TEMP;
                break;
            case R.id.bar_main_mine:

                // Logged-in users get MineFrag; any ClientFrag left from a logged-out state is
                // removed and dropped, so a later logout builds a new one.
                if (Session.logined()) {
                    if (checkRefreshClick(FRG_MINE, homeFrag))
                        return;
                    if (homeFrag == null) {
                        homeFrag = new MineFrag();
                    }
                    if(clientFrag!=null){
                        getFragmentManager().beginTransaction().remove(clientFrag).commit();
                        clientFrag=null;
                    }
                    show(homeFrag, v);
                }else {
                    if(clientFrag==null)
                    clientFrag=new ClientFrag();
                    show(clientFrag, v);
                }
                setTitle(getString(R.string.mine_title));
                viewTitle.setBackground(null);
                setActionBarIconR(R.drawable.icon_setting);
                // Badge counts are recomputed right away when this tab opens.
                MessageStat msgstat = MessageTask.getInstance().getMessageStat();
                updateStat(msgstat);
                VIEW_INDEX = FRG_MINE;
                break;
            // Action bar buttons and any other unlisted view id are handled by the visible
            // fragment's own onClick.
            case R.id.action_bar_txtR:
            case R.id.action_bar_iconR:
                ((View.OnClickListener) fragmentNow).onClick(v);
                break;
            default:
                ((View.OnClickListener) fragmentNow).onClick(v);
                break;

        }
    }

    /**
     * Returns true only when the requested tab is already current and its fragment exists and is
     * visible; it then sends a new View with id refresh to that fragment's onClick. Otherwise the
     * caller goes on to show the tab.
     */
    private boolean checkRefreshClick(int index, Fragment frg) {
        if (VIEW_INDEX == index && frg != null) {
            if (frg.isVisible()) {
                View view = new View(this);
                view.setId(R.id.refresh);
                switch (index) {
                    case FRG_INDEX:
                        indexFrag.onClick(view);
                        break;
                    case FRG_CREATOR:
                        creatorFrag.onClick(view);
                        break;
                    case FRG_TEMP:
                        templateFrg.onClick(view);
                        break;
                    case FRG_MINE:
                        homeFrag.onClick(view);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * One transaction hides the previous fragment and either adds frag to the container on first
     * use or shows it again, so each tab's fragment keeps its state while hidden. The selected
     * state moves from the old tab view to menu only when they differ.
     */
    private void show(Fragment frag, View menu) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fragmentNow != null) {
            ft.hide(fragmentNow);
        }
        if (!frag.isAdded()) {
            ft.add(R.id.container_view, frag);
        } else {
            ft.show(frag);
        }
        fragmentNow = frag;
        ft.commit();
        if (menu != menuSelected) {
            menu.setSelected(true);
            if (menuSelected != null) {
                menuSelected.setSelected(false);
            }
            menuSelected = menu;
        }
    }

    private void showInstallTip() {
        // The flag is cleared before the dialog appears, so cancelling does not bring the prompt
        // back on the next resume.
        final Uri uri = Upgrader.get().getIntallUri();
        Upgrader.get().cleanInstallFlag();
        final Activity baseAct = this;
        new AlertDialog.Builder(this).setTitle("最新版本已经准备好，是否现在安装?").setNegativeButton("取消", null)
                .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resets the stored download id before installing; a null path skips the
                        // install and shows no message.
                        Prefers.getPrefers().setValue(Prefers.IND_UPGRADE_DOWNLOAD_ID, -1);
                        String path = ViewHelper.getRealFilePath(getBaseContext(), uri);
                        if (path != null && !ViewHelper.installApk(baseAct, path)) {
                            Toast.makeText(baseAct, "升级安装失败,请手动安装", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }
}
