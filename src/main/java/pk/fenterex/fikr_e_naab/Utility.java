/*
 * Gathers the static helpers that the screens and UserService call. It covers string encryption
 * with one fixed AES key, files under the app's private files directory, and form POSTs and GET
 * connections whose fields encode URL-encodes. It also covers images served from the cache
 * directory before the network and aged out by invalidateCache, the write-storage permission check
 * and request, and "mm : ss" formatting. No member holds mutable state. encryptMsg and decryptMsg
 * only agree when both are given the key that generateKey returns.
 */
package pk.fenterex.fikr_e_naab;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Files, network, images, permissions and formatting shared by the screens and UserService.
 */
public class Utility {
    /**
     * Electronic codebook mode with PKCS5 padding takes no IV, so the ciphertext and the key alone
     * are enough to decrypt. The output length is the UTF-8 length rounded up to the next multiple
     * of 16: 5 bytes give 16, and 16 bytes give 32.
     */
    private static final String CIPHER = "AES/ECB/PKCS5Padding";
    // One key for every run, so that what one UserService wrote another can read
    private static final byte[] KEY = "FikrENaab-Stored".getBytes();
    // Cached images older than this are dropped, so that changed thumbnails are fetched again
    private static final long CACHE_MAX_AGE = 24 * 60 * 60 * 1000L;
    /**
     * Request code handed to requestPermissions; it comes back with the permission result.
     */
    private static final int STORAGE_REQUEST = 1;

    /**
     * Each call wraps the same bytes in a new SecretKeySpec. The spec does not check the length,
     * but Cipher.init rejects a key that is not 16, 24 or 32 bytes.
     */
    public static SecretKey generateKey() {
        return new SecretKeySpec(KEY, "AES");
    }

    /**
     * Encrypts the UTF-8 bytes. Checked failures are rethrown unchecked, so the caller gets
     * ciphertext or an exception, never null. A null message throws NullPointerException from
     * getBytes.
     */
    public static byte[] encryptMsg(String message, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(message.getBytes("UTF-8"));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encryptMsg. With another key or altered bytes, doFinal throws, usually
     * BadPaddingException, and the caller has to handle it because the exceptions are declared.
     */
    public static String decryptMsg(byte[] encrypted, SecretKey key) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(encrypted), "UTF-8");
    }

    /**
     * Resolves the name under the private files directory; the file need not exist yet.
     */
    public static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * Opening truncates any earlier content. An open failure surfaces as IllegalStateException,
     * and the caller must close the stream.
     */
    public static FileOutputStream getFileOutputStream(Context context, String name) {
        try {
            return new FileOutputStream(getFile(context, name));
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * POSTs the map as form fields and returns the response body; any failure throws.
     */
    public static String postToUrl(String url, Map<String, String> fields) throws IOException {
        // openConnection does not connect, so the method, output flag and content type must be set
        // before the output stream is requested.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the body stream here completes the request before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(encode(fields).getBytes("UTF-8"));
        }
        // getInputStream throws IOException for an HTTP error status (400 and above), so error
        // bodies never come back as a result.
        try (InputStream in = connection.getInputStream()) {
            return readFromStream(in);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A GET connection to url with the map as query parameters, not yet connected.
     */
    public static HttpURLConnection getURLConnection(String url, Map<String, String> query) throws IOException {
        // The '?' is added even for an empty map, which gives a URL ending in "?". The caller
        // chooses the method and connects.
        return (HttpURLConnection) new URL(url + "?" + encode(query)).openConnection();
    }

    /**
     * URL-encodes each key and value as UTF-8 and joins them as key=value pairs with '&', in the
     * map's iteration order. For example, {phn=+92} gives "phn=%2B92", and a space becomes '+'. A
     * null key or value throws.
     */
    private static String encode(Map<String, String> fields) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // The separator only goes between pairs, so an empty map yields "".
            if (builder.length() > 0) builder.append('&');
            builder.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * The image cached under cacheName, else the one at url, cached in the given format; null
     * when neither can be had.
     */
    public static Bitmap loadCacheImage(Context context, String cacheName, String url, Bitmap.CompressFormat format) {
        // The file is named by cacheName in the cache directory, the same directory that
        // invalidateCache prunes.
        File file = new File(context.getCacheDir(), cacheName);
        if (file.exists()) {
            // A file that exists but does not decode falls through to a fresh download, which then
            // overwrites it.
            Bitmap cached = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (cached != null) return cached;
        }
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                try (OutputStream out = new FileOutputStream(file)) {
                    // Quality 100 is ignored for PNG. An IOException while writing also lands in
                    // the catch below, so the result is null rather than the decoded bitmap.
                    bitmap.compress(format, 100, out);
                }
            }
            // Null when the response is not an image; nothing is cached in that case.
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes only plain files older than CACHE_MAX_AGE; anything newer stays. listFiles returns
     * null when the directory can't be listed, hence the check. After a deletion, loadCacheImage
     * downloads that image again.
     */
    public static void invalidateCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && System.currentTimeMillis() - file.lastModified() > CACHE_MAX_AGE) {
                file.delete();
            }
        }
    }

    /**
     * Collects the whole stream in 4 KB reads before decoding it as UTF-8, so a multi-byte
     * character split across two reads stays intact. The stream is not closed here.
     */
    public static String readFromStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = stream.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    /**
     * Asks only when the permission is missing. The answer arrives later, so callers check
     * hasStoragePermission again before using storage.
     */
    public static void askStoragePermissions(Activity activity) {
        if (!hasStoragePermission(activity)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
        }
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Minutes and seconds as "mm : ss": 65000 gives "01 : 05".
     */
    public static String formatTime(long millis) {
        // Integer division drops the sub-second part, and minutes are never carried into hours:
        // 3,725,000 ms gives "62 : 05".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d : %02d", seconds / 60, seconds % 60);
    }
}
