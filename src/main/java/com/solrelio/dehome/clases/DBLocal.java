/*
 * Process-wide singleton over a local SQLite database with two tables: `favorites` (autoincrement
 * id, hash, title, content, img) and `likes` (hash only). `init` must run with a `Context` before
 * any other method, because it creates the helper they all use. Each public method opens a
 * writable database, runs one query or statement, and closes the helper again. `favorites()` turns
 * the stored rows into `Article` objects, newest first.
 */
package com.solrelio.dehome.clases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrelio.dehome.models.Article;
import com.solrelio.dehome.models.Articles;

public class DBLocal {

    private static DBLocal _instance = new DBLocal();
    private DatabaseHelper _dbHelper;
    private SQLiteDatabase _db;

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "com_dehome_app";

    public static DBLocal instance() {
        if (_instance == null) {
            _instance = new DBLocal();
        }
        return _instance;
    }

    private DBLocal() {
    }

    /**
     * Calling `getWritableDatabase` right away makes the helper run `onCreate`, so the tables
     * exist before first use. The application context keeps the helper from holding an activity.
     */
    public void init(Context ctx) {
        _dbHelper = new DatabaseHelper(ctx.getApplicationContext());
        _dbHelper.getWritableDatabase();
        _dbHelper.close();
    }

    //ABRIR DB

    private void open() throws SQLException {
        _db = _dbHelper.getWritableDatabase();
    }

    private void close() {
        _dbHelper.close();
    }

    //FAVORITES

    public boolean addFavorite(String hash, String title, String content, String img) {
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put("hash", hash);
        initialValues.put("title", title);
        initialValues.put("content", content);
        initialValues.put("img", img);
        // `insert` returns the new row id, or -1 on failure, so "> 0" means a row was stored. The
        // hash column has no unique constraint, so adding the same hash twice stores two rows.
        boolean response = _db.insert("favorites", null, initialValues) > 0;
        close();
        return response;
    }

    public boolean delFavorite(String hash) {
        open();
        // Deletes every row with this hash; it returns true if at least one row was removed.
        boolean response = _db.delete("favorites", "hash=?", new String[]{hash}) > 0;
        close();
        return response;
    }

    public Articles favorites() {
        open();
        Articles lista = new Articles();
        // Ordering by "id desc" lists the most recently added favorites first.
        Cursor c = _db.query("favorites", new String[]{"hash", "title", "content", "img"}, null, null, null, null, "id desc");
        if (c != null) {
            c.moveToFirst();
            // The loop is bounded by the row count, so an empty table yields an empty list even
            // though `moveToFirst` fails.
            for (int i = 0; i < c.getCount(); i++) {
                Article a = new Article();
                a.hash = c.getString(0);
                a.title = c.getString(1);
                a.content = c.getString(2);
                // The `img` column is mapped to `cover`, the field `PostsActivity` uses to load
                // the picture.
                a.cover = c.getString(3);
                lista.add(a);
                c.moveToNext();
            }
            c.close();
            close();
            return lista;
        }
        close();
        return lista;
    }

    public boolean isFavorite(String hash) {
        open();
        boolean response = false;
        // This is a distinct query on the hash; any matching row makes the result true.
        Cursor rs = _db.query(true, "favorites", new String[]{"hash"}, "hash=?", new String[]{hash}, null, null, null, null);
        if (rs != null) {
            if (rs.getCount() > 0)
                response = true;
            else
                response = false;
        }
        rs.close();
        close();
        return response;
    }

    //LIKES

	public boolean addLike(String hash) {
		open();
		ContentValues initialValues = new ContentValues();
		initialValues.put("hash", hash);
		// The likes table has no key, so repeated likes add duplicate rows, and `delLike` then
		// removes them all.
		boolean response = _db.insert("likes", null, initialValues) > 0;
		close();
		return response;
	}

	public boolean delLike(String hash) {
		open();
		boolean response = _db.delete("likes", "hash=?", new String[] { hash }) > 0;
		close();
		return response;
	}

	public boolean isLiked(String hash) {
		open();
		boolean response = false;
		// Same pattern as `isFavorite`, run against the likes table.
		Cursor rs = _db.query(true, "likes", new String[] { "hash" }, "hash=?", new String[] { hash }, null, null, null, null);
		if (rs != null) {
		    if (rs.getCount() > 0)
				response = true;
			else
				response = false;
		}
		rs.close();
		close();
		return response;
	}

	// CREACION DB

	private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			//FAVORITES
			db.execSQL("create table favorites (id integer primary key autoincrement, hash text, title text not null, content text not null, img text not null);");
			//LIKES
			db.execSQL("create table likes (hash text not null);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
