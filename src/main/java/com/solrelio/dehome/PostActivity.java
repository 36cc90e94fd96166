/*
 * Shows one article fetched by _globals.hashArticle: its title, content with "||" turned into
 * blank lines, cover, like count, and a column of small "-xs" thumbnails. Tapping a thumbnail
 * stores the article and that thumbnail's index in _globals and opens PicsActivity. Opened posts
 * are counted in _globals.postsClickeds, so every third opening shows an interstitial instead of
 * the banner. Like, favorite and share each run on a worker thread and refresh the buttons through
 * _handler. Likes go to Fetcher and the local database; favorites go to the local database only.
 */
package com.solrelio.dehome;

import static com.solrelio.dehome.clases.Globals.HOST;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solrelio.dehome.clases.DBLocal;
import com.solrelio.dehome.clases.Globals;
import com.solrelio.dehome.fetcher.Fetcher;
import com.solrelio.dehome.models.Article;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PostActivity extends BaseActivity 
{
	private DBLocal _dbLocal = DBLocal.instance();
	
	private ImageButton _btFavorite;
	private Button _btLike;

	/**
	 * An empty article and empty image list stand in until getPost replaces them. This lets
	 * sharePost see zero images before then.
	 */
	private Article _article = new Article();
	private String [] _images = {};
	private boolean _isFavorite = false;
	private boolean _isLiked = false;
	/**
	 * The 8 dp thumbnail margin, converted to pixels for this device.
	 */
	private int _imgMarginPx;
	
	/*View for display banner in bottom of default resolution of device */
	private AdView _adMobBanner = null;
	/*View for display interstitial when more than 2 posts have been opened */
	private InterstitialAd _adMobInterstitial = null;
	
	private static final int IMG_MARGIN = 8; 

	private final View.OnClickListener imgClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Each thumbnail's view id was set to its index in _images, so it becomes the picture
			// PicsActivity starts on.
			_globals.articlePicIndex = v.getId();
			_globals.article = _article;
			startActivity(new Intent(PostActivity.this, PicsActivity.class));
		}
	};

	private final AdListener interstitalAdListener = new AdListener() 
	{
		@Override
		public void onAdLoaded() 
		{
			super.onAdLoaded();

			// The interstitial is shown as soon as it has loaded.
			_adMobInterstitial.show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);

		_btFavorite = (ImageButton) findViewById(R.id.bt_favorite);
		_btLike = (Button) findViewById(R.id.bt_like);
		
		_imgMarginPx = Globals.dpToPx(IMG_MARGIN, this);
		
		LinearLayout adPlace = (LinearLayout)findViewById(R.id.ad_place);
		
		/* The interstitial is displayed on every third opened post */
		_globals.postsClickeds++;
		
		// The counter goes 1 and 2 with a banner. On the third opening it reaches 3, is reset to 0
		// and shows the interstitial; the cycle then repeats.
		if (_globals.postsClickeds > 2) 
		{
			_globals.postsClickeds = 0;
			
			// The banner area is hidden when the interstitial is used, and no banner is created.
			adPlace.setVisibility(View.GONE);
			
			_adMobInterstitial = new InterstitialAd(PostActivity.this);
			_adMobInterstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
			_adMobInterstitial.setAdListener(interstitalAdListener);
			_adMobInterstitial.loadAd(new AdRequest.Builder().build());

		} else {
			
			/* Initiate AdMob Banner */
			_adMobBanner = new AdView(PostActivity.this);
            _adMobBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            _adMobBanner.setAdSize(AdSize.SMART_BANNER);
            adPlace.addView(_adMobBanner);
            _adMobBanner.loadAd(new AdRequest.Builder().build());
        }		
		
		/* Request Post data to server */
		getPost();
	}

	@Override
	public void onDestroy()
	{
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
			_adMobBanner.resume();
		
		track(this.getLocalClassName());
	}

	/* Fetch the article in background and show it or an error */
	private void getPost() {
		new Thread() {
			public void run() {
				// Blocking fetch on this worker thread. The returned article replaces the
				// placeholder, and its error field marks a failure.
				_article = Fetcher.article(_globals.hashArticle);
				_handler.post(new Runnable() {
					@Override
					public void run() {
						// If the activity is closing, the views are no longer touched.
						if (isFinishing())
							return;
						
						if (_article.error != null) {
							showError(PostActivity.this, "Unable to get data. Check your interner connection or we are under " +
									"maintenance.", _article.error);
						} else {
							setContent();
						}
					}
				});
			}
			
		}.start();
	}
	
	private void setContent() 
	{
		try {
			
			final ImageView cover = (ImageView) findViewById(R.id.post_cover);
			final LinearLayout imgsPanel = (LinearLayout) findViewById(R.id.post_images);
			final LayoutInflater inflater = LayoutInflater.from(this);

			// Shows the count as, for example, "12 LIKES".
			_btLike.setText(new StringBuilder(String.valueOf(_article.likes)).append(" LIKES").toString());

			final ScrollView scroll = (ScrollView) findViewById(R.id.post_content_panel);
			// Starts the reader at the top of the post.
			scroll.scrollTo(0, 0);
			
			((TextView) findViewById(R.id.post_title)).setText(_article.title);
			((TextView) findViewById(R.id.post_content)).setText(_article.content.replace("||", "\r\n\r\n"));

			_imgLoader.displayImage(HOST + _article.cover, cover);

			// Both button states come from the local database, keyed by article hash.
			_isFavorite = _dbLocal.isFavorite(_article.hash);
			updateBtFavoriteDrawable();

			_isLiked = _dbLocal.isLiked(_article.hash);
			updateBtLikeDrawable();

			// Clears thumbnails from an earlier call. The list is then rebuilt with "-xs" before
			// the extension, so "a.jpg||b.jpeg" becomes "a-xs.jpg" and "b-xs.jpeg".
			imgsPanel.removeAllViews();
		
			/* Get all images of the post images, whit -xs (extra small) in filename */
			_images = _article.imgs.replace(".jpg", "-xs.jpg").replace(".jpeg", "-xs.jpeg").split(Pattern.quote("||"));
			
			/* Add all images to vertical scroll panel */
			if (_images.length != 0) 
			{
				/* Add all images and progress bars for loading status, and load each image async */
				for (int i = 0; i < _images.length; i++) 
				{
					final int index = i;
					// setContent already runs on the UI thread. Each thumbnail is still added in
					// its own posted runnable, and the handler runs them in posting order.
					_handler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							String imgUrl = _images[index];
							// Empty entries are skipped, for example the first one from a leading
							// "||". The ids of the remaining thumbnails still equal their array
							// positions.
							if (imgUrl.length() > 0) 
							{
								final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(_imgMarginPx, _imgMarginPx, _imgMarginPx, _imgMarginPx);

								final FrameLayout imgGroup = (FrameLayout) inflater.inflate(R.layout.post_img, null);
								final ImageView img = (ImageView) imgGroup.findViewById(R.id.post_img_pic);
								final ProgressBar progress = (ProgressBar) imgGroup.findViewById(R.id.post_img_progress);
								
								// Read back by imgClickListener as the picture index.
								img.setId(index);
								img.setOnClickListener(imgClickListener);
								
								imgsPanel.addView(imgGroup, lp);
								// The thumbnail's own progress bar is passed to the listener.
								_imgLoader.displayImage(HOST + imgUrl, img, new ImgLoaderProgressListener(progress));
							}
						}
					});
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void btShareTapped(View v) 
	{
		// Shares the first image of the post.
		sharePost(0);
	}

	/* Share the post image at the given index to selected app */
	private void sharePost(final int imgIndex) 
	{
		new Thread() 
		{
			public void run() 
			{
				// The images are set when the article is shown; until then there is nothing to share.
				if (imgIndex >= _images.length)
					return;
				// Looks up the "-xs" thumbnail in the disk cache, since _images holds the
				// thumbnail paths.
				final File cover = DiskCacheUtils.findInCache(HOST + _images[imgIndex], _imgLoader.getDiskCache());
				
		        _handler.post(new Runnable()
		        {
					@Override
					public void run()
					{
						final String msg = _article.title.concat(" via DeHome #app");
				        final List<Intent> targetedShareIntents = new ArrayList<Intent>();
				        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
				        share.setType("image/jpeg");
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
				        // As in the pics screen, the first targeted intent leads the chooser and
				        // the rest are extra initial intents.
				        final Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
				        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
				        startActivity(chooserIntent);
					}
		        	
		        });
		        
			};
		}.start();
	}

	public void btLikeTapped(View v) 
	{
		 // Disabled until the server replies, so taps cannot overlap.
		 _btLike.setEnabled(false);
		/* Update like in server and local database */
		new Thread() 
		{
			public void run() 
			{
				// Asks the server for the opposite of the current state and gets back the new
				// count as text, which the label then shows.
				final String likes = Fetcher.like(_article.hash, !_isLiked);
				
				if (_isLiked)
					_dbLocal.delLike(_article.hash);
				else
					_dbLocal.addLike(_article.hash);
				
				// Flipped after the local record is updated, on the worker thread.
				_isLiked = !_isLiked;
				
				_handler.post(new Runnable() 
				{
					@Override
					public void run() {
						_btLike.setText(String.format("%s LIKES", likes));
						_btLike.setEnabled(true);
						// Disabled until now, re-enabled with the new drawable once the count is
						// shown.
						updateBtLikeDrawable();
					}
				});
			}
		}.start();
	}

	private void updateBtLikeDrawable() 
	{
		if (_isLiked)
			_btLike.setBackgroundResource(R.drawable.bt_flat_over);
		else
			_btLike.setBackgroundResource(R.drawable.bt_flat);
	}

	private void updateBtFavoriteDrawable() 
	{
		if (_isFavorite)
			_btFavorite.setImageResource(R.drawable.ic_heart);
		else
			_btFavorite.setImageResource(R.drawable.ic_heart_empty);
	}

	/* Add|Remove in local database the post from faborites */
	public void btFavoriteTapped(View v) 
	{
		// Stays disabled until the change is stored, so a second tap cannot flip the same state.
		_btFavorite.setEnabled(false);
		new Thread() 
		{
			public void run() 
			{
				if (_isFavorite)
					_dbLocal.delFavorite(_article.hash);
				else
				{
					// The stored preview drops the "||" markers and keeps the first 75 characters
					// plus "...". For example, 200 characters become 78, while 40 characters stay
					// whole with "..." added.
					final String plainContent = _article.content.replace("||", "");
					_dbLocal.addFavorite(_article.hash, _article.title, plainContent.substring(0, Math.min(75, plainContent.length())).concat("..."), _article.cover);
				}
				
				// The flag changes only after the database call, and the button is re-enabled from
				// the UI thread once the drawable matches.
				_isFavorite = !_isFavorite;
				
				_handler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						updateBtFavoriteDrawable();
						_btFavorite.setEnabled(true);
					}
				});
			}
		}.start();
	}
}
