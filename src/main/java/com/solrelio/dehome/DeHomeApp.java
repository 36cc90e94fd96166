/*
 * Runs once per process before any activity and prepares the shared services the screens rely on:
 * the image loader, the analytics tracker kept in Globals, the app version, Fetcher, the web cache
 * and the local database. The version is read before Fetcher.init because it is passed in as the
 * argument. BaseActivity.track depends on the tracker set here. onTerminate flushes queued
 * analytics hits.
 */
package com.solrelio.dehome;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.solrelio.dehome.clases.DBLocal;
import com.solrelio.dehome.clases.Globals;
import com.solrelio.dehome.clases.WebCache;
import com.solrelio.dehome.fetcher.Fetcher;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class DeHomeApp extends Application {

	/**
	 * Images fade in over 300 ms and are cached on disk only. RGB_565 uses 2 bytes per pixel, so a
	 * 640x640 bitmap takes 640*640*2 = 819,200 bytes instead of 1,638,400 with ARGB_8888. The
	 * downloader waits 10*1000 = 10 s to connect and 20*1000 = 20 s to read. Four loader threads
	 * run one step below normal priority.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Prepara las opciones de despliegue de imágenes.
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.displayer(new FadeInBitmapDisplayer(300))
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.cacheInMemory(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	
        // Configurar ImageLoader con las opciones seleccionadas.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        	.threadPriority(Thread.NORM_PRIORITY - 1)
	        .threadPoolSize(4)
	        .imageDownloader(new BaseImageDownloader(getApplicationContext(), 10 * 1000, 20 * 1000))
	        .denyCacheImageMultipleSizesInMemory()
	        .defaultDisplayImageOptions(displayOptions)
	        .memoryCacheExtraOptions(640,640)
	        .build();
        
        // Iniciar el ImageLoader con las opciones de configuración.
        ImageLoader.getInstance().init(config);
        // Called after init() because it acts on the loader that init() configured.
        ImageLoader.getInstance().handleSlowNetwork(true);
                
        // Iniciar el google tracker.
      	GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(10);
      	// Agregar el código de tracker.
      	Globals.getInstance().setTracker( GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0") );
      	
      	//Fetch the current version
      	Globals.appVersion = getCurrentVersion();
      	
      	//Inicializar los fetcher con la versión actual de la app.
      	Fetcher.init(Globals.appVersion);
      	
      	//Inicializar caché de web
      	WebCache.get().init( getApplicationContext() );
      	
      	//Inicializar db
      	DBLocal.instance().init( this );
	}
	
	/**
	 * Returns the manifest versionName. If the lookup throws, it returns "--", and that string is
	 * what Fetcher.init receives.
	 */
	private String getCurrentVersion(){
		String ret = "--";
		try {
			PackageManager manager = getApplicationContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
			ret = info.versionName;
		} catch (Exception e) {}
		return ret;
	}

	@Override
	public void onTerminate() {
		// The platform does not call onTerminate on production devices, so delivery normally
		// depends on the 10-second local dispatch period set in onCreate.
		GoogleAnalytics.getInstance(this).dispatchLocalHits();
		super.onTerminate();
	}
	
}
