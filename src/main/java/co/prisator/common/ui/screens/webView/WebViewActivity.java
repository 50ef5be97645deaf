/*
 * Shows one full-screen WebView under a solid action bar that has a back arrow, and fills it from
 * the launching intent's extras. onCreate styles the bar, creates the view and then loads content
 * into it. The up arrow is routed to back navigation.
 */
package co.prisator.common.ui.screens.webView;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import co.prisator.common.R;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.utils.ActivityUtils;

public class WebViewActivity extends BaseActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
		getSupportActionBar().setTitle(R.string.activity_faq_title);

		ActivityUtils.setBackVisible(this, true);

		WebView webView = new WebView(this);
		setContentView(webView);
		loadContentFromIntent(webView, getIntent());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId()) {
			// The up arrow that setBackVisible turns on behaves exactly like the system back key.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Uses the first extra that is present: URL_PARAM, then RAW_RESOURCE_URI_PARAM, then
	 * CONTENT_PARAM as inline HTML. If none is set, the view stays blank. Both URL extras go
	 * through loadUrl in the same way.
	 */
	private void loadContentFromIntent(WebView webView, Intent intent) {
		String urlParam = intent.getStringExtra("URL_PARAM");

		if (urlParam != null) {
			webView.loadUrl(urlParam);
		} else {
			String resourceUriString = intent.getStringExtra("RAW_RESOURCE_URI_PARAM");
			if (resourceUriString != null) {
				webView.loadUrl(resourceUriString);
			} else {
				String contentString = intent.getStringExtra("CONTENT_PARAM");
				if (contentString != null) {
					webView.loadData(contentString, "text/html", null);
				}
			}
		}
	}
}
