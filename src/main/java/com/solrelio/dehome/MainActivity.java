/*
 * Home screen that loads the latest articles on a worker thread and shows them in a ViewPager that
 * advances one page every 5 seconds. It also offers a side menu that slides open and closed, and
 * buttons that write the selection into the shared Globals before opening PostsActivity or
 * PostActivity. _isPaused is the state that controls the roller: it is true while the activity is
 * paused or the menu is open. onResume, closing the menu and a successful fetch each restart the
 * roller only when it is not paused. A launch counter kept in Preferencias triggers cache cleanup
 * every eleventh creation.
 */
package com.solrelio.dehome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrelio.dehome.clases.Globals.Categories;
import com.solrelio.dehome.clases.Globals.ListViewSource;
import com.solrelio.dehome.clases.Preferencias;
import com.solrelio.dehome.clases.WebCache;
import com.solrelio.dehome.fetcher.Fetcher;
import com.solrelio.dehome.models.Article;
import com.solrelio.dehome.models.Articles;

public class MainActivity extends BaseActivity {

	// Componentes
	private ProgressBar		_progress;
	private LinearLayout	_mainMenu;
	
	// Menú lateral
	private Boolean			_isMenuVisible	= false;
	private ViewPager		_viewPager;
	private RollerPagerAdapter _rollerPageAdapter;
	private TopRoll			_topRoll;
	/**
	 * Starts true so nothing schedules the roller before onResume sets it from the menu state.
	 * TopRoll reads it to decide whether to schedule its next step.
	 */
	private boolean			_isPaused	= true;
	/**
	 * This starts empty so onResume and the adapter can call size() before the fetch finishes.
	 * getPosts later replaces it on the main thread.
	 */
	private Articles		_articles;
	
	// Constantes
	private static final int ROLLER_DELAY = 5000;
	
	//*********************************
	// Eventos Activity		  		 *
	//*********************************
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cargar recursos
	    setContentView(R.layout.activity_main);
	    
		_mainMenu		= (LinearLayout) findViewById(R.id.main_menu);
		_viewPager		= (ViewPager) findViewById(R.id.main_toppager);
		_progress		= (ProgressBar) findViewById(R.id.progress_main);
		
		// Inicializar las variables de la activity
		_articles		= new Articles();
		_topRoll		= new TopRoll();

		// Revisar el mantenimiento del programa.
		checkMaintinance();
		
		// Acciones al cargar la actividad
		getPosts();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		try {
			track( getLocalClassName() );
			// The roller restarts here only once articles exist and the menu is closed. Before the
			// articles arrive, the success branch of getPosts starts it.
			_isPaused = _isMenuVisible;
			if( _articles.size() > 0 && !_isPaused ){
				// Message code 1 is the only one the roller uses; onPause and opening the menu
				// cancel it with removeMessages(1).
				_topRoll.sendEmptyMessageDelayed(1, ROLLER_DELAY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override 
	protected void onPause(){
		//Pausa del top roll
		_isPaused = true;
		// Removing the queued message ends the loop, because TopRoll schedules the next step only
		// while handling the current one.
		_topRoll.removeMessages(1);
		super.onPause();
	}
	
	//*********************************
	// Toppager Adapter			  	 *
	//*********************************
    
    // Adaptador para la lista de cada uno de los nodos que pueden existir
    private final class RollerPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater = LayoutInflater.from(MainActivity.this);

        @Override
        public int getCount() {
            // getPosts replaces _articles before it creates this adapter, so the count reflects
            // the fetched list when the adapter is attached.
            return _articles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object objectValue) {
            // The comparison is by identity against the view returned by instantiateItem, and the
            // cast requires the cell_post layout's root to be a RelativeLayout.
            return view == ((RelativeLayout) objectValue);
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            // Each page inflates its own cell without a parent and is then added at index 0;
            // destroyItem removes it again when the page leaves the ViewPager's range.
            View v = inflater.inflate(R.layout.cell_post, null);
            ImageView pic = (ImageView) v.findViewById(R.id.cell_post_pic);
            TextView title = (TextView) v.findViewById(R.id.cell_post_title);
            TextView content = (TextView) v.findViewById(R.id.cell_post_content);
            
            Article a = _articles.get(position);
            
            title.setText(a.title);
            content.setText(a.content);
            
            // a.cover is appended to a fixed base address, so it must hold a path relative to that
            // host.
            _imgLoader.displayImage("http://images.example/" + a.cover, pic);
            
            //Agregarle a la vista, un comportamiento.
            v.setOnClickListener(new ItemClick( a.hash ));
            
			((ViewPager) collection).addView(v, 0);
			
			// The returned view is the key that the ViewPager later passes back to
			// isViewFromObject and destroyItem.
			return v;
        }

        @Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager)collection).removeView((RelativeLayout)view);
		}
    }
    
    // Puede realizar una accion desde un item.
    private class ItemClick implements View.OnClickListener {
    	
    	private String hash;
    	
    	public ItemClick( String hash ){
    		this.hash = hash;
    	}

    	@Override
    	public void onClick(View view) {
    		// The chosen article goes into the shared Globals field, not the Intent, so it is set
    		// before the activity starts; the Intent carries no extras.
    		_globals.hashArticle = hash;
    		startActivity(new Intent(MainActivity.this, PostActivity.class));
    	}
    }
	
	//********************************
	// ANIMACION MENU LATERAL		  *
	//********************************
	
	private static class Collapser extends Animation {
        private View _v;
        private int _left;
        private int _width;
        private int _height;
        
        public Collapser(View v) {
        	_v = v;
        	// After an Expander run, getLeft() returns the left edge that animation left behind,
        	// and this animation slides from there back to 0.
        	_left = v.getLeft();
			_width = _v.getMeasuredWidth();
        	_height = _v.getMeasuredHeight();
		}
        
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
           super.initialize(width, height, parentWidth, parentHeight);
           // The animation runs for 500 ms, keeps its final frame, and accelerates, so the motion
           // starts slowly and ends fast.
           setDuration(500);
           setFillAfter( true );
           setInterpolator(new AccelerateInterpolator());
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
       	 	super.applyTransformation(interpolatedTime, t);
       	 	// left moves from _left at t=0 to 0 at t=1. For example, with _left=400 and t=0.5 it
       	 	// is 400-200 = 200.
       	 	int left = (int)( _left - _left * interpolatedTime);
       	 	_v.layout(left, 0, 
       	 				_width, _height);
    	}
	}
	
	private static class Expander extends Animation {
        private View _v;
        private int _width;
        private int _height;
		
		public Expander(View v) {
			_v = v;
			_width = _v.getMeasuredWidth();
			_height = _v.getMeasuredHeight();
		}
		
		@Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
           super.initialize(width, height, parentWidth, parentHeight);
           setDuration(500);
           setFillAfter( true );
           setInterpolator(new AccelerateInterpolator());
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
       	 	super.applyTransformation(interpolatedTime, t);
       	 	// left moves from 0 to 80% of the width. For example, with a width of 500 it is 200 at
       	 	// t=0.5 and 400 at t=1, so the menu stays shifted right by 400.
       	 	int left = (int)(_width * 0.8 * interpolatedTime);
       	 	_v.layout(left, 0, 
       	 				_width, _height);
    	}
	}
	
	//********************************
	// ROLLER DELAY RUNABLE			  *
	//********************************
	
	private final class TopRoll extends Handler{
		@Override
		public void dispatchMessage(Message msg) {
			// handleMessage is not overridden, so every delivered message advances one page
			// regardless of its code.
			super.dispatchMessage(msg);
			
			//logica de como cambiar los pagetabs
			int current = _viewPager.getCurrentItem() + 1;
			// The roller wraps to the first page from the last one. With 5 articles, page 2 goes
			// to 3 but page 4 goes to 0. With no articles the test is 0 >= -1, so it stays at 0.
			if( _viewPager.getCurrentItem() >= _articles.size() - 1 ){
				current = 0;
			}
			
			_viewPager.setCurrentItem(current);
			
			// Each delivered message schedules the next one; after a pause, the chain restarts
			// only from onResume, from closing the menu or from getPosts.
			if( !_isPaused ){
				//se corre recursivamente.
				sendEmptyMessageDelayed(1, ROLLER_DELAY);
			}
		}
	}
	
	private class MaintinanceThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Runs on its own thread because clearing the disk cache deletes files.
			_imgLoader.clearDiskCache();
			WebCache.get().sanitize();
		}
	}
	
	//********************************
	// Metodos				  		  *
	//********************************
	
	public void btSwitchSideMenu(View v){
		// Closing the menu clears _isPaused and restarts the roller when articles exist. Opening
		// it pauses the roller and drops the pending step so the pager stays still behind the
		// menu.
		if( _isMenuVisible ){
			_mainMenu.startAnimation( new Collapser(_mainMenu) );
			_isMenuVisible = false;
			_isPaused = false;
			if( _articles.size() > 0 ){
				_topRoll.sendEmptyMessageDelayed(1, ROLLER_DELAY);
			}
		}else{
			_mainMenu.startAnimation( new Expander(_mainMenu) );
			_isMenuVisible = true;
			_isPaused = true;
			_topRoll.removeMessages(1);
		}
	}
	
	private void getPosts(){
		// The spinner stays visible until the posted runnable hides it, whichever way the fetch
		// ends.
		_progress.setVisibility(View.VISIBLE);
		
		new Thread() {

            @Override
            public void run() {
                // The network fetch runs on this worker thread. The articles and view changes are
                // posted to _handler, which runs on the main thread.
                final Articles articles = Fetcher.lastArticles();

                _handler.post(new Runnable() {
					@Override
					public void run() {
						// The list is replaced even when it carries an error, so onResume's size
						// check then uses the returned object.
						_articles = articles;
						_progress.setVisibility(View.GONE);
						if( _articles.error != null ){
							showError(MainActivity.this, "Unable to get data. Check your interner connection or we are under maintenance.", _articles.error);
						}else{
							// The adapter is created only on success, so after an error the
							// ViewPager has no adapter and shows nothing.
							_rollerPageAdapter = new RollerPagerAdapter();
							_viewPager.setAdapter(_rollerPageAdapter);
							// A paused screen or an open menu starts it later.
							if( !_isPaused ){
								_topRoll.sendEmptyMessageDelayed(1, ROLLER_DELAY);
							}
						}
					}
				});
            }
        }.start();
	}
	
	//********************************
	// Menu Item Click				 *
	//********************************

	// Clicks para cada uno de los botones principales. Categorías y herramientas.
	public void categoriaClick(View v){
	
		// CATEGORIAS
		switch (v.getId()) {
		
		// CATEGORIAS
		case R.id.main_bt_apartments:
			_globals.category = Categories.Apartments;
			break;
		case R.id.main_bt_architecture:
			_globals.category = Categories.Architecture;
			break;
		case R.id.main_bt_furniture:
			_globals.category = Categories.Furniture;
			break;
		case R.id.main_bt_decoration:
			_globals.category = Categories.Decoration;
			break;
		case R.id.main_bt_ideas:
			_globals.category = Categories.Ideas;
			break;
		case R.id.main_bt_livingroom:
			_globals.category = Categories.LivingRoom;
			break;
		case R.id.main_bt_kitchen:
			_globals.category = Categories.Kitchen;
			break;
		case R.id.main_bt_bathroom:
			_globals.category = Categories.BathRoom;
			break;
		case R.id.main_bt_bedroom:
			_globals.category = Categories.BedRoom;
			break;
		case R.id.main_bt_teenroom:
			_globals.category = Categories.TeenRoom;
			break;
		}
		
		// Every list button sets its own listViewSource before opening PostsActivity, and
		// categories use ListViewSource.Category. An id outside the switch leaves the previously
		// chosen category in place.
		_globals.listViewSource = ListViewSource.Category;
		
		startActivity(new Intent(this, PostsActivity.class));
	}
	
	/**
	 * These three buttons set only listViewSource and leave _globals.category as it was.
	 */
	public void btTopLikedTapped(View v){
		_globals.listViewSource = ListViewSource.TopLiked;
		startActivity(new Intent(this, PostsActivity.class));
	}
	
	public void btTopViewedTapped(View v){
		_globals.listViewSource = ListViewSource.TopViewed;
		startActivity(new Intent(this, PostsActivity.class));
	}
	
	public void btFavoritesTapped(View v){
		_globals.listViewSource = ListViewSource.Favorites;
		startActivity(new Intent(this, PostsActivity.class));
	}
	
	/**
	 * The store listing is built from the package name read at runtime, so it matches whichever
	 * package is installed.
	 */
	public void btRateTapped(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
		Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName() ));
		startActivity(browserIntent);
	}
	
	public void btSupportEmailTapped(View v){
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "DeHome InApp Message");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

		// The chooser lets the user pick an email app; the body is empty and the subject and
		// recipient are filled in.
		startActivity(Intent.createChooser(emailIntent, "Send Support Email With ..."));
	}
	
	//********************************
	// MANTENIMIENTO				  *
	//********************************
	
	/** 
	 * Cada varias ejecuciones limpia la caché del imageloader y la caché web.
	 */
	private void checkMaintinance(){
		// Posting defers the counter work until after onCreate returns; it still runs on the main
		// thread.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				Preferencias.setContext( MainActivity.this.getApplicationContext() );
				// The counter defaults to 1. Launch 1 reads 1 and stores 2, and launch 10 reads 10
				// and stores 11. Launch 11 reads 11 > 10, stores 1 and starts the cleanup, so
				// cleanup repeats every 11 creations, recreations included.
				int runs = Preferencias.datos.getInt(Preferencias.RUNS, 1);
				if( runs > 10 ){
					Preferencias.editor.putInt(Preferencias.RUNS, 1);
					new MaintinanceThread().start();
				}else{
					runs++;
					Preferencias.editor.putInt(Preferencias.RUNS, runs);
				}
				
				// One commit covers both branches and writes synchronously on the main thread.
				Preferencias.editor.commit();
			}
		});
	}
	
}
