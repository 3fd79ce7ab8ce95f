/*
 * Lists the school-wide weibo posts through the same refreshable list fragment base and the same
 * layout and list id as the class list. Only teachers see the add button, which opens
 * WeiboAddActivity with flag 1.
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

public class WeiboSchoolFragment extends RefreshableListFragment {

    private AbstractAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ImageView addImage = (ImageView) view.findViewById(R.id.weibo_add);
        addImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), WeiboAddActivity.class);
                // Flag 1 separates a school post from the class list's flag 0 on the add screen.
                intent.putExtra("flag", 1);
                startActivity(intent);
            }
        });
        // Non-teachers get GONE, so the button takes no space and cannot be tapped.
        if(Session.getInstance().isTeacher()) {
            addImage.setVisibility(View.VISIBLE);
        } else {
            addImage.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    protected String url() {
        // Fixed path with no class parameter, unlike the class list's URL.
        return "/weibo/school";
    }

    @Override
    public AbstractAdapter getAdapter() {
        // Created once on first request and reused, so every call returns the same instance.
        if(adapter == null) {
            adapter = new WeiboAdapter(getActivity());
        }
        return adapter;
    }

    @Override
    protected int getTitleId() {
        return R.string.weibo_school;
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
