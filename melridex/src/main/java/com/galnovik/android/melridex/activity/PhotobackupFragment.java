/*
 * Support-library fragment that only inflates the photo backup layout. It passes false for
 * attachToRoot because the fragment manager adds the returned view to the container itself.
 */
package com.galnovik.android.melridex.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galnovik.android.melridex.R;

public class PhotobackupFragment extends Fragment {

    private Button to_view_btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_photo_backup_show, container, false);
    }

}
