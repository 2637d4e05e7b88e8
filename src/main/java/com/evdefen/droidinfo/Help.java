/*
 * Shows a cancelable, untitled dialog that loads the online help page in a WebView, passing the
 * app's version code and the device language and country as query parameters. A progress bar stays
 * until the page finishes loading, and the OK button dismisses the dialog.
 */
package com.evdefen.droidinfo;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.Locale;

public class Help extends Dialog implements View.OnClickListener
{
	Button ok;
	
	ProgressBar webViewLoader;
	
	public Help(Context context)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.help);
		ok = (Button) findViewById(R.id.btHelpOk);
		ok.setOnClickListener(this);
		// Stays 0 if the package lookup fails, so the page is still requested.
		int versionCode = 0;
		try
		{
			versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
		}
		catch (Exception e)
		{
		}
		WebView myWebView = (WebView) findViewById(R.id.webviewHelp);
		myWebView.loadUrl("https://www.appmaker.example/apps/droid-info/help.html?v=" + versionCode + "&lang=" + Locale.getDefault().getLanguage() + "&country=" + Locale.getDefault().getCountry());

        webViewLoader = (ProgressBar) findViewById(R.id.webViewLoader);

        myWebView.setWebViewClient(new WebViewClient()
        {
            public void onPageFinished(WebView view, String url)
            {
	            webViewLoader.setVisibility(View.GONE);
            }
        });
	}

	public void onClick(View view)
	{
		if (view == ok)
		{
			dismiss();
		}
	}
}
