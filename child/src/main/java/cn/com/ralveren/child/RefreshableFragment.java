/*
 * Base for fragments that inflate a subclass-chosen layout, wire an optional header title and
 * drawer icon to open the main menu, and load their content over HTTP as soon as the view exists.
 * Subclasses supply the layout, title, request URL and the ok handler; refresh sends the request,
 * and its default callback passes the response body to ok with more set to false.
 */
package cn.com.ralveren.child;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class RefreshableFragment extends Fragment {

    private Handler handler;

    public RefreshableFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click casts the view's context, so the fragment must be hosted by
                // MainActivity.
                MainActivity activity = (MainActivity) v.getContext();
                activity.menu.showMenu();
            }
        };

        TextView textView = (TextView) view.findViewById(R.id.head_title);
        if(textView != null) {
            // -1 keeps the layout's own title text; the click listener is attached either way.
            if(getTitleId() != -1) {
                textView.setText(getTitleId());
            }
            textView.setOnClickListener(listener);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.open_drawer);
        if(imageView != null) {
            imageView.setOnClickListener(listener);
        }

        return view;
    }

    protected abstract int getLayoutId();

    protected abstract String getUrl();

    protected abstract void ok(String content, boolean more);

    protected abstract int getTitleId();

    public void refresh(final AuthorizedCallback callback) {
        // A null URL makes refresh do nothing, so subclasses without remote content can return
        // null.
        if (getUrl() != null) {
            new HttpAsyncTask(getUrl(), callback).execute();
        }
    }

    public void refresh() {
        refresh(new AuthorizedCallback(this, (ProgressDialog) null) {
            @Override
            public void logined(String content) {
                RefreshableFragment.this.ok(content, false);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has returned, so views and adapters set up there exist before
        // the first load.
        refresh();
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
