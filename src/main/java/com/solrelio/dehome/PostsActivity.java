/*
 * Shows a scrolling list of articles whose source is picked by the shared `listViewSource` value:
 * a paged category, the most liked, the most viewed, or the favorites kept in the local database.
 * `getPosts` loads on a background thread and posts the result to `_handler`. On the main thread
 * that result replaces `_articles`, hides the progress bar, and then either shows an error or
 * calls `setContent`. `setContent` refreshes the adapter, scrolls to the top and builds the page
 * buttons once. A page button reloads that page, and a row click stores the article hash in
 * globals and opens `PostActivity`.
 */
package com.solrelio.dehome;

import static com.solrelio.dehome.clases.Globals.HOST;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrelio.dehome.clases.DBLocal;
import com.solrelio.dehome.clases.Globals.ListViewSource;
import com.solrelio.dehome.fetcher.Fetcher;
import com.solrelio.dehome.models.Article;
import com.solrelio.dehome.models.Articles;

public class PostsActivity extends BaseActivity {

	private LayoutInflater _inflater;
	private ProgressBar _progress;
	private Articles _articles;
	private PostsAdapter _postsAdapter;
	private ListView _postsLV;
	private String _page;
	private LinearLayout _pagesPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_posts);

		_postsLV = (ListView) findViewById(R.id.posts_lv);
		_pagesPanel = (LinearLayout) findViewById(R.id.posts_pages);
		_progress = (ProgressBar) findViewById(R.id.progress_main);

		_inflater = LayoutInflater.from(this);
		_articles = new Articles();
		_postsAdapter = new PostsAdapter();
		_postsLV.setAdapter(_postsAdapter);
		_page = "1";

		// Favorites are loaded in `onResume` instead, which also runs right after `onCreate`, so
		// skipping here avoids a double load while still reloading favorites each time the screen
		// returns.
		if (!_globals.listViewSource.equals(ListViewSource.Favorites)) {
			getPosts();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Setting Tracker
		track(getLocalClassName());

		if (_globals.listViewSource.equals(ListViewSource.Favorites)) {
			getPosts();
		}
	}

	/**
	 * If the source matches none of the four checks, `articles` stays the current list and is
	 * shown again unchanged.
	 */
	private void getPosts() {

		_progress.setVisibility(View.VISIBLE);
		(new Thread() {
			public void run() {
				// The list the adapter reads is swapped on the main thread only, with its notify.
				Articles articles = _articles;

				if (_globals.listViewSource.equals(ListViewSource.Category)) {
					articles = Fetcher.articles(_globals.category, _page);
				}
				if (_globals.listViewSource.equals(ListViewSource.TopLiked)) {
					articles = Fetcher.topLiked();
				}
				if (_globals.listViewSource.equals(ListViewSource.TopViewed)) {
					articles = Fetcher.topViewed();
				}
				if (_globals.listViewSource.equals(ListViewSource.Favorites)) {
					articles = DBLocal.instance().favorites();
				}
				final Articles fetched = articles;
				_handler.post(new Runnable() {
					public void run() {
						// A result that arrives after the activity started finishing is dropped,
						// so no views of a closing screen are touched.
						if (!isFinishing()) {
							_articles = fetched;
							_progress.setVisibility(View.GONE);
							if (_articles.error != null) {
								showError(
										PostsActivity.this,
										"Unable to get data. Check your internet connection or we are under "
												+ "maintenance.",
										_articles.error);
							} else {
								setContent();
							}
						}
					}
				});
			}
		}).start();
	}

	private void setContent() {
		_postsAdapter.notifyDataSetChanged();
		// Posting the scroll lets the list first lay out the changed data; otherwise the selection
		// could apply to the old rows.
		_postsLV.post(new Runnable() {
			public void run() {
				_postsLV.setSelection(0);
			}
		});

		// Page buttons are built only when the panel is still empty, so later loads keep the first
		// set. For example, with pages = 3 the loop adds buttons 1, 2 and 3, and button 1 is
		// highlighted because `_page` starts as "1".
		if (_pagesPanel.getChildCount() <= 0) {
			_pagesPanel.setVisibility(View.INVISIBLE);
			if (_articles.pages > 0) {
				for (int i = 1; i <= _articles.pages; i++) {
					FrameLayout view = (FrameLayout) _inflater.inflate(
							R.layout.bt_page, null);
					Button btPage = (Button) view.findViewById(R.id.bt_page);
					btPage.setText(String.format("%d", i));
					// The button id equals its page number, so `pageClickListener` can find the
					// current page's button with `Integer.parseInt(_page)`.
					btPage.setId(i);
					btPage.setOnClickListener(pageClickListener);
					if (String.valueOf(i).equals(_page)) {
						btPage.setBackgroundResource(R.drawable.bt_flat_over);
					}
					_pagesPanel.addView(view);
				}
				_pagesPanel.setVisibility(View.VISIBLE);
			}
		}
	}

	private OnClickListener pageClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Resets the highlight on the previously selected page's button, found by id, before
			// marking the clicked one. `_page` then takes the clicked text, which is the same
			// number as its id.
			Button bt = (Button) _pagesPanel
					.findViewById(Integer.parseInt(_page));
			bt.setBackgroundResource(R.drawable.bt_flat);
			bt = (Button) v;
			bt.setBackgroundResource(R.drawable.bt_flat_over);
			_page = bt.getText().toString();
			getPosts();
		}
	};

	// LISTVIEW

	private final class PostsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// `_articles` is only replaced on the main thread just before `notifyDataSetChanged`,
			// so the count and the rows stay consistent.
			return _articles.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read `_articles` directly by position, so no item object is handed out here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;

			final Cell cell;

			// New rows cache their child views in a `Cell` tag, so recycled rows skip
			// `findViewById`.
			if (convertView == null) {
				view = _inflater.inflate(R.layout.cell_post_listview, parent,
						false); /*
								 * no usar true porque marca una exception
								 */
				cell = new Cell();

				cell.title = (TextView) view.findViewById(R.id.cell_post_title);
				cell.content = (TextView) view
						.findViewById(R.id.cell_post_content);
				cell.img = (ImageView) view.findViewById(R.id.cell_post_pic);
				view.setTag(cell);
			} else {
				view = convertView;
				cell = (Cell) view.getTag();
			}

			Article a = _articles.get(position);

			cell.content.setText(a.content);
			cell.title.setText(a.title);
			// `cover` holds a path relative to `HOST`, and favorites store the same value in their
			// `img` column.
			_imgLoader.displayImage(HOST + a.cover, cell.img);
			// A fresh listener is set on every bind, so a recycled row opens the article it now
			// shows rather than its previous one.
			view.setOnClickListener(new ItemClick(a.hash));

			return view;
		}

		private final class Cell {
			TextView title;
			TextView content;
			ImageView img;
		}
	}

	private class ItemClick implements OnClickListener {
		private String hash;

		public ItemClick(String hash) {
			this.hash = hash;
		}

		@Override
		public void onClick(View v) {
			// `PostActivity` is started without extras, so the hash must be stored in globals
			// before the start.
			_globals.hashArticle = hash;
			startActivity(new Intent(PostsActivity.this, PostActivity.class));
		}
	}

}
