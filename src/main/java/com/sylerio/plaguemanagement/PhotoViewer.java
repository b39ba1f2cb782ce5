/*
 * Shows a local file in a zoomable WebView, taking its path from the "path" intent extra, and
 * finishes at once when that extra is missing or blank.
 */
package com.sylerio.plaguemanagement;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.plaguemanagement.xarxaficat.R;

public class PhotoViewer extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.photo);
		String path = this.getIntent().getStringExtra( "path" );
		
		if ( path == null || path.trim().equals("") ) {
			this.finish();
			return; 
		}
		
		WebView webView = (WebView) this.findViewById(R.id.webView);
        WebSettings wvSettings = webView.getSettings();
        wvSettings.setBuiltInZoomControls(true);
        webView.loadUrl("file://" + path );
	}
}
