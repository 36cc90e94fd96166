/*
 * Shows the pictures of the article in _globals as a swipeable pager, with a banner ad, an
 * "n/total" counter, and buttons to share or save the picture on screen. The picture list comes
 * from splitting the article's imgs string on "||". Each page is inflated by the adapter and
 * filled by a PageContent, which loads HOST plus the image path through the shared image loader.
 * Zooming a page past 1.0 deactivates the pager until the zoom comes back down. Share and save
 * look up the current picture in the loader's disk cache on a worker thread, then post their UI
 * work through _handler.
 */
package com.solrelio.dehome;

import static com.solrelio.dehome.clases.Globals.HOST;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelio.dehome.models.AnError;
import com.solrelio.dehome.models.Article;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ninecols.tools.deactivableviewpager.DeactivableViewPager;
import com.ninecols.tools.imageviewtouch.ImageViewTouch;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class PicsActivity extends BaseActivity 
{
	private ViewPagerAdapter _adapter;
	/**
	 * Relative image paths. The pager, the counter, share and save all index into this array.
	 */
	private String _images[];
	/**
	 * Position of the picture on screen, 0-based. It is set from _globals when the UI is built and
	 * on every page change. It is static, so every instance of this activity reads the same value.
	 */
	private static int _index;
	private TextView _txtIndicator;
	private DeactivableViewPager _viewPager;
	private Article _article;
	/**
	 * Result of the latest save. It is cleared when a save starts, set on the worker thread on
	 * failure, and read by the runnable that worker posts.
	 */
	private AnError _errorSavingPic;
	
	private AdView _adMobBanner = null;
	
	 /* Listener for scaling pages */
	private final ImageViewTouch.OnPageScaleListener onPageScaleListener = new ImageViewTouch.OnPageScaleListener() 
	{		
		@Override
		public void onScaleBegin()
		{
			_viewPager.deactivate();
		}
		
		@Override
		public void onScaleEnd(float scale) 
		{
			// Swiping comes back only at scale 1.0 or below. For example, releasing at 2.0 keeps
			// the pager locked, so a drag pans the picture instead of changing page.
			if(scale > 1.0) 
				_viewPager.deactivate(); 
			else 
				_viewPager.activate();
		}
	};
	
	/* Listener for paging images */
	private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() 
	{
		@Override
		public void onPageSelected(int position) 
		{
			// Stored so that the counter, share and save all act on the picture now visible.
			_index = position;
			updatePageIndicator();
			track("/pic-swiping-content");
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		@Override
		public void onPageScrollStateChanged(int state) {}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Created once, before setupUI hands it to the pager. Each rebuild of the UI reuses the
		// same adapter.
		_adapter = new ViewPagerAdapter();
		
		setupUI();
	}
	
	private void setupUI()
	{
	
		// Calling this again on a configuration change replaces every view, so each view reference
		// below is looked up anew.
		setContentView(R.layout.activity_pics);
		
		LinearLayout adPlace = (LinearLayout)findViewById(R.id.ad_place);
        
		/* Initiate AdMob Banner; a rebuild first destroys the one it replaces */
		if (_adMobBanner != null)
			_adMobBanner.destroy();
        _adMobBanner = new AdView(this);
        _adMobBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        _adMobBanner.setAdSize(AdSize.SMART_BANNER);
        adPlace.addView(_adMobBanner);
        _adMobBanner.loadAd(new AdRequest.Builder().build());		
		
		_txtIndicator = (TextView)findViewById(R.id.pic_tx);
		
		_viewPager = (DeactivableViewPager) findViewById(R.id.pic_pager);
		
		// Relies on the opener having stored the article and start index. PostActivity's thumbnail
		// click does this.
		_article = _globals.article;
		_index = _globals.articlePicIndex;
		
		/* Split all post images */
		_images = _article.imgs.split(Pattern.quote("||"));
		
		// The list must be split before this line and before the adapter is set, because both read
		// its length. For example, "a.jpg||b.jpg" at index 0 shows "1/2".
		updatePageIndicator();
		
		_viewPager.setOnPageChangeListener(onPageChangeListener);
		_viewPager.setAdapter(_adapter);
		// Set after the adapter so the pager has pages to jump to.
		_viewPager.setCurrentItem(_index);		
		
		
	}
	
	/* Update Page indicator label 0/0*/
	private void updatePageIndicator() 
	{
		// Adds 1 because _index is 0-based. Index 2 of 5 pictures shows "3/5".
		_txtIndicator.setText(String.format("%d/%d", _index+1, _images.length));
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// setupUI starts on _globals.articlePicIndex: keep the picture now on screen.
		_globals.articlePicIndex = _index;
		// Rebuilds layout, banner, counter and pager for the new configuration.
		setupUI();
		_viewPager.setCurrentItem(_index);
	}
	
	@Override 
    public void onDestroy()
    {  
		// Released before super so the banner's resources go with the activity.
		if (_adMobBanner != null)
			_adMobBanner.destroy();
		
        super.onDestroy();
    }  
	
	@Override
	public void onPause()
	{
		if (_adMobBanner != null) 
            _adMobBanner.pause();
        
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (_adMobBanner != null)
		{
			_adMobBanner.resume();
		}
		
		track(this.getLocalClassName());
	}
	
	public void btShareTapped(View v)
	{
		// The disk lookup runs off the UI thread. The chooser is built and started in a runnable
		// posted back to _handler.
		new Thread()
		{
			public void run() 
			{
				// The cache key is the same HOST + path URL that PageContent loads. The result is
				// null when that picture has not been cached yet.
				final File cover = DiskCacheUtils.findInCache(HOST + _images[_index], _imgLoader.getDiskCache());
				
		        _handler.post(new Runnable()
		        {
					@Override
					public void run()
					{
						final String msg = _article.title.concat(" via DeHome #app");
				        final List<Intent> targetedShareIntents = new ArrayList<Intent>();
				        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
				        share.setType("image/jpeg");
				        // Lists every activity that accepts an image/jpeg send. One send intent is
				        // built per activity and pinned to its package.
				        final List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
				        if (!resInfo.isEmpty())
				        {
				            for (ResolveInfo info : resInfo)
				            {
		                		final Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
		                        targetedShare.setType("image/jpeg");
				                targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				                // A picture not yet in the disk cache has no file: the text goes alone.
				                if (cover != null)
				                	targetedShare.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(cover));
				                targetedShare.setPackage(info.activityInfo.packageName);
		                         
				                targetedShareIntents.add(targetedShare);
				            }
				        }
				        // The first targeted intent becomes the chooser's main intent. The rest
				        // are offered as extra initial intents.
				        final Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
				        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
				        startActivity(chooserIntent);
					}
		        	
		        });
		        
			};
		}.start();
	}
	
	public void btSaveTapped(View v) 
	{
		_errorSavingPic = null;
		
		/* Get image path, waterMark it, create target file and save it! */
		new Thread()
		{
			public void run()
			{
				// Reads the file the pager already loaded from the disk cache rather than
				// downloading it again.
				// A picture not yet in the disk cache leaves bitmap null, and the save fails below.
				final File pic = DiskCacheUtils.findInCache(HOST + _images[_index], _imgLoader.getDiskCache());
				// Decoding happens only when a cached file exists.
				Bitmap bitmap	= (pic == null) ? null : BitmapFactory.decodeFile(pic.getAbsolutePath());
				
				// Draws "via DeHome" in 15 px text with its baseline 60 px down and 10 px in.
				if (bitmap != null)
					bitmap = waterMark(bitmap, "via DeHome", new Point(10, 60), 15);
				
				// The name is the current date and time to the second plus ".jpg". Two saves
				// within the same second get the same name, so the later one overwrites the
				// earlier.
				final String namePhotoFile = new StringBuilder(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())).append(".jpg").toString();
				
				/* Get gallery target path */
				final File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsoluteFile(), "DeHome");
				
				/* Create directory if it does not exist */
				if (!storageDir.exists())
					storageDir.mkdirs();
					
				/* Write the watermarked image to the new path */
				
				final File target = new File(String.format("%s/%s", storageDir.getAbsolutePath(), namePhotoFile));
				try 
				{
					// A missing bitmap is routed into the same catch as write errors, so the user
					// sees the same alert.
					if (bitmap == null)
						throw new FileNotFoundException("not in the disk cache: " + _images[_index]);
					FileOutputStream fOut = new FileOutputStream(target);
					try {
						// JPEG at quality 100. Closing in finally releases the stream even if
						// compressing or flushing throws.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
					
				} catch (FileNotFoundException e) {
					_errorSavingPic = new AnError(1, "We can't save the pic in gallery");
				} catch (IOException e) {
					_errorSavingPic = new AnError(1, "We can't save the pic in gallery");
				}
				
				/* Refresh gallery */
				if (_errorSavingPic == null)
				{
				    // Sent only after a successful write, so gallery apps index the new file.
				    final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				    final Uri contentUri = Uri.fromFile(target.getAbsoluteFile());
				    mediaScanIntent.setData(contentUri);
				    sendBroadcast(mediaScanIntent);
				}
				
				// Crouton shows views, so the message is posted to the UI thread.
				_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						 if (_errorSavingPic != null)
							 Crouton.makeText(PicsActivity.this, _errorSavingPic.message, Style.ALERT).show();
						 else
							 Crouton.makeText(PicsActivity.this, "Saved in DeHome gallery folder", Style.INFO).show();
					}
				});
			};
		}.start();		
	}
	
	/* Draw a custom text with shadow at the given location on a copy of the provided Bitmap */
	public static Bitmap waterMark(Bitmap src, String watermark, Point location, int size) 
	{
	    // Draws onto a new bitmap of the same size and config, and leaves src unchanged.
	    int w = src.getWidth();
	    int h = src.getHeight();
	    Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
	 
	    Canvas canvas = new Canvas(result);
	    canvas.drawBitmap(src, 0, 0, null);
	    
	 
	    Paint paint = new Paint();
	    paint.setStyle(Paint.Style.FILL);
	    paint.setColor(Color.WHITE);
	    paint.setTextSize(size);
	    paint.setAntiAlias(true);
	    // A dark gray glow of radius 3 with no offset keeps the white text readable on light
	    // areas.
	    paint.setShadowLayer(3f, 0, 0, Color.DKGRAY);
	 
	    // y is the text baseline, so y = 60 places the bottom of the letters 60 px from the top.
	    canvas.drawText(watermark, location.x, location.y, paint);
	 
	    return result;
	}
	
	/**
	 * Runs on a thread started by instantiateItem. It only builds the URL there and posts the view
	 * setup and loader call to _handler.
	 */
	private class PageContent implements Runnable
	{
		private int index;
		private ImageViewTouch image;
		private ProgressBar progress;
	
		public PageContent(int index, ImageViewTouch image, ProgressBar progress) 
		{
			this.index= index;
			this.image = image;
			this.progress = progress;
			// The spinner shows from the moment the page is created until a loading callback hides
			// it.
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void run() 
		{
			final String url = HOST + _images[index];
			
			_handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (image != null && progress != null)
					try 
					{
						// Attached here so that zooming this page locks and unlocks the pager.
						image.setOnScaleListener(onPageScaleListener);
						
						_imgLoader.loadImage(url, new ImageLoadingListener() 
						{
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									progress.setVisibility(View.VISIBLE);
								}
								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
								{
									try {
										progress.setVisibility(View.GONE);
										// Shows the message of the failure's cause. When there is
										// no cause, the call throws and the catch below swallows
										// it.
										Toast.makeText(PicsActivity.this, failReason.getCause().getMessage(), Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										/* Failure without a cause: nothing to show */
									}
								}
		
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) 
								{
									progress.setVisibility(View.GONE);
									image.setImageBitmap(bitmap, null, 1.0f, 2.5f);
								}
								@Override 
								public void onLoadingCancelled(String imageUri, View view) {
									progress.setVisibility(View.GONE);
								}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	private final class ViewPagerAdapter extends PagerAdapter 
	{
		private LayoutInflater inflater;
		
		public ViewPagerAdapter() 
		{
            inflater = getLayoutInflater();
        }
		
		@Override
     	public int getCount() 
		{
            // Follows _images, which setupUI fills before the adapter is attached.
            return _images.length;
        }
		
		@Override
        public boolean isViewFromObject(View view, Object obj) {
            // The page view itself is the key object returned by instantiateItem.
            return view == ((FrameLayout) obj);
        }
		
        @Override
        public Object instantiateItem(View view, int index) 
        {
            // Each page starts its own thread to fill its image, then is added to the pager.
            View v = inflater.inflate(R.layout.pager_pic, null);
            ImageViewTouch pic = (ImageViewTouch)v.findViewById(R.id.pager_pic);
            ProgressBar progress = (ProgressBar)v.findViewById(R.id.pager_pic_progress);
            
            (new Thread(new PageContent(index, pic, progress))).start();
            
            ((ViewPager) view).addView(v, 0);
              
            // Returned as the key that isViewFromObject and destroyItem receive.
            return v;
        }
        @Override
        public void destroyItem(View container, int position, Object object) {
           ((ViewPager) container).removeView((FrameLayout) object);
        }

	}
}
