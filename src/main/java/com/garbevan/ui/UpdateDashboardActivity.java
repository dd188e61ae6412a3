/*
 * Shows a progress screen while a web UI resource update runs, and starts that update as soon as
 * the activity is created. onCreate gets the update manager from the controller singleton, builds
 * a listener and starts the update. onStart attaches that listener, and onPause detaches it once
 * the activity is finishing. The listener moves the progress bar and shows one phase label at a
 * time. Its success callback closes the screen, while its failure and exception callbacks mark the
 * update as interrupted and call dismissDashboard. finish cancels a running update instead of
 * closing; otherwise it returns the caller's stack URI with a result code.
 */
package com.garbevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.manager.WebUiResourceUpdateManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

public class UpdateDashboardActivity extends BaseDashboardActivity {
	
	/**
	 * Both extras are read from the starting intent; extract-only defaults to true when the caller
	 * leaves it out.
	 */
	public static final String INTENT_EXTRA_EXTRACT_ONLY            = "com.garbevan.ui.parts.DashboardView.extract_only";
	public static final String INTENT_EXTRA_STACK_URI               = "com.garbevan.ui.parts.DashboardView.stack_uri";
	/**
	 * finish puts the caller's INTENT_EXTRA_STACK_URI value back under this key in the result
	 * intent.
	 */
	public static final String RESULT_INTENT_EXTRA_STACK_URI        = "com.garbevan.ui.UpdateDashboardActivity.stack_uri";
	
	/**
	 * True from the start of the update until a listener callback reports its end; finish checks
	 * it to choose between cancelling and closing.
	 */
	private boolean isResourceUpdating;
	/**
	 * Set only by the failure and exception callbacks, so that finish reports result code 2
	 * instead of RESULT_OK.
	 */
	private boolean isUpdateInterrupted;
	private ProgressBar progressBar;
	private TextView[] progressMessage;
	private WebUiResourceUpdateManager webUIResourceUpdateManager;
	private WebUiResourceUpdateManagerListener webUIResourceUpdateManagerListener = null;
	/**
	 * Index of the phase label now visible. It starts at 0, so the extract label is the one hidden
	 * on the first phase change.
	 */
	private int progressState;
	
	@Override
	public void onSwitchUser(User newUser) {
		
	}
	
	@Override
	public void onLogOut() {
		
	}
	
	@Override
	public void onLogIn() {
		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pn_update);
        progressBar = (ProgressBar) this.findViewById(R.id.ProgressBar02);
        // Progress phases: extract, waiting, download, verify, copy
        progressMessage = new TextView[5];
        progressMessage[0]    = (TextView)this.findViewById(R.id.TextViewExtract);
        progressMessage[1]   = (TextView)this.findViewById(R.id.TextViewWaiting);
        progressMessage[2]   = (TextView)this.findViewById(R.id.TextViewDownload);
        progressMessage[3]     = (TextView)this.findViewById(R.id.TextViewVerify);
        progressMessage[4]       = (TextView)this.findViewById(R.id.TextViewCopy);
        
        boolean isExtractOnly = this.getIntent().getBooleanExtra(INTENT_EXTRA_EXTRACT_ONLY, true);
        this.isResourceUpdating = false;
        this.isUpdateInterrupted = false;
        
        
        GarbevanController pnController = GarbevanController.getInstance();
        // Without a controller nothing is started, and the manager and listener fields stay null.
        if(pnController != null)
        {
        	webUIResourceUpdateManager    = pnController.getWebUiResourceUpdateManager();
    		this.webUIResourceUpdateManagerListener = new WebUiResourceUpdateManagerListener() {
    			
    			public void onSuccess() {
    				// Cleared before finish runs, so finish closes the activity rather than
    				// cancelling an update that has already ended.
    				isResourceUpdating = false;
    				finish();
    			}
    			
    			public void onFailed(GarbevanError error) {
    				PNLog.e("Failed webUIResourceUpdateManager. " + (error == null ? "" : error.toString()));
    				isResourceUpdating = false;
    				isUpdateInterrupted = true;
    				dismissDashboard();
    				
    			}
    			
    			public void onException(Exception e) {
    				e.printStackTrace();
    				isResourceUpdating = false;
    				isUpdateInterrupted = true;
    				dismissDashboard();
    			}

				public void onProgressChanged(int phase, int progress, int max) {
					// A progress of -1 switches the bar to indeterminate; otherwise, for example,
					// progress 30 with max 120 fills a quarter of the bar.
					if (progress == -1) {
						progressBar.setIndeterminate(true);
					} else {
						progressBar.setIndeterminate(false);
						progressBar.setMax(max);
						progressBar.setProgress(progress);
					}
					
					// Labels are swapped only when the phase changes; for example, state 0 and
					// phase 2 hide the extract label, show the download label and set the state to
					// 2.
					if (progressState != phase) {
						progressMessage[progressState].setVisibility(View.INVISIBLE);
						progressMessage[phase].setVisibility(View.VISIBLE);
						progressState = phase;
					}
				}
    			
    		};
        	// Set before the update starts, so a finish call made during the update cancels it
        	// instead of closing.
        	isResourceUpdating = true;
        	progressState = 0;
        	webUIResourceUpdateManager.automaticUpdateWithManifestUrl(isExtractOnly);
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	if (GarbevanController.getInstance() != null) {
    		// The listener is attached here rather than in onCreate, so it is set again each time
    		// the activity starts.
    		webUIResourceUpdateManager.setUpdateResourceListener(this.webUIResourceUpdateManagerListener);
    	}
    }
    
    @Override
    public void finish() {
    	PNLog.i(LogFilter.DASHBOARD, "UpdateDashboardActivity.finish. (Updating:" + this.isResourceUpdating + ")");
    	
    	// While updating, this only cancels and does not call super.finish, so the activity stays
    	// open.
    	if (this.isResourceUpdating) {
    		this.webUIResourceUpdateManager.cancel();
    	} else {
    		String stackUri = this.getIntent().getStringExtra(INTENT_EXTRA_STACK_URI);
    		if( stackUri != null ) {
    			Intent intent = new Intent();
    			intent.putExtra(RESULT_INTENT_EXTRA_STACK_URI, stackUri);
    			// 2 is a custom result code. A result is set only when the caller passed a stack
    			// URI.
    			setResult((isUpdateInterrupted ? 2 : Activity.RESULT_OK), intent);
    		}
    		super.finish();
    	}
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// The listener is detached only when the activity is really closing, so callbacks stop
		// reaching a finished screen; an ordinary pause keeps it attached.
		if (this.isFinishing() && this.webUIResourceUpdateManager != null) {
    		this.webUIResourceUpdateManager.setUpdateResourceListener(null);
		}
	}

	@Override
	public void onGameUpdateCatched(String gameMarketUrl) {

	}

}
