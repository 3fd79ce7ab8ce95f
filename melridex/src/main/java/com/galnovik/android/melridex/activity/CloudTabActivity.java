/*
 * Hosts a two-tab screen whose tabs run CloudFileActivity under tag "file" and TransferActivity
 * under tag "upload", switched by a RadioGroup rather than the TabHost's own indicators. A
 * separate upload radio button opens an UploadDialog instead of switching tabs. Child screens can
 * call toggleBottomTools or displayBottomTools to swap the radio bar for a bottom toolbar. The
 * activity adds itself to IpApplication on create and removes itself on destroy.
 */
package com.galnovik.android.melridex.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.common.app.IpApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.operate.upload.UploadDialog;

/**
 * 文件tab
 * 
 */
public class CloudTabActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener{
    /** RadioGroup */
    private RadioGroup rg;
    /** tab指示 */
    private LinearLayout llTabIndicate;
    
    private Intent itFile;
    private Intent itUpload;
    private Intent itSettings;
    
    private Boolean hasCheckedChanged = false;
	private TabHost tabHost;
	
	private View bottomTools;
	private View tabDeco;
	
	

	
	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Paired with removeActivity in onDestroy, so IpApplication's list holds this screen only
    	// while it exists.
    	IpApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lw_activity_cloud_tab);
        
        tabDeco = findViewById(R.id.lw_tab_deco);
        bottomTools = findViewById(R.id.llBottomTools);

        
        tabHost = getTabHost();
        rg = (RadioGroup) findViewById(R.id.main_tab);
        rg.setOnCheckedChangeListener(this);

        itFile = new Intent(this, CloudFileActivity.class);
        itUpload = new Intent(this, TransferActivity.class);
        
        // The tags "file" and "upload" must match the strings in onCheckedChanged, because tabs
        // are selected by tag and not by index.
        tabHost.addTab(tabHost.newTabSpec("file").setIndicator("file").setContent(itFile));
        tabHost.addTab(tabHost.newTabSpec("upload").setIndicator("upload").setContent(itUpload));
        
        // The dialog is built once here and reused by every click on the upload button.
        uploadDialog = new UploadDialog(this);
        uploadDialog.create();
        RadioButton rbUpload = (RadioButton) findViewById(R.id.radioUpload);
        rbUpload.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				tabHost.getCurrentTabView().getContext();
				uploadDialog.show();
				 
			}
        	
        });
    }
    
    
    
    public void toggleBottomTools()
    {
    	// The toolbar's visibility is the only state kept: when it is hidden the toolbar appears
    	// and both the radio bar and tab decoration hide, otherwise the reverse.
    	if(bottomTools.getVisibility() == View.GONE)
    	{
    		bottomTools.setVisibility(View.VISIBLE);
    		rg.setVisibility(View.GONE);
    		tabDeco.setVisibility(View.GONE);
    	}
    	else
    	{
    		bottomTools.setVisibility(View.GONE);
    		rg.setVisibility(View.VISIBLE);
    		tabDeco.setVisibility(View.VISIBLE);
    	}
    	
    }
    
    public View getBottomToolsView()
    {
    	
    	return bottomTools;
    }
    UploadDialog uploadDialog;
    /**
     * Unlike toggleBottomTools, this leaves tabDeco untouched, so only the toolbar and the radio
     * bar swap.
     */
    public void displayBottomTools(Boolean display)
    {
    	if(display)
    	{
    		bottomTools.setVisibility(View.VISIBLE);
    		rg.setVisibility(View.GONE);
    	}
    	else
    	{
    		bottomTools.setVisibility(View.GONE);
    		rg.setVisibility(View.VISIBLE);
    	}
    	
    }
    
    
	@Override
	protected void onPause() {
		super.onPause();
	}
    
	@Override
	protected void onDestroy() {
		IpApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	// The upload button maps to no tab, so checking it keeps the current tab; its dialog comes
	// from the click listener set in onCreate.
	if(checkedId == R.id.radioFile)
	{
		tabHost.setCurrentTabByTag("file");
	}
	else if(checkedId == R.id.radioTransfer)
	{
		tabHost.setCurrentTabByTag("upload");
	}
	else if(checkedId == R.id.radioUpload)
	{
	}
	
	}
 
}
