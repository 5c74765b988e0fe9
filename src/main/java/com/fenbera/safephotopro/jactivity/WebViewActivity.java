package com.fenbera.safephotopro.jactivity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.DigestUtil;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebViewActivity extends BaseActivityForPrivacy {

	private static String LOCALIMGFILENAME = "webpic.jpg";
	
	private static String WEB_KEY = "YOUR_WEB_KEY";
	
    private TextView top_tv_close;
    
	protected WebView mWebView;
	/**
	 * Starts as the normalized intent address and is replaced with each http, https or ftp link
	 * the WebView goes on to load.
	 */
	private String mUrl;
	private ProgressBar progressbar;
	private ValueCallback<Uri> mUploadFile;
	private ValueCallback<Uri[]> mUploadFileForAndroid5;
	private boolean mIsAndroid5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
        // The toolbar is set up before findById, which reads toolbar_tv_left.
        this.setToolBar();
        
		findById();
		onClickListener(); 
		setWebSetting();
		mWebView.setVisibility(View.VISIBLE);	
		showWebView();
	}

	private void findById(){
		mUrl = getIntent().getStringExtra("intent_url");
		//取绝对Url
		mUrl = mUrl!=null ? mUrl : "";
		String urlLower = mUrl.toLowerCase();
		if (!urlLower.startsWith("http://") && !urlLower.startsWith("https://") && !urlLower.startsWith("ftp://")){
			mUrl = "http://" + mUrl;	
		}
		mWebView = (WebView) findViewById(R.id.webview);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		toolbar_tv_left.setVisibility(View. VISIBLE);
        top_tv_close = (TextView) findViewById(R.id.toolbar_tv_left1);
        
	}
	
	private void onClickListener(){
		toolbar_tv_left.setOnClickListener(new View.OnClickListener() { 
			//返回按钮-监听点击事件    
			public void onClick(View v) { 
				// The toolbar back button replays a back key press so it follows the same
				// history-or-finish logic as the hardware key.
				KeyEvent mKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, mKey);
			} 
		});
		
		top_tv_close.setOnClickListener(new View.OnClickListener() { 
			//关闭按钮-监听点击事件    
			public void onClick(View v) { 
				finish();
			} 
		});		
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebSetting() {
		WebSettings webseting = mWebView.getSettings();
		webseting.setJavaScriptEnabled(true);
		webseting.setBuiltInZoomControls(true);
		webseting.setSupportZoom(true);
	    webseting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webseting.setUseWideViewPort(true);
		webseting.setLoadWithOverviewMode(true);
		webseting.setSaveFormData(true);
		webseting.setGeolocationEnabled(true);
		webseting.setDomStorageEnabled(true);
		webseting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		String ua = webseting.getUserAgentString();	
		// Appends "/ddtdyy/", the user id and getWebToken of that id to the stock user agent;
		// these settings must be applied before showWebView loads the page.
		ua = ua + "/ddtdyy/"+ mUserId + "/" + getWebToken(mUserId);
		webseting.setUserAgentString(ua);
		
		mWebView.requestFocus();
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	private void showWebView() {
		mWebView.loadUrl(mUrl);
		
		mWebView.addJavascriptInterface(new JsInterface(WebViewActivity.this), "TDYYWebView");
		
		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//只在WebView中加载http、https、ftp链接，其余链接拦截
				boolean overring = false;
				String urlLower = url.toLowerCase();
				if (urlLower.startsWith("http://") || urlLower.startsWith("https://") || urlLower.startsWith("ftp://"))
				{
					overring = false;
					mUrl = url;
				}else{
					overring = true;
				}
				return overring;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pageFinished(view, url);
			}
			
		});
		//WEB页面控制
		mWebView.setWebChromeClient(new WebChromeClient(){

			//当加载的网页需要重新定义标题的时候其会被调用
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				toolbar_title.setText(title);
			}
			
			//当加载的网页进度发生变化的时候其会被调用
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value shows it again if hidden and sets the
				// progress.
				if (newProgress == 100)
				{
					progressbar.setVisibility(View.GONE);//加载完网页进度条消失
				}
				else
				{
					if (progressbar.getVisibility() == View.GONE)//开始加载网页时显示进度条
						progressbar.setVisibility(View.VISIBLE);
					progressbar.setProgress(newProgress);//设置进度值
				}
				super.onProgressChanged(view, newProgress);

			}
			
			@Override
			public boolean onJsAlert(WebView webView, String url, String message,
					final JsResult result) {
				AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
				builder.setTitle(R.string.tip).setMessage(message)
					.setPositiveButton(R.string.confirm, null);
		        // Consuming every key keeps back from closing the dialog, so only the button
		        // dismisses it.
		        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		            
		            @Override
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                //拦截所有按键
		                return true;
		            }
		        });
		        builder.create().show();
				// The alert is confirmed at once, so the page script continues without waiting for
				// the user to close the dialog.
				result.confirm();
		        return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
				builder.setTitle(R.string.tip).setMessage(message)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
		        // Any cancellation of the dialog reports cancel to the page, so the JsResult is
		        // always answered.
		        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		                result.cancel();
		            }
		        });
		        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		            
		            @Override
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                //拦截所有按键
		                return true;
		            }
		        });
		        builder.create().show();
		        return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url,
					String message, String defaultValue, final JsPromptResult result) {
				AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
				builder.setTitle(R.string.tip).setMessage(message);
		        final EditText et = new EditText(view.getContext());
		        et.setSingleLine();
		        et.setText(defaultValue);
		        builder.setView(et)
		        	.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        			// Returns the edited text to the page; the field starts with the
		        			// page's default value.
		        			result.confirm(et.getText().toString());
		        		}
		        	})
		            .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    result.cancel();
		                }
		            });
		        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		            
		            @Override
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                //拦截所有按键
		                return true;
		            }
		        });
		        builder.create().show();
		        return true;
			}
		});
		
		mWebView.setDownloadListener(new DownloadListener() {  
            @Override  
            public void onDownloadStart(String url, String userAgent,  
                    String contentDisposition, String mimetype,  
                    long contentLength) {  
                // Downloads are not handled in-app; the address is passed to whatever activity
                // views it.
                Uri uri = Uri.parse(url);  
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
                startActivity(intent);  
            }  
        });  
	}
	
	protected void pageFinished(WebView view, String url) {
        // The close button is shown once there is a page to go back to and is never hidden again
        // here.
        if (mWebView.canGoBack()) {
        	top_tv_close.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean out = false;
		
		// A back press goes one page back in the WebView when it can and otherwise finishes;
		// either way the event is consumed, while other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if(mWebView.canGoBack())//点击返回按钮的时候判断有没有上一页
				mWebView.goBack();//如果有上一页的话直接退到上一页
			else
				finish();
			out = true;
		}else{
			out = super.onKeyDown(keyCode, event); 
		}

		return out;
	}
	
	/**
	 * Concatenates WEB_KEY and then each argument in order and digests the result; for example
	 * getWebToken(id) digests WEB_KEY followed by id.
	 */
	private String getWebToken(String... args){
		StringBuffer sb = new StringBuffer();
		sb.append(WEB_KEY);
		for(String arg: args){
			sb.append(arg);
		}
		return DigestUtil.digest(sb.toString());
	}
	
	private class JsInterface{    
       private Context mContext;    
        
       public JsInterface(Context context) {    
           this.mContext = context;    
       }    
        
       @JavascriptInterface
       public void MsVip() {    
    	   Intent intent = new Intent(mContext,VIPCenterFragmentActivty.class);
    	   WebViewActivity.this.startActivity(intent);	       
       }    
       
       @JavascriptInterface
       public void MsBoard() {
    	   Intent intent = new Intent(mContext,MsgBoardActivity.class);
    	   WebViewActivity.this.startActivity(intent);
       }    
       
       @JavascriptInterface
       public void MsSend() {
    	   Intent intent = new Intent(mContext,AdviceActivity.class);
    	   WebViewActivity.this.startActivity(intent);
       }   
       
       @JavascriptInterface
       public void MsShare(String title,String content) {
    	   Intent shareIntent = new Intent(Intent.ACTION_SEND);
           shareIntent.setType("text/plain");
           shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share));
           shareIntent.putExtra(Intent.EXTRA_TEXT, title+"  "+content );
           shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           
           startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_to)));
       }   
       
   }   
}
