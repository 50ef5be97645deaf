/*
 * Shows the splash layout without a title and logs the launching intent's action, data and extras,
 * plus any saved state, for debugging. It then starts a SplashLoadTask with this activity and the
 * app instance.
 */
package co.prisator.common.anyvideo.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.R;
import co.prisator.common.anyvideo.util.Logger;

public class SplashActivity extends AnyVideoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// hide the action bars
		if (Build.VERSION.SDK_INT >= 11)
		{
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		else
		{
			android.support.v7.a.a_2 bar = this.a();
			if (bar != null)
			{
				if (bar.c())
				{
					bar.b();
				}
			}
		}

		setContentView(R.layout.activity_splash);
	
		// Debug log entry to record activation
		Intent intent = this.getIntent();
		Logger.logDebug(SplashActivity.class.getSimpleName(),
						"onCreate()"
						+ " action: " + intent.getAction()
						+ " data: " + intent.getData()
						+ " extras: " + intent.getExtras()
						+ " saved state: " + savedInstanceState);
		
		AnyVideoApp app = AnyVideoApp.getInstance();
		
		new SplashLoadTask(this,app).execute();		
    }
}
