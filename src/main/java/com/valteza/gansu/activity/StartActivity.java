/*
 * Shows a full-screen splash image for about two seconds and then opens LoginActivity, finishing
 * itself so back does not return to the splash.
 */
package com.valteza.gansu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.gansu.R;

import java.util.Random;
import java.util.concurrent.Callable;

public class StartActivity extends BaseFragmentActivity {
	private ImageView iv_start;

	/**
	 * With a single entry, the random pick below always gets index 0; adding drawables here makes
	 * the choice random.
	 */
	private int[] resIds = new int[]{					
			R.mipmap.start_img01
	};
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.activity_start);

		  iv_start = (ImageView) findViewById(R.id.start_img);

		Random random = new Random();
		int index = random.nextInt(resIds.length);
		 iv_start.setImageResource(resIds[index]);
	      
	    // The Callable only sleeps for 2000 ms to hold the splash screen. The UIRunnable's run
	    // then starts the login screen and finishes this activity.
	    AsyncHelper.getInstance().async(new Callable<Void>() {

	    	@Override
	    	public Void call() throws Exception {
	    		try {
	    			Thread.sleep(2000);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
				return null;
	    	}
	    }, new AsyncHelper.UIRunnable<Void>() {

	    	@Override
	    	public void onPreExecute() {

	    	}

	    	@Override
	    	public void run(Void t) {
	    		StartActivity.this.startActivity(new Intent(StartActivity.this,LoginActivity.class));
	    		StartActivity.this.finish();
	    	}
	    });
	  }

	}
