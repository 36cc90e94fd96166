/*
 * Fetches JSON from a fixed backend over HTTP and turns it into Article and Articles models. Each
 * public method apart from init builds a url, calls httpGet and parses the body with org.json.
 * Instead of throwing, these methods report failure either as a null return (likes, like) or as an
 * AnError with code 1 set on the returned object. httpGet shares the static retries counter across
 * all calls: it retries only on a connection reset and clears the counter on any 200 response.
 * init should run first, so requests carry the app version in their User-Agent instead of the
 * placeholder.
 */
package com.solrelio.dehome.fetcher;

import com.solrelio.dehome.clases.Globals;
import com.solrelio.dehome.models.AnError;
import com.solrelio.dehome.models.Article;
import com.solrelio.dehome.models.Articles;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only utility: the private constructor prevents instances, and all of its state lives in
 * static fields.
 */
public final class Fetcher {
    /**
     * Retries in case of error.
     */
    private static int retries = 0;

    /**
     * Caracteristica: Maximo reintentos.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Caracteristica: Nuestro useragent.
     */
    private static String ourUserAgent = "Not-Set/Examplesoft";

    /*
     * Constructor.
     */
    private Fetcher() { }

    /**
     * Inicia el fetcher.
     *
     * @param version Version de la app, se incluye en el useragent.
     */
    public static void init(final String version) {
        // For version v the header sent by httpGet becomes "DeHome v." + v + "/Examplesoft";
        // requests made before this call send the placeholder.
        ourUserAgent = "DeHome v." + version + "/Examplesoft";
    }

    /**
     * Obtiene una url.
     *
     * @param url La url pedida
     *
     * @return Los datos obtenidos.
     *
     */
    public static String httpGet(final String url)
        throws MalformedURLException, IOException, SocketTimeoutException {

        String res = null;
        // Declared outside the try so the IOException handler can read its error stream.
        HttpURLConnection con = null;

        try {
            // A malformed url throws MalformedURLException here, which the first catch rethrows
            // unchanged.
            URL my = new URL(url);

            con = (HttpURLConnection) my.openConnection();
            // Both timeouts are 15000 ms; exceeding either raises SocketTimeoutException, which is
            // rethrown without any retry.
            con.setReadTimeout(15000);
            con.setConnectTimeout(15000);
            con.setInstanceFollowRedirects(true);
            // Sent on every request; its value depends on whether init ran before.
            con.addRequestProperty("User-Agent", ourUserAgent);
            con.connect();

            // Only 200 counts as success. Any other code, including other 2xx or an unfollowed
            // 3xx, becomes an IOException caught by the generic handler below, which drains the
            // error stream and rethrows it, because its message never contains the reset text.
            int cod = con.getResponseCode();
            if (cod != HttpURLConnection.HTTP_OK) {
                throw new IOException(
                      "http error code:" + con.getResponseCode()
                );
            } else {
                // The shared retry counter is cleared only here, so the retries after a success
                // start again from zero.
                retries = 0;
            }

            InputStream is = con.getInputStream();
            // Yields the whole body, or "" for an empty body, so a successful call never returns
            // null.
            res = convertStreamToString(is);
            is.close();

        } catch(MalformedURLException eu) {
            throw eu;

        } catch(SocketTimeoutException et) {
            throw et;

        } catch (IOException e) {
            // Leer el errorStream hasta el final y cerrarlo.
            readAndCloseStream(con.getErrorStream());

            // Reintentar si la conexion fue reseteada.
            int index = String.valueOf(e.getMessage()).indexOf("Connection reset by peer");
            // Trace with MAX_RETRIES 3 and the counter at 0: resets raise retries to 1, 2 and 3,
            // each followed by a new request; a fourth reset finds 3 and throws, so at most four
            // attempts are made. The counter is not cleared on that throw, so a later reset throws
            // at once unless a 200 response came in between.
            if (index >= 0) {
                if (retries >= MAX_RETRIES) {
                    throw e;
                } else {
                    retries++;
                    Globals.log("*** FETCHER RETRY..." + url);
                    // Recursive retry with no delay; the retried call's body, or its exception,
                    // becomes this call's outcome.
                    res = httpGet(url);
                }
            } else {
                throw e;
            }
        }

        return res;
    }

    /**
     * Converts a stream to a string
     *
     * @param is The input stream
     * @return The converted string
     */
    private static String convertStreamToString(final InputStream is) {
        // \A matches only at the start of input, so the first token spans the whole stream;
        // hasNext is false for an empty stream, which leaves "".
        Scanner s = new Scanner(is);
        s.useDelimiter("\\A");
        String res = "";

        if (s.hasNext()) {
            res = s.next();
        }
        // Closing the Scanner also closes the underlying stream, since InputStream is Closeable.
        s.close();

        return res;
    }

    /**
     * Reads a streams until end, then close it.
     *
     * @param in The stream.
     */
    private static void readAndCloseStream(final InputStream in) {
        // getErrorStream returns null when there is no error body, so there is nothing to drain.
        if (in == null) {
            return;
        }
        // 32 KiB scratch buffer; the bytes read are discarded, and only reaching the end of the
        // stream matters.
        byte[] bytes = new byte[32 * 1024];
        try {
            while (true) {
                int read = in.read(bytes, 0, bytes.length);
                if (read == -1) {
                    break;
                }
            }
        } catch (IOException ignored) {
        } finally {
            // Runs whether reading finished or failed, so the stream is closed in both cases; read
            // errors are swallowed.
            closeSilently(in);
        }
    }

    /**
     * Closes a closeable.
     *
     * @param closeable The closeable.
     */
    private static void closeSilently(final Closeable closeable) {
        if (closeable != null) {
            try {
                // Any exception from close is ignored, so cleanup never replaces the exception the
                // caller is handling.
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Likes.
     *
     * @param hash
     *            El item.
     *
     * @return Los likes para el item.
     */
    public static String likes(final String hash) {
        String res = null;

        try {
            // For hash abc the query becomes likes.php?hash=abc.
            String url = "http://backend.example/api/1.0/" + "likes.php?hash=" + hash;
            String json = Fetcher.httpGet(url);

            if (json == null) {
                res = null;
            } else {
                JSONObject timeline = new JSONObject(json);
                // Reads the like count as a string from the top-level object; a missing key throws
                // JSONException and the method returns null.
                res = timeline.getString("likes");
            }
        } catch (JSONException e) {
            // Every failure path prints the stack trace and returns null, so callers must treat
            // null as an error.
            e.printStackTrace();
            res = null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            res = null;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            res = null;
        } catch (IOException e) {
            e.printStackTrace();
            res = null;
        }

        return res;
    }

    /**
     * Like +/-.
     *
     * @param hash
     *            El item.
     * @param positive
     *            Que tipo de voto
     *
     * @return Los likes para el item.
     */
    public static String like(final String hash, final boolean positive) {
        String res = null;

        try {
            String url = "http://backend.example/api/1.0/" + "like-set.php";
            url += "?";
            url += "hash=" + hash + "&";
            // positive maps to i=1 and negative to i=0; for hash abc and positive true the query
            // is like-set.php?hash=abc&i=1.
            url += "i=" + ((positive) ? "1" : "0");

            String json = Fetcher.httpGet(url);

            if (json == null) {
                // A null body is reported as "0" rather than null, unlike likes().
                res = "0";
            } else {
                JSONObject timeline = new JSONObject(json);
                res = timeline.getString("likes");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            res = null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            res = null;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            res = null;
        } catch (IOException e) {
            e.printStackTrace();
            res = null;
        }

        return res;
    }

    /**
     * Top liked.
     *
     * @return Articulos.
     */
    public static Articles topLiked() {
        // Returned even on failure, so callers check error; pages stays 0 because this response
        // carries no page count.
        Articles articles = new Articles();

        try {
            String url = "http://backend.example/api/1.0/" + "top-liked.php";
            String json = Fetcher.httpGet(url);

            if (json != null) {

                JSONObject timeline = new JSONObject(json);
                // A missing or non-array articles key throws JSONException, leaving an empty list
                // with error set.
                JSONArray jArticles = timeline.getJSONArray("articles");

                // Recorro los articulos
                for (int i = 0; i < jArticles.length(); i++) {
                    // Each element needs title, cover, hash and content; a missing key stops the
                    // loop, so the articles parsed before it stay in the list alongside the error.
                    JSONObject jArticle = jArticles.getJSONObject(i);
                    Article oArticle = new Article();
                    oArticle.title       = jArticle.getString("title");
                    oArticle.cover       = jArticle.getString("cover");
                    oArticle.hash        = jArticle.getString("hash");
                    oArticle.content     = jArticle.getString("content");
                    articles.add(oArticle);
                }

            } // end if json
        } catch (JSONException e) {
            e.printStackTrace();
            // Every failure is recorded with code 1 and the exception message, so the kind of
            // exception is not told apart.
            articles.error = new AnError(1, e.getMessage());
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            articles.error = new AnError(1, e.getMessage());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            articles.error = new AnError(1, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            articles.error = new AnError(1, e.getMessage());
        }

        return articles;
    }

    /**
     * Top viewed.
     *
     * @return Articulos.
     */
    public static Articles topViewed() {
        Articles articles = new Articles();
        try {
            // Same list format and error handling as topLiked; only the endpoint differs.
            String url = "http://backend.example/api/1.0/" + "top-viewed.php";
            String json = Fetcher.httpGet(url);

            if (json != null) {

                JSONObject timeline = new JSONObject(json);
                JSONArray jArticles = timeline.getJSONArray("articles");

                // Recorro los articulos
                for (int i = 0; i < jArticles.length(); i++) {
                    JSONObject jArticle = jArticles.getJSONObject(i);
                    Article oArticle = new Article();
                    oArticle.title       = jArticle.getString("title");
                    oArticle.cover       = jArticle.getString("cover");
                    oArticle.hash        = jArticle.getString("hash");
                    oArticle.content     = jArticle.getString("content");
                    articles.add(oArticle);
                }

            } // end if json
        } catch (JSONException e) {
            e.printStackTrace();
            articles.error = new AnError(1, e.getMessage());
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            articles.error = new AnError(1, e.getMessage());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            articles.error = new AnError(1, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            articles.error = new AnError(1, e.getMessage());
        }

        return articles;
    }

    /**
     * Articulos.
     *
     * @param cat
     *            Categoria.
     *
     * @param page
     *            Pagina.
     *
     * @return articulos
     */
    public static Articles articles(final String cat, final String page) {
        Articles articles = new Articles();
        try {
            String url = "http://backend.example/api/1.0/" + "articles.php";
            // For cat news and page 2 the query becomes articles.php?cat=news&page=2; both values
            // are formatted in as given.
            url = String.format(url + "?cat=%s&page=%s", cat, page);

            String json = Fetcher.httpGet(url);

            if (json != null) {

                JSONObject timeline = new JSONObject(json);
                // pages is read before the array, so a response without it fails with an empty
                // list and error set.
                articles.pages      = timeline.getInt("pages");
                JSONArray jArticles = timeline.getJSONArray("articles");

                for (int i = 0; i < jArticles.length(); i++) {
                    JSONObject jArticle = jArticles.getJSONObject(i);
                    Article oArticle = new Article();
                    oArticle.title       = jArticle.getString("title");
                    oArticle.cover       = jArticle.getString("cover");
                    oArticle.hash        = jArticle.getString("hash");
                    oArticle.content     = jArticle.getString("content");
                    articles.add(oArticle);
                }

            } // end if json
        } catch (JSONException e) {
            // A parse failure partway through keeps the articles added so far, and pages if it was
            // read.
            articles.error = new AnError(1, e.getMessage());
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            articles.error = new AnError(1, e.getMessage());
            e.printStackTrace();
        } catch (MalformedURLException e) {
            articles.error = new AnError(1, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            articles.error = new AnError(1, e.getMessage());
            e.printStackTrace();
        }

        return articles;
    }


    /**
     * Articulo.
     *
     * @param hash
     *            El hash del articulo
     *
     * @return articulo
     */
    public static Article article(final String hash) {
        // Fields stay at their empty-string defaults until parsed; on a JSONException the fields
        // assigned before the failing key keep their values.
        Article oArticle = new Article();
        try {
            String url = "http://backend.example/api/1.0/" + "article.php";
            url = String.format(url + "?hash=%s", hash);

            String json = Fetcher.httpGet(url);

            if (json != null) {

                // The response is a single top-level article object, not wrapped in an articles
                // array.
                JSONObject jArticle  = new JSONObject(json);
                oArticle.hash        = jArticle.getString("hash");
                oArticle.title       = jArticle.getString("title");
                // The cover comes from main_pic here, while the list endpoints read cover;
                // date_added fills dtAdded.
                oArticle.cover       = jArticle.getString("main_pic");
                oArticle.category    = jArticle.getString("category");
                oArticle.dtAdded     = jArticle.getString("date_added");
                oArticle.content     = jArticle.getString("content");
                oArticle.imgs        = jArticle.getString("imgs");
                oArticle.likes       = jArticle.getString("likes");
                oArticle.views       = jArticle.getString("views");

            } // end if json
        } catch (JSONException e) {
            // Failures are reported through error with code 1 instead of a null return, so the
            // returned Article is never null.
            oArticle.error = new AnError(1, e.getMessage());
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            oArticle.error = new AnError(1, e.getMessage());
            e.printStackTrace();
        } catch (MalformedURLException e) {
            oArticle.error = new AnError(1, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            oArticle.error = new AnError(1, e.getMessage());
            e.printStackTrace();
        }

        return oArticle;
    }

    /**
     * Ultimos articulos.
     *
     * @return articulos
     */
    public static Articles lastArticles() {
        Articles articles = new Articles();
        try {
            // Same list format and error handling as topLiked.
            String url = "http://backend.example/api/1.0/" + "last-articles.php";
            String json = Fetcher.httpGet(url);

            if (json != null) {

                JSONObject timeline = new JSONObject(json);
                JSONArray jArticles = timeline.getJSONArray("articles");

                // Recorro los articulos
                for (int i = 0; i < jArticles.length(); i++) {
                    JSONObject jArticle = jArticles.getJSONObject(i);
                    Article oArticle = new Article();
                    oArticle.title       = jArticle.getString("title");
                    oArticle.cover       = jArticle.getString("cover");
                    oArticle.hash        = jArticle.getString("hash");
                    oArticle.content     = jArticle.getString("content");
                    articles.add(oArticle);
                }

            } // end if json
        } catch (JSONException e) {
            e.printStackTrace();
            articles.error = new AnError(1, e.getMessage());
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            articles.error = new AnError(1, e.getMessage());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            articles.error = new AnError(1, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            articles.error = new AnError(1, e.getMessage());
        }

        return articles;
    }
}
