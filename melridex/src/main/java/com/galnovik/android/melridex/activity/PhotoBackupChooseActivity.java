/*
 * Shows albums in a two-column grid, toggles an album's selection on each tap, and reports the
 * number of selected albums in the bottom bar.
 */
package com.galnovik.android.melridex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseFragmentActivity;
import com.galnovik.android.melridex.adapter.AlbumAdapter;

import java.util.List;

public class PhotoBackupChooseActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {
    private GridView gv;
    private TextView tvSelected;
    private View bottom;
    private AlbumAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lw_activity_photo_backup_choose);
        bottom = findViewById(R.id.bottom);
        tvSelected = (TextView) findViewById(R.id.tvSelectedPhoto);
        gv = (GridView) findViewById(R.id.gv);
        // The adapter keeps the checked positions; this screen only reads them back after each
        // tap.
        adapter = new AlbumAdapter(this, 25);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);
        gv.setNumColumns(2);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tap toggles the position first, so the label counts the selection including this
        // tap. The bottom bar becomes visible on the first tap and is never hidden again here.
        adapter.click(position);
        List<Integer> selectecd = adapter.getCheckedIndexs();
        tvSelected.setText(String.format("已选择（%d）相册", selectecd.size()));
        bottom.setVisibility(View.VISIBLE);
    }
}
