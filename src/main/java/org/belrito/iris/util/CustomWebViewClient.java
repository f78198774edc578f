package org.belrito.iris.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

public class CustomWebViewClient extends WebViewClient
{

	private Context mContext;


	public CustomWebViewClient(Context context)
	{
		super();
		mContext = context;
	}

    // must be api = 21 or more
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
	{

		String tempUrl = request.getUrl().toString();
		WebResourceResponse response;
		if (tempUrl.startsWith("file:///android_res/raw/"))
		{
			tempUrl = tempUrl.substring("file:///android_res/raw/".length());

			response = new WebResourceResponse(null, null, getData(tempUrl));
		}
		else
		{
			response = super.shouldInterceptRequest(view, request);
		}

		return response;
	}

	public InputStream getData(String url)
	{
		InputStream is = null;
		String 	urlTemp = url;

		// raw resource names carry no file extension
		int	   lastIndex = url.lastIndexOf('.');
		if (lastIndex != -1) 
			urlTemp = url.substring(0,lastIndex);

		int id = mContext.getResources().getIdentifier(urlTemp, "raw", mContext.getPackageName());
		// getIdentifier returns 0 when no raw resource has that name. The stream then stays null,
		// and the response carries no data.
		if (id != 0)
		{
			is = mContext.getResources().openRawResource(id);
		}
		return is;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		WebResourceResponse response;

		if (url.startsWith("file:///android_res/raw/"))
		{
			String tempUrl = url.substring("file:///android_res/raw/".length());

			response = new WebResourceResponse(null, null, getData(tempUrl));
		}
		else
		{
			response = super.shouldInterceptRequest(view, url);
		}

		return response;
	}

	@Override
	public void onLoadResource(WebView view, String url)
	{
		super.onLoadResource(view, url);
	}

}
