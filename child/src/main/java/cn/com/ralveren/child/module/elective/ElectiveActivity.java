/*
 * An activity that only runs the base Activity setup and sets no content view of its own.
 */
package cn.com.ralveren.child.module.elective;

import android.app.Activity;
import android.os.Bundle;

public class ElectiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
