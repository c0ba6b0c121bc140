/*
 * Static helpers for an app list screen: they find launcher apps, build a list of those not yet
 * stored, turn icons into bitmaps of a fixed size, format byte counts and show the about and
 * feedback dialogs. loadAppPkgNames feeds queryNotSelectApps, which uses resizeDrawable, and so
 * drawableToBitmap, for each app's icon. The default icon is cached in a static field after its
 * first build. enableNotification and disableNotification share notification id 0 and the
 * NotificationEnabled flag, so the first posts the ongoing notification at most once until the
 * second clears it.
 */
package mobi.rennovik.gamebooster;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utils
{
	public static final boolean isDebug = false;
	
	/**
	 * True while the ongoing notification with id 0 is posted by this process; enableNotification
	 * sets it and disableNotification clears it.
	 */
	public static boolean NotificationEnabled = false;
	
	/**
	 * Lazily filled cache read through getDefaultIconBitmap; it stays null until that method first
	 * runs.
	 */
	public static Bitmap DefaultIconBitmap = null;
	
	public static void log(String tag , String msg)
	{
	}
	
	public static  String getRequestUrl()
	{
		return "http://search.vendor.example/app_category.php";
	}
	
	public static String getAppMarketLink(String pkgname ,String sourcePkgName){
		// The referrer value is URL-encoded, with %3D for '=' and %26 for '&', so the store gets
		// utm fields with sourcePkgName as the campaign; neither package name is encoded.
		return "http://market.android.com/details?id="+pkgname+"&referrer=utm_source%3Dgoogle%26utm_medium%3Dshare%26utm_term%3Dvendor%26utm_campaign%3D"+sourcePkgName;
	}
	
	/**
	 * Chooses the unit by thresholds of 800 units of the smaller size, so a value never shows as
	 * 800 or more of one unit. For example 943718400 bytes is at least MB_800, giving
	 * 943718400/1073741824 = "0.88GB", and 819200 bytes gives "0.78MB".
	 */
	public static String formatSize(Context context,long size)
	{
		// GB_2/2, MB_800/800 and KB_800/800 below recover 1 GiB, 1 MiB and 1 KiB; the L suffix
		// makes the products long before any further multiply.
		long GB_2 = 1024*1024*1024*2L;
		long MB_800 = 1024*1024*800L;
		long KB_800 = 1024*800L;
		String ret = "";
		
		if(size>=MB_800)
		{
			ret = formatDecimal((double)size/(GB_2/2),2)+"GB";
		}
		else if (size >= KB_800 && size < MB_800) {
			ret = formatDecimal((double)size/(MB_800/800),2)+"MB";
		}
		else if(size < KB_800){
			ret = formatDecimal((double)size/(KB_800/800),2)+"KB";
		}
		return ret;
	}
	
	public static String formatDecimal(double d,int scale){
		// new BigDecimal(double) keeps the exact binary value, so a value like 2.675 may round to
		// 2.67 even with HALF_DOWN. Always prints exactly scale decimals, e.g. 1.5 with scale 2
		// gives "1.50".
		return new BigDecimal(d).setScale(scale, BigDecimal.ROUND_HALF_DOWN).toString();
	}
	
	public static byte[] bitmapToByteArray(Bitmap bitmap)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	} 
	public static Bitmap byteArrayToBitmap(byte[] buffer)
	{
		 Bitmap bitmap = null;
		 try
		 {
			 bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		 }
		 catch (OutOfMemoryError e) {
			 // free memory and retry once
			 System.gc();
			 try {
				 bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			} catch (OutOfMemoryError ex) {
			}
			
		}
		
		// Null when decoding fails or both attempts run out of memory.
		return bitmap;
	}
	
	@SuppressWarnings("deprecation")
	public static Drawable resizeDrawable(Drawable drawable,int newWidth,int newHeight)
	{
		Bitmap bitmap = resizeDrawableBitmap(drawable, newWidth, newHeight);
		// Always returns a BitmapDrawable, which queryNotSelectApps relies on when it casts the
		// result.
		return new BitmapDrawable(bitmap);
	}
	
	
	public static Bitmap resizeDrawableBitmap(Drawable drawable,int newWidth,int newHeight)
	{
		Bitmap bitmap = drawableToBitmap(drawable);
		return Bitmap.createScaledBitmap(bitmap,newWidth, newHeight, true);
	}
	

	public static Bitmap drawableToBitmap(Drawable drawable) {
        // Both configs use two bytes per pixel; ARGB_4444 keeps an alpha channel for non-opaque
        // drawables, while RGB_565 drops it.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444
                     : Bitmap.Config.RGB_565;
        // A drawable with no intrinsic size reports -1, and createBitmap rejects non-positive
        // sizes, so each side is clamped to at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(
                      drawable.getIntrinsicWidth(), 1), Math.max(
                      drawable.getIntrinsicHeight(), 1), config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable
                     .getIntrinsicHeight()));
        drawable.draw(canvas);
		return bitmap;
	}
	
	public static Bitmap getDefaultIconBitmap(Context context)
	{
		// Built on the first call and then reused for the life of the process, so later calls
		// ignore the context passed in.
		if (DefaultIconBitmap == null) 
		{
			DefaultIconBitmap = makeDefaultIcon(context);
		}
		return DefaultIconBitmap;
	}
	
	public static Bitmap makeDefaultIcon(Context context)
	{
		final PackageManager pm = context.getPackageManager();
        Drawable defaultIcon = pm.getDefaultActivityIcon();
        
        // ARGB_8888 keeps full alpha for the platform's default icon, and the bounds below match
        // the bitmap, so the icon fills it.
        Bitmap icon = Bitmap.createBitmap(Math.max(
            		defaultIcon.getIntrinsicWidth(), 1), Math.max(
            		defaultIcon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        
        final Canvas canvas = new Canvas(icon);
        defaultIcon.setBounds(
                0,
                0,
                icon.getWidth(),
                icon.getHeight()
        );
        defaultIcon.draw(canvas);
        return icon;
	}
    
    public static Set<String> loadAppPkgNames(Context context) {
    	
    	// A set, because an app with several launcher activities shows up once per activity.
    	Set<String> pkgNames = new HashSet<String>();
		for (ResolveInfo rInfo : getResolveInfos(context)) {
			pkgNames.add(rInfo.activityInfo.packageName);
			log("test", rInfo.activityInfo.packageName+"+++"+rInfo.loadLabel(context.getPackageManager()));
		}
		return pkgNames;
	}
    
    public static List<ResolveInfo> getResolveInfos(Context context)  {
    	final PackageManager pm = context.getPackageManager();
        // MAIN plus LAUNCHER matches the activities a home screen lists, so apps with no launcher
        // entry are left out.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return pm.queryIntentActivities(mainIntent, 0);
    }
    
    public static List<AppInfo> queryNotSelectApps(Set<String> appPkgNames,Context context)
    {
    	AppDBHelper dbHelper = new AppDBHelper(context);
    	List<AppInfo> appInfos = new ArrayList<AppInfo>();
    	PackageManager pkManager = context.getPackageManager();
    	// getDimension returns pixels as a float, and the cast truncates, so 48.7 becomes 48.
    	int iconSize = (int) context.getResources().getDimension(R.dimen.app_icon_size);
    	
		for (String pkgName : appPkgNames) 
		{
			// skip apps already stored and this app itself
			if(dbHelper.isExistAppByPkgName(pkgName) || "mobi.rennovik.gamebooster".equals(pkgName))
			{
				continue;
			}
			
			AppInfo info = new AppInfo();
			info.setPkgName(pkgName);
			
			try 
			{
				// The icon is scaled to iconSize on both sides whatever its original aspect ratio.
				Drawable drawable = pkManager
						.getApplicationIcon(pkgName);
				drawable = Utils.resizeDrawable(drawable,iconSize,iconSize);
				
				if (null != drawable)
				{
					info.setAppIcon(((BitmapDrawable) drawable).getBitmap());
				}
				
				// An app whose lookup throws NameNotFoundException is skipped and never added to
				// the list.
				info.setAppLabel(pkManager.getApplicationLabel(
						pkManager.getApplicationInfo(pkgName,
								PackageManager.GET_UNINSTALLED_PACKAGES)).
								toString());
				info.setSelect(false);
				appInfos.add(info);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			catch (OutOfMemoryError e) {
				// On running out of memory the app is skipped rather than added without an icon,
				// and the loop goes on.
				System.gc();
			}
		}
    	
    	return appInfos;
    }
    
    public static void showAbout(final Context context)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.about);
		
		// about_content is a format string filled with the app name and the version name.
		String messageString = context.getString(R.string.about_content,context.getResources().getString(R.string.app_name),getCurrentVersionName(context));
		builder.setMessage(messageString);
		// The listener does nothing; the dialog still closes when the button is tapped.
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}
		);
		builder.show();
    }
    
    public static String getCurrentVersionName(Context context)
	{
		PackageManager manager = context.getPackageManager();
		String packageName = context.getPackageName();
		// Returned when the package lookup throws.
		String currentVersion = "Beta";
		try
		{
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			currentVersion = info.versionName;
		}
		catch (Exception e)
		{
		}
		return currentVersion;
	}
    
    public static int getCurrentVersionCode(Context context)
	{
		PackageManager manager = context.getPackageManager();
		String packageName = context.getPackageName();
		// Fallback returned when the package lookup fails.
		int currentVersionCode = 1;
		try
		{
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			currentVersionCode = info.versionCode;
		}
		catch (Exception e)
		{
		}
		return currentVersionCode;
	}
	
    public static void gotoMarket(Context context,String packageName)
	{
		String strMarketURI = "";
		// With the store package installed the market: scheme is used; otherwise the web address
		// opens in whatever app handles http.
		boolean isinstall = isGoogleMarketInstalled(context);
		if(isinstall)
		{
			strMarketURI = "market://details?id="+packageName;
		}
		else
		{
			strMarketURI = "http://market.android.com/details?id="+packageName;
		}
		Intent i = new Intent(Intent.ACTION_VIEW,
        Uri.parse(strMarketURI));
		context.startActivity(i);
	}
	
	public static boolean isAppInstalled(Context context,String packageName)
	{
		final PackageManager packageManager = context.getPackageManager();
		boolean isAppInstalled = false;
		try
		{
			// getPackageInfo throws NameNotFoundException for a package that isn't installed,
			// which leaves the result false.
			packageManager.getPackageInfo(packageName, 0);
			isAppInstalled = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return isAppInstalled;
	}
	
	 public static boolean isGoogleMarketInstalled(Context context)
	{
		return isAppInstalled(context, "com.android.vending");
	}
    
    public static void sendFeedback(final Context context)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.feedback_confirm);
		
		builder.setPositiveButton(R.string.feedback_confirm_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive choice opens this app's own store page.
				gotoMarket(context, context.getPackageName());
			}
		});
		builder.setNegativeButton(R.string.feedback_confirm_negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
    			intent.setData(Uri.parse("mailto:"+context.getString(R.string.supportemail)));
    			
    			intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name)+" Feedback");
    			
    			// Device model, SDK level and app version are put in the body so feedback arrives
    			// with this context.
    			String debugInfo = "\n\n--debug info--"
    							+"\nPhone model: "+Build.MODEL
    							+"\nSys Version: "+Build.VERSION.SDK
    							+"\nApp Version: "+Utils.getCurrentVersionName(context)
    							+"\n--";
    			intent.putExtra(Intent.EXTRA_TEXT, debugInfo);
    			// Any failure, such as no app handling the mailto intent, is swallowed so the
    			// dialog tap does nothing.
    			try
    			{
    				context.startActivity(intent);
    			}
    			catch (Exception e) {
    			}
			}
		});
		
		builder.show();
    }
    
    
    public static void enableNotification(Context context)
    {
    	// Posts only when the user setting allows it and this process has not posted it yet, so
    	// repeated calls don't re-post.
    	if (SettingActivity.enableNotification(context) && !NotificationEnabled) 
    	{
    		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	       Notification notification = new Notification();
    	       notification.icon = R.drawable.ic_notification;
    	       notification.when = System.currentTimeMillis();
    	       // ONGOING_EVENT and NO_CLEAR keep the notification until disableNotification
    	       // cancels id 0.
    	       notification.flags |= Notification.FLAG_ONGOING_EVENT;
    	       notification.flags |= Notification.FLAG_NO_CLEAR;
    	       Intent notificationIntent = new Intent(context, GameBoosterActivity.class);
    	       // Tapping the notification opens GameBoosterActivity.
    	       PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
    	       notification.setLatestEventInfo(context, context.getText(R.string.app_name),context.getString(R.string.notification_disable), contentIntent);
    	       nm.notify(0, notification);
    	       NotificationEnabled = true;
		}
    }
    
    public static void disableNotification(Context context)
    {
   	   NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
       // Cancels id 0 whether or not it was posted, so calling this twice is harmless.
       nm.cancel(0);
       NotificationEnabled = false;
    }
}
