/*
 * Shows a theme showcase screen for a launcher app and lets the user apply the theme there or
 * fetch the launcher from a store. On a fresh start, a logo animation runs in stages: each stage's
 * end listener posts a message to animHandler, and the last stage fades in the main layout. Theme
 * data comes from assets/config.xml via loadThemeInfo, and its preview names are resolved to
 * drawables of this package. Launcher presence is re-checked on every resume and again before
 * applying, which sends a broadcast naming this package.
 */
package rabbit.theme.FairyPink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the view references looked up in onCreate; every later method depends on them being set
 * there first.
 */
public class MainActivity extends Activity {
	/**
	 * Broadcast action sent by buttonApplyHandler; the extra "themepackagename" carries this app's
	 * package name.
	 */
	private static final String ACTION_CHANGE_THEME = "com.xquare.rabbitlauncher.action.CHANGE_THEME";
	
	private static final int ANIM_LOGO_STEP1 = 1;
	private static final int ANIM_LOGO_STEP2 = 2;
	private static final int ANIM_LOGO_END = 3;
	
	private static final int TOAST_MSG_NOT_SMADECO_PACKAGE = 1;
	private static final int TOAST_MSG_THEME_APPLY = 2;
	
	private static final String SMADECO_PACKAGE = "com.xquare.rabbitlauncher";
	private static final int SMADECO_PACKAGE_VERSION = 30;
	
	private ImageView mAnimLogoView;
	
	private View mParentLayout;
	private Button mSmaDecoDownload;
	private Button mThemeApply;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        mAnimLogoView = findViewById(R.id.animation_logo_view);
        mParentLayout = findViewById(R.id.theme_parent);
        mSmaDecoDownload = findViewById(R.id.smadeco_download);
        mThemeApply = findViewById(R.id.theme_apply);
        
        // A restored instance skips the logo sequence and shows the content at once, so rotation
        // does not replay the animation.
        if(savedInstanceState != null) {
        	mParentLayout.setVisibility(View.VISIBLE);
        }
        else {
        	startLogoAnimation();
        }
        
    	// loadThemeInfo returns null whenever config.xml cannot be read or parsed.
    	ThemeItem item = loadThemeInfo();
    	
        try {
			// The resources are fetched for our own package name so that preview names from
			// config.xml resolve against this app's drawables.
			Resources resources = getPackageManager().getResourcesForApplication(getPackageName()); 
			
			// load theme previews
	        LinearLayout previewParent = findViewById(R.id.previewScrollLayout);
	        
			// Previews are added in the order of their preview-item tags. Each one gets a weight-1
			// wrapper, so the previews share the row width equally, with 4 px side margins.
			for(String resString : item.previewsRes) {
				// Looks up the drawable id by the plain name given in the img attribute, for
				// example "preview1" maps to R.drawable.preview1.
				int themePreviewRes = resources.getIdentifier(resString, "drawable", getPackageName()); 
				Drawable themePreview = resources.getDrawable(themePreviewRes);
				
				//preview parent layout
				LinearLayout parent = new LinearLayout(this);  
		        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		        params.setMargins(4, 0, 4, 0);
		        parent.setLayoutParams(params);
		        
		        //preview image
		        ImageView preview = new ImageView(this);  
		        preview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		        preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		        preview.setBackgroundResource(R.drawable.icon_frame);
		        preview.setImageDrawable(themePreview);
		        parent.addView(preview);
	        
		        previewParent.addView(parent);
			}
			
			// The title and info text are set in separate try blocks so a failure in one does not
			// stop the other.
			try {
				TextView tvTitle = findViewById(R.id.title);
				tvTitle.setText(getString(R.string.theme_title));
			}
			catch(Exception e) {
			}
	
			try {
				TextView tvInfo = findViewById(R.id.info);
				tvInfo.setText(getString(R.string.theme_info));
				tvInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
			}
			catch(Exception e) {
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
    }
    
    @Override    
    public void onResume() {    
        super.onResume(); 

        // check smadeco installed
		mThemeApply.setEnabled(checkLauncherPackage());        
    }
    

    public void startLogoAnimation() {
        // Both alpha animations are children of one set and share its 5000 ms duration, so they
        // run together rather than one after the other.
        AlphaAnimation in = new AlphaAnimation(0.0f, 2.0f);
        AlphaAnimation out = new AlphaAnimation(2.0f, 0.0f);
        
        AnimationSet logoAnim = new AnimationSet(true);
        logoAnim.addAnimation(in);
        logoAnim.addAnimation(out);
        logoAnim.setDuration(5000);
        // Fill-after keeps the logo in its final animated state until animHandler replaces the
        // image and animation.
        logoAnim.setFillAfter(true);
        logoAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// Hands the next stage to animHandler instead of starting it inside the listener.
				animHandler.sendEmptyMessage(ANIM_LOGO_STEP2);				
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
				mAnimLogoView.setVisibility(View.VISIBLE);				
			}	
		});
        
        mAnimLogoView.setAnimation(logoAnim);
    }
    
    /**
     * Only checks whether the launcher package is installed: any exception from the lookup, such
     * as the package not being found, yields false.
     */
    private boolean checkLauncherPackage() {
        try
        {
            // check smadeco
            PackageInfo packageInfo = getPackageManager().getPackageInfo(SMADECO_PACKAGE, 0);
            int nPackageVersion = packageInfo.versionCode;
            return true;    
        } 
        catch (Exception e) {
        	return false;
        }
    }

	/**
	 * An unknown id leaves msg empty, so an empty toast is shown.
	 */
	private void toastMessageHandler(int id) {
		String msg = "";
		
		switch(id) {
			case TOAST_MSG_NOT_SMADECO_PACKAGE:
				msg = getString(R.string.toast_not_smadeco_package);
				break;
				
			case TOAST_MSG_THEME_APPLY:
				msg = getString(R.string.toast_theme_apply);
				break;

			default:
				break;
		}
		
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	} 
	
	/**
	 * Any failure to start the launcher, including having no launch intent, is swallowed silently.
	 */
	private void startLauncher(String packageName) {
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		try { 
			startActivity(launchIntent); 
		} catch (Exception e) { 
		}		
	}
	
	/**
	 * Parses assets/config.xml with a pull parser. Any exception, including a missing or
	 * non-numeric version, makes the whole result null rather than partly filled.
	 */
	private ThemeItem loadThemeInfo() {
		ThemeItem item = new ThemeItem();
		
		try {	   		
			Resources resources = getResources();
			AssetManager am = resources.getAssets();
			InputStream in = am.open("config.xml");
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(in, "utf-8");
			
			for( int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next() ) {
				switch( eventType )	{
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						if(tagName.equalsIgnoreCase("config")) {
							item.version = parser.getAttributeValue(null, "version");
							
							// Only config versions up to 1 are accepted: version="1" passes, while
							// version="2" throws and ends with a null item.
							int configVersion = Integer.parseInt(item.version);
							if(configVersion > 1) {
								throw new Exception("Version error"); 
							}
						}
						else if(tagName.equalsIgnoreCase("auth")) {
							// Steps past the auth start tag so getText reads the text inside it.
							parser.next();
							item.auth = parser.getText();
						}
						else if( tagName.equalsIgnoreCase("preview-item") ) {
							// A preview-item without an img attribute adds a null entry to the
							// list.
							String img = parser.getAttributeValue(null, "img");
							item.previewsRes.add(img);
						}
						break;
					case XmlPullParser.TEXT:		
						break;
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					default:
						break;
				}
			}
			
			in.close();
		}
		catch(Exception e) {
			item = null;
		}
		
		return item;
	}
	
	/**
	 * Holds the parsed config: version, auth text and the ordered preview drawable names.
	 */
	private class ThemeItem {
		String packageName = null;
		String auth = null;
		String version = null;
		ArrayList<String> previewsRes = new ArrayList<String>();
		
		ThemeItem() {
		}
	}
	
	Handler animHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch(msg.what) {
	    	case ANIM_LOGO_STEP2:
	    		mAnimLogoView.setImageResource(R.drawable.copyright_logo);
	    		mAnimLogoView.setAnimation(createAnimationSet());
				break;
						
			case ANIM_LOGO_END:
		        // Fades the main layout in over 2000 ms. The layout is made visible in
		        // onAnimationStart so it does not appear before the fade.
		        AlphaAnimation in = new AlphaAnimation(0.0f, 2.0f);
		        
		        in.setDuration(2000);
		        in.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						// The download prompt appears only after the fade ends and only when the
						// launcher is missing. It cannot be cancelled by back or outside touch, so
						// OK opens the store and Cancel just closes it.
						if(!(checkLauncherPackage()))
			        	{
			        		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
			                dialog.setTitle(getString(R.string.dialog_title_download_smadeco));		                                
			                dialog.setMessage(getString(R.string.dialog_message_download_smadeco));
			                dialog.setCancelable(false);
			                dialog.setPositiveButton(android.R.string.ok,                                     		                        
			                		new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        	downloadLauncher();
                                        }
			                		}
			                	);			                		                
			                dialog.setNegativeButton(android.R.string.cancel,                                     		                        
			                		new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
			                		}
			                	);
			                dialog.show();
			        	}//end if smadeco not installed
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
						mParentLayout.setVisibility(View.VISIBLE);					
					}
				});
		        
		        mParentLayout.setAnimation(in);
		        break;
        	}
        }
        
        public AnimationSet createAnimationSet() {
        	AlphaAnimation in = new AlphaAnimation(0.0f, 0.0f);
	        AlphaAnimation out = new AlphaAnimation(0.0f, 0.0f);
	        
	        AnimationSet logoAnim = new AnimationSet(true);
	        logoAnim.addAnimation(in);
	        logoAnim.addAnimation(out);
	        logoAnim.setDuration(100);
	        logoAnim.setFillAfter(true);
	        logoAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					animHandler.sendEmptyMessage(ANIM_LOGO_END);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationStart(Animation animation) {
					mAnimLogoView.setVisibility(View.VISIBLE);				
				}	
			});
	        
	        return logoAnim;
        }
    };
    
    private void downloadLauncher() {
    	Uri uri = Uri.parse("market://details?id=" + SMADECO_PACKAGE);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Needs a store handling the market: scheme; without one nothing is opened.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
    }
    
    public void buttonApplyHandler(View v) {
    	// Applying does nothing unless the launcher is installed, matching the button state set in
    	// onResume.
    	if(checkLauncherPackage()) {
    		Intent intent = new Intent(ACTION_CHANGE_THEME);
    		// Also delivers the broadcast to packages in the stopped state, which would otherwise
    		// not receive it.
    		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    		intent.putExtra("themepackagename", getPackageName());
    		sendBroadcast(intent);
    		// The activity is finished first, and the launcher is then brought to the front so the
    		// user sees the applied theme.
    		finish();
    		startLauncher(SMADECO_PACKAGE);
    	}//end if smadeco installed
    }
    
    /**
     * Lets the user open the store page at any time, unlike the dialog, which appears only when
     * the launcher is missing.
     */
    public void buttonDownloadHandler(View v){
    	downloadLauncher();
    }
    
}
