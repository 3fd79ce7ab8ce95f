/*
 * Abstract base type for the news adapters held by the NewsFragment subclasses; its
 * getLayoutInflater override only calls AbstractAdapter's version.
 */
package cn.com.ralveren.child.module.news;

import android.content.Context;
import android.view.LayoutInflater;

import cn.com.ralveren.child.AbstractAdapter;

public abstract class NewsAdapter extends AbstractAdapter {
    public NewsAdapter(Context context) {
        super(context);
    }

    @Override
    protected LayoutInflater getLayoutInflater() {
        return super.getLayoutInflater();
    }
}
