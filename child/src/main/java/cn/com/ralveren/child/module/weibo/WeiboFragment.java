/*
 * Lists the weibo posts of the session's current class inside a refreshable list fragment, using
 * the URL, adapter and resource ids it supplies. The add button opens WeiboAddActivity with flag
 * 0.
 */
package cn.com.ralveren.child.module.weibo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;

public class WeiboFragment extends RefreshableListFragment {

    /**
     * Package-visible key for this fragment.
     */
    static final String NAME = "weibo";

    private AbstractAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ImageView addImage = (ImageView) view.findViewById(R.id.weibo_add);
        addImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), WeiboAddActivity.class);
                // Flag 0 is the value this class-level list passes to the add screen; the school
                // list passes 1.
                intent.putExtra("flag", 0);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    protected String url() {
        // The class id is read from the session on each call, so a class change affects the next
        // load.
        return "/weibo?classesId=" + Session.getInstance().getClassesId();
    }

    @Override
    public AbstractAdapter getAdapter() {
        // Created on first request and reused, so every caller gets the same adapter instance.
        if(adapter == null) {
            adapter = new WeiboAdapter(getActivity());
        }
        return adapter;
    }

    @Override
    protected int getTitleId() {
        return R.string.weibo;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_weibo;
    }

    @Override
    protected int getListId() {
        return R.id.weibo_list;
    }
}
