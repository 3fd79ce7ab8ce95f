/*
 * Hosts a two-page ViewPager with a row of tab header views that stay in sync with it. Tab clicks
 * and page changes both go through selected(), which marks one header as selected, moves the
 * shared indicator view into that header and, only for clicks, scrolls the pager. onCreate finds
 * the views, then wires the headers, then attaches the fragment adapter.
 */
package com.galnovik.android.melridex.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseFragmentActivity;
import com.galnovik.android.melridex.adapter.CloudFileFragmentAdapter;
import com.galnovik.android.melridex.widget.transport.CloudDownloadFragment;
import com.galnovik.android.melridex.widget.transport.CloudUploadFragment;

import java.util.ArrayList;
import java.util.List;

public class TransferActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {

    private ViewGroup tabHeader;
    private ArrayList<View> tabHeaderViews;
    /**
     * A single indicator view is moved from header to header; its tag holds the index of the
     * header that currently contains it.
     */
    private View pageIndicator;
    private ViewPager pager;
    private CloudFileFragmentAdapter adapter;
    private List<Fragment> fragments;
    private CloudUploadFragment uploadFileListFragment;
    private CloudDownloadFragment downloadFileListFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lw_activity_transfer);
        tabHeader = (ViewGroup)findViewById(R.id.tabHeader);
        pageIndicator = findViewById(R.id.pageIndicator);
        pager = (ViewPager) findViewById(R.id.pager);
        initTab();
        initViewPager();
    }
    
    private void initViewPager(){
        fragments = new ArrayList<Fragment>();
        uploadFileListFragment = new CloudUploadFragment();
        downloadFileListFragment = new CloudDownloadFragment();
        
        // List order sets page order: page 0 is the download list and page 1 the upload list, and
        // header i maps to page i.
        fragments.add(downloadFileListFragment);
        fragments.add(uploadFileListFragment);
        adapter = new CloudFileFragmentAdapter(
               getSupportFragmentManager(), fragments);
       pager.setAdapter(adapter);
       pager.setOnPageChangeListener(this);
    }
    
    private void initTab(){
        tabHeaderViews = new ArrayList<View>();
        // Seeded with 0, so the first selected() call below treats the indicator as already
        // sitting in header 0 and does not move it.
        pageIndicator.setTag(Integer.valueOf(0));
        for(int i=0;i<tabHeader.getChildCount();i++){
            View v = tabHeader.getChildAt(i);
            // The tag is the child index, and selected() later passes it to the pager as the page
            // number.
            v.setTag(Integer.valueOf(i));
            v.setOnClickListener(onTabClicked);
            tabHeaderViews.add(tabHeader.getChildAt(i));
        }
        selected(tabHeaderViews.get(0), false);
    }
    
    private View.OnClickListener onTabClicked = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            selected(v, false);
        }
    };
    
    private void selected(View v, Boolean fromPager){
        v.setSelected(true);
        int index = tabHeader.indexOfChild(v);
        //移动Indicator视图坐标
        int pageIndicatorIndex = ((Integer)pageIndicator.getTag()).intValue();
        // Example: the indicator tag is 0 and the user taps header 1, so index 1 differs from 0,
        // the indicator is re-parented into header 1 and its tag becomes 1.
        if (pageIndicatorIndex != index){
            ViewGroup parent = (ViewGroup)pageIndicator.getParent();
            parent.removeView(pageIndicator);
            ((ViewGroup)v).addView(pageIndicator);
            pageIndicator.setTag(Integer.valueOf(index));
        }
        //重设状态
        for(int i=0;i<tabHeader.getChildCount();i++){
            if (index != i){
                tabHeader.getChildAt(i).setSelected(false);
            }
        }
        // A click scrolls the pager, which calls onPageSelected and then selected(..., true); that
        // second pass skips this step, so the two calls do not loop.
        if (!fromPager){
            //切换页面触发pager滚动
            pager.setCurrentItem(((Integer)v.getTag()).intValue());
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("this is the second activity!!");
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // The page index picks the header by position, so there must be at least as many header
        // views as pages.
        View v = tabHeaderViews.get(arg0);
        selected(v, true);
    }

}
