/*
 * Base class for the app's screens: it gives each subclass the shared Globals and ImageLoader
 * singletons, a Handler for posting work to the UI thread, a foreground flag, screen tracking,
 * error display and a progress-bar listener for image loads. The flag is true between onStart and
 * onStop. onDestroy stops image loading and clears pending alerts before the platform teardown
 * runs.
 */
package com.solrelio.dehome;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solrelio.dehome.clases.Globals;
import com.solrelio.dehome.models.AnError;
import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class BaseActivity extends Activity {

	// Atributos accesibles desde los componentes
	protected final Globals			_globals		= Globals.getInstance();
	protected final ImageLoader		_imgLoader		= ImageLoader.getInstance();
	/**
	 * Created while the activity is constructed on the main thread, so anything posted to it runs
	 * on the UI thread; MainActivity uses it to return background fetch results.
	 */
	protected final Handler			_handler		= new Handler();
	
	//Usado para detectar cuando se está ejecutando la app, o está en background.
	public boolean					active;
	
	//********************************
	// EVENTOS BASE ACTIVITY		  *
	//********************************
	
	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}
		
	@Override 
	public void onStop() {
		super.onStop();
		active = false;
	}

	@Override
    public void onDestroy() {
        // _imgLoader is the process-wide instance, so stopping it here affects pending loads for
        // every screen, not only this one.
        _imgLoader.stop();
        // Cancels queued alerts so none try to show on this destroyed activity.
        Crouton.cancelAllCroutons();
        
        super.onDestroy();
    }
	
	//********************************
	// METODOS GLOBAL			  	  *
	//********************************
	
	protected void track(String msg){
		// The tracker is stored in Globals by DeHomeApp.onCreate; if it is missing or any call
		// throws, the failure is only logged and the caller carries on.
		try{
			_globals.getTracker().setAppName("DeHome");
			_globals.getTracker().setScreenName(msg);
			_globals.getTracker().send(new HitBuilders.AppViewBuilder().build());
		}catch ( Exception ex ){
			Globals.log("Unable to track: " + ex.getMessage());
		}
	}
	
	/**
	 * In debug builds a Toast shows error.message when an error object is given, else msg. In
	 * release builds msg is always shown as an alert Crouton and error is ignored.
	 */
	public void showError(Activity ctx, String msg, AnError error){
		if( Globals.DEBUG ){
			if( error != null ){
				Toast.makeText(ctx, error.message, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
			}
		}else{
			// Mostrar el error en un Crouton de alerta
			Crouton.makeText(ctx, msg, Style.ALERT).show();
		}
	}
	
	//********************************
	// LISTENER DE IMAGE LOADER		  *
	//********************************
	
	// IMAGE LOADER CALLBACK . ES COMÚN A TODAS LAS CELDAS
    public final class ImgLoaderProgressListener implements ImageLoadingListener {
    	
    	// El progress bar de la celda.
    	final ProgressBar	progress;
    	
    	//*********************************
    	// Constructores				  *
    	//*********************************
    	
    	public ImgLoaderProgressListener(ProgressBar progress){
    		this.progress	= progress;
    	}

    	//*********************************
    	// Image Loader			  		  *
    	//*********************************
    	
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			// Each listener holds one cell's progress bar: it is shown when a load starts and set
			// to GONE on failure, completion or cancellation, so every ending callback hides it.
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			progress.setVisibility(ProgressBar.GONE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			progress.setVisibility(ProgressBar.GONE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) { 
			progress.setVisibility(ProgressBar.GONE);
		}
    	
    }	
}
