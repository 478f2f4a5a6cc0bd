/*
 * Connects the app's screens to the quiz portal. It posts form maps to the portal and turns the
 * JSON replies into small value classes: users, posts, quiz information, questions and course
 * results. The login reply, the post list and any pending quiz answers are kept in encrypted
 * private files, and readFile and writeFile go through the key made in the constructor. A single
 * bit-flag int records whether the user is logged out, whether posts are cached and whether the
 * last request failed; most network methods set or clear that last bit. Certificates are
 * downloaded on a background task into a folder on external storage and opened through a
 * FileProvider URI.
 */
package pk.fenterex.fikr_e_naab;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService {

    /**
     * Holds the encrypted login reply. Whether this file exists when the service is constructed
     * decides whether FLAG_NO_LOGIN starts set.
     */
    private static String USER_INFO_FILE = "udata.dat";
    private static String SERVICE_LINK = address("https://quiz-portal.example/wp-content/themes/vantage/user-service.php");
    private static String POSTS_URL = address("https://quiz-portal.example/fn-admin/get-posts.php");
    private static String THUMBNAIL_URL = address("https://www.quiz-portal.example/fn-admin/images/thumbnail/");
    private static String CERTIFICATE_URL = address("https://www.quiz-portal.example/fn-cft/");
    /**
     * Encrypted copy of the last post list fetched, used when fetchPosts gets nothing fresh from
     * the network.
     */
    private static String POSTS_CACHE_FILE = "posts.dat";
    /**
     * Folder under the external storage root that holds both the Audio directory and downloaded
     * certificates.
     */
    private static String EXTERNAL_DIRECTORY = "FikrENaab";

    /**
     * The setting "portal.url", a system property such as http://127.0.0.1:8080, points every
     * portal address and the country lookup at that host (the stand-in in stubs/); unset, they
     * stay as written.
     */
    static String address(String url) {
        String portal = System.getProperty("portal.url");
        return portal == null ? url : url.replaceFirst("^https?://[^/]+", portal);
    }

    /**
     * The nonzero flags are separate bits (1, 2, 4) packed into one int. FLAG_OK is zero, so it
     * only serves as the empty start value; checkFlag(FLAG_OK) is always false because anything
     * ANDed with 0 is 0.
     */
    public static int FLAG_OK = 0;
    public static int FLAG_NO_INTERNET = 1;
    public static int FLAG_NO_LOGIN = 2;
    public static int FLAG_POSTS_CACHED = 4;

    /**
     * Made once per service instance and used for every readFile and writeFile call on this
     * instance.
     */
    private SecretKey key;
    private int flags;
    private AppCompatActivity activity;

    /**
     * Derives the starting flags from which files exist: with no login file and a cached post
     * file, flags becomes 0 | 2 | 4 = 6.
     */
    public UserService(AppCompatActivity activity) {
        this.activity = activity;
        flags = FLAG_OK;
        key = Utility.generateKey();

        if(!Utility.getFile(activity, USER_INFO_FILE).exists()) {
            setFlag(FLAG_NO_LOGIN);
        }
        if(Utility.getFile(activity, POSTS_CACHE_FILE).exists()) {
            setFlag(FLAG_POSTS_CACHED);
        }
    }

    /**
     * True if any bit of the argument is set. With flags 6, checkFlag(4) gives 4 & 6 = 4, so true;
     * checkFlag(1) gives 0, so false.
     */
    public boolean checkFlag(int flag) {
        return (flag & flags) != 0;
    }

    public void setFlag(int flag) {
        flags = flags | flag;
    }
    /**
     * Clears only the given bits. With flags 6, unsetFlag(2) gives 6 & ~2 = 4.
     */
    public void unsetFlag(int flag) {
        flags = flags & (~flag);
    }

    /**
     * Returns the server's error message if the number is rejected, an empty string once
     * logged in, or null if the request failed.
     * */
    public String login(String phoneNo) {
        Map<String, String> map = new HashMap<>();
        map.put("phn", phoneNo);
        map.put("type", "login");

        try {
            // A reply carrying "msg" is a rejection; any other reply is taken as the user record
            // and saved whole.
            JSONObject obj = new JSONObject(Utility.postToUrl(SERVICE_LINK, map));
            if(obj.has("msg")) {
                setFlag(FLAG_NO_LOGIN);
                return obj.getString("msg");
            }
            writeFile(USER_INFO_FILE, obj.toString());
            unsetFlag(FLAG_NO_LOGIN);
            // A successful round trip also proves the connection works, so the no-internet bit is
            // cleared along with the login bit.
            unsetFlag(FLAG_NO_INTERNET);
        } catch (Exception e) {
            // Any failure, including a reply that isn't JSON, is treated as a lost connection.
            setFlag(FLAG_NO_INTERNET);
            e.printStackTrace();
            return null;
        }
        return "";
    }

    public void logout() {
        deleteFile(USER_INFO_FILE);
        setFlag(FLAG_NO_LOGIN);
    }

    public UserInformation getUserInformation() {
        try {
            if (Utility.getFile(activity, USER_INFO_FILE).exists()) {
                return new UserInformation(new JSONObject(readFile(USER_INFO_FILE)));
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            deleteFile(USER_INFO_FILE);
            return null;
        }
    }

    public String createAccount(Map<String, String> m) {
        // Adds the request type to the caller's map, so the map passed in is changed.
        m.put("type", "register");
        try {
            JSONObject obj = new JSONObject(Utility.postToUrl(SERVICE_LINK, m));
            // After registering, the server returns the number without a plus sign, so one is
            // added to match the stored login format and the user is logged in right away; the
            // result then follows login's rules.
            if(obj.has("registered")) {
                return login("+" + obj.getString("registered"));
            }
            // If the reply has neither "registered" nor "msg", getString throws and the generic
            // error below is returned.
            return obj.getString("msg");
        } catch (Exception e) {
            e.printStackTrace();
            return "An error occurred while registration.";
        }
    }

    public String upgradeCourse(UserInformation userInformation) {
        Map<String, String> m = new HashMap<>();
        m.put("phn", userInformation.phoneNumber);
        // Sends everything after the first space: "first rest" becomes "rest". With no space,
        // indexOf gives -1, so substring(0) keeps the whole name.
        m.put("name", userInformation.name.substring(userInformation.name.indexOf(' ') + 1));
        m.put("education", userInformation.education);
        m.put("address", userInformation.address);
        return createAccount(m);
    }

    public Post[] fetchPosts(UserInformation userInformation, boolean cachedOnly) {
        boolean atOnce = false;
        String response = "";
        // With cachedOnly set, the network is skipped and the cached list is read, if one exists.
        if(!cachedOnly) {
            try {
                response = Utility.postToUrl(POSTS_URL, new HashMap<String, String>());
                // Every fresh reply replaces the cache, so a later offline call shows this same
                // list.
                writeFile(POSTS_CACHE_FILE, response);
                setFlag(FLAG_POSTS_CACHED);
                unsetFlag(FLAG_NO_INTERNET);
                atOnce = true;
            } catch (Exception e) {
                setFlag(FLAG_NO_INTERNET);
                e.printStackTrace();
            }
        }
        // Fall back to the cached copy when nothing fresh was fetched
        if(atOnce == false) {
            if(checkFlag(FLAG_POSTS_CACHED) == false) {
                return null;
            } else {
                response = readFile(POSTS_CACHE_FILE);
            }
        }
        Utility.invalidateCache(activity);
        try {
            JSONArray json = new JSONArray(response);
            LinkedList<Post> posts = new LinkedList<>();
            for(int i=0;i<json.length();i++) {
                JSONObject obj = json.getJSONObject(i);
                // Posts not marked visible are dropped before any of their other fields are read.
                if (obj.getInt("Visible") != 1) continue;
                int type = obj.getInt(Post.INDEX_TYPE), id = obj.getInt(Post.INDEX_ID);
                Object extra = null;
                if(type == Post.ANNOUNCEMENT_LECTURE) {
                    extra = getThumbnailImage(id);
                    // A lecture whose thumbnail can't be loaded makes the whole method return
                    // null, not just that post.
                    if(extra == null) return null;
                } else if(type == Post.ANNOUNCEMENT_QUIZ && userInformation != null) {
                    // Quiz posts get their information only when a user is known; without one,
                    // extra stays null.
                    extra = getQuizInformation(userInformation.uid);
                }

                String data = null;
                // Data of two characters or fewer, such as "[]", is treated as absent and left
                // null.
                if(obj.has(Post.INDEX_DATA) && obj.getString(Post.INDEX_DATA).length() > 2) {
                    data = obj.getString(Post.INDEX_DATA);
                }

                Post p = new Post(id, extra, obj.getString(Post.INDEX_TITLE), obj.getString(Post.INDEX_DESCRIPTION), type, data);
                posts.add(p);
            }
            // An empty visible list returns null, the same as a failure, so callers can't tell the
            // two apart.
            if(posts.size() <= 0) return null;
            Post[] array = new Post[posts.size()];
            posts.toArray(array);
            return array;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Bitmap getThumbnailImage(int id) {
        // For id 7, the picture is cached locally as thumb7.png and fetched from THUMBNAIL_URL +
        // "7.jpg".
        return Utility.loadCacheImage(activity, "thumb" + id + ".png", THUMBNAIL_URL + id + ".jpg", Bitmap.CompressFormat.JPEG);
    }

    public File getAudioFilesDirectory() {
        return new File(new File(Environment.getExternalStorageDirectory(), EXTERNAL_DIRECTORY), "Audio");
    }

    public Quiz startQuiz(Integer id) {
        // The quiz information is fetched first. If that request fails, no questions are
        // requested.
        Quiz.Information info = getQuizInformation(id);
        if(info == null) return null;

        Map<String, String> map = new HashMap<>();
        map.put("type", "quiz");
        map.put("id", id.toString());

        try {
            JSONObject obj = new JSONObject(Utility.postToUrl(SERVICE_LINK, map));
            // A "msg" reply means the quiz can't be taken now. The message is shown to the user
            // and null is returned.
            if(obj.has("msg")) {
                Toast.makeText(activity, obj.getString("msg"), Toast.LENGTH_LONG).show();
                return null;
            }
            return new Quiz(obj, info);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Questions keep the server's order; submitQuiz relies on this to pair questions[i] with
     * answers[i].
     */
    public static class Quiz {
        Information information;
        Question[] questions;

        public Quiz(JSONObject obj, Information information) throws JSONException {
            this.information = information;
            LinkedList<Question> qs = new LinkedList<>();
            JSONArray arr = obj.getJSONArray("questions");
            for(int i=0;i<arr.length();i++) {
                qs.add(new Question(arr.getJSONObject(i)));
            }
            questions = new Question[qs.size()];
            qs.toArray(questions);
        }

        public static class Information {
            int id;
            int minutes;
            int session;
            String title;
            boolean started;
            int questions;

            /**
             * Every field is required; a missing key throws JSONException, so callers get null
             * rather than a partly filled object.
             */
            public Information(JSONObject obj) throws JSONException {
                id = obj.getInt("id");
                minutes = obj.getInt("minutes");
                session = obj.getInt("session");
                title = obj.getString("title");
                started = obj.getBoolean("started");
                questions = obj.getInt("questions");
            }
        }
    }

    /**
     * Name of the pending-submission file for a quiz: id 5 gives "QUIZFILE5.dat".
     */
    public String getQuizFile(int id) {
        return "QUIZFILE" + id + ".dat";
    }

    /**
     * Sends a stored submission. Returns true when there is nothing pending or when the server
     * confirms receipt.
     */
    public boolean completeSubmission(Integer id) {
        unsetFlag(FLAG_NO_INTERNET);
        try {
            if(Utility.getFile(activity, getQuizFile(id)).exists() == false) {
                // No pending file means the quiz was already submitted, so it counts as done.
                return true;
            }
            String str = readFile(getQuizFile(id));
            Map<String, String> map = new HashMap<>();
            map.put("type", "quizSubmit");
            map.put("json", str);
            String out = Utility.postToUrl(SERVICE_LINK, map);
            JSONObject obj = new JSONObject(out);
            // Only the "FNSUB" acknowledgement removes the pending file. Any other reply returns
            // false and keeps the file so the call can be retried. A reply without "qsub" throws
            // and also sets the no-internet flag.
            if(obj.getString("qsub").equals("FNSUB")) {
                deleteFile(getQuizFile(id));
                return true;
            }
        } catch (Exception e) {
            setFlag(FLAG_NO_INTERNET);
            e.printStackTrace();
        }
        return false;
    }

    public boolean submitQuiz(Integer userId, Quiz quiz, int[] answers) {
        try {
            // Answers are keyed by question id, not position: question id 12 with answer 3 is
            // stored as "q12":"3". answers needs at least as many entries as there are questions;
            // a shorter array throws and false is returned.
            JSONObject obj = new JSONObject();
            obj.put("id", userId.toString());
            for(int i=0;i < quiz.questions.length; i++) {
                obj.put("q" + Integer.toString(quiz.questions[i].id), Integer.toString(answers[i]));
            }
            // The answers are saved before sending, so a failed upload leaves them on disk for
            // completeSubmission to retry.
            writeFile(getQuizFile(quiz.information.id), obj.toString());
            return completeSubmission(quiz.information.id);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public Quiz.Information getQuizInformation(Integer userId) {
        try {
            unsetFlag(FLAG_NO_INTERNET);
            HashMap<String, String> map = new HashMap<>();
            map.put("type", "quizInfo");
            map.put("id", userId.toString());
            // The argument is sent as the "id" field of a quizInfo request.
            JSONObject obj = new JSONObject(Utility.postToUrl(SERVICE_LINK, map));
            if(obj.has("msg")) {
                // The message is shown but parsing still goes on. If the reply lacks the
                // information fields, the constructor throws, null is returned and the no-internet
                // flag is set.
                Toast.makeText(activity, obj.getString("msg"), Toast.LENGTH_LONG).show();
            }
            return new Quiz.Information(obj);
        } catch (Exception e) {
            setFlag(FLAG_NO_INTERNET);
            e.printStackTrace();
            return null;
        }
    }

    public Post[] getResults(Integer uid) {
        Map<String, String> map = new HashMap<>();
        map.put("id", uid.toString());
        map.put("type", "results");

        try {
            unsetFlag(FLAG_NO_INTERNET);
            String response = Utility.postToUrl(SERVICE_LINK, map);
            JSONArray arr = new JSONArray(response);
            Post[] posts = new Post[arr.length()];
            for(int i=0;i<posts.length;i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Results are returned as Posts with no extra object and no data, so only id,
                // title, description and type carry meaning.
                posts[i] = new Post(obj.getInt(Post.INDEX_ID), null,
                        obj.getString(Post.INDEX_TITLE),
                        obj.getString(Post.INDEX_DESCRIPTION),
                        obj.getInt(Post.INDEX_TYPE),null);
            }
            return posts;
        } catch (Exception e) {
            setFlag(FLAG_NO_INTERNET);
            e.printStackTrace();
        }
        return null;
    }

    public Question[] getAnswers(Integer id) {
        try {
            unsetFlag(FLAG_NO_INTERNET);
            HashMap<String, String> m = new HashMap<>();
            m.put("type", "answers");
            m.put("id", id.toString());
            Log.e("AS", "SADA");
            String response = Utility.postToUrl(SERVICE_LINK, m);
            JSONArray arr = new JSONArray(response);
            Question[] questions = new Question[arr.length()];
            for(int i=0;i<questions.length;i++) {
                // These questions come with their correct "Answer" filled in, unlike the ones used
                // while taking a quiz.
                questions[i] = new Question(arr.getJSONObject(i));
            }
            return questions;
        } catch (Exception e) {
            setFlag(FLAG_NO_INTERNET);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always holds exactly four choices. answer is -1 when the JSON has no "Answer" key, as in
     * questions fetched to start a quiz.
     */
    public static class Question {
        public int id;
        public int answer;
        public String question;
        public String choice[];

        public Question(JSONObject obj) throws JSONException {
            this.question = obj.getString("Question");
            choice = new String[4];
            choice[0] = obj.getString("Choice1");
            choice[1] = obj.getString("Choice2");
            choice[2] = obj.getString("Choice3");
            choice[3] = obj.getString("Choice4");
            id = obj.getInt("Id");
            answer = obj.has("Answer") ? obj.getInt("Answer") : -1;
        }
    }

    public CourseDetails[] getAllCourseResults(String phoneNumber) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "course");
        map.put("phn", phoneNumber);
        try {
            unsetFlag(FLAG_NO_INTERNET);
            String str = Utility.postToUrl(SERVICE_LINK, map);
            // Each array element becomes one CourseDetails. Any bad element fails the whole call
            // and returns null.
            JSONArray arr = new JSONArray(str);
            CourseDetails[] details = new CourseDetails[arr.length()];
            for(int i = 0 ; i < details.length; i++) {
                details[i] = new CourseDetails(arr.getJSONObject(i));
            }
            return details;
        } catch (Exception e) {
            setFlag(FLAG_NO_INTERNET);
            e.printStackTrace();
        }
        return null;
    }

    public void tryOpenCertificate(final Integer myId) {
        // A certificate already on disk is reused; a download happens only when the file is
        // missing.
        final File file = getCertificateFile(myId);

        if(file.exists() == false) {
            final Dialog dialog = createLoadingDialog("Downloading certificate");
            dialog.show();

            // The download runs off the UI thread; onPostExecute then runs back on it, hides the
            // dialog and opens the file.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    try {
                        unsetFlag(FLAG_NO_INTERNET);
                        Map<String, String> m = new HashMap<>();
                        m.put("appid", myId.toString());

                        HttpURLConnection connection = Utility.getURLConnection(CERTIFICATE_URL, m);
                        connection.connect();
                        // If the stream is not an image, decodeStream returns null and compress
                        // throws, which leads to the cleanup below.
                        Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                        connection.disconnect();
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } finally {
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed download leaves no file, so the next tap downloads it again
                        file.delete();
                        setFlag(FLAG_NO_INTERNET);
                        // Toasts must be shown from the UI thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    dialog.hide();
                    showImage(file);
                }
            }.execute();
        }
        // While a download is still running the file does not exist yet, so this call does nothing
        // and onPostExecute opens the certificate later.
        showImage(file);
    }

    /**
     * Does nothing if the file is missing. Any failure to build the URI or start a viewer is only
     * logged.
     */
    protected void showImage(File file) {
        if(file.exists()) {
            try {
                file.setWritable(true);
                file.setExecutable(true, false);
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the package name plus ".pk.provider", so it has to match the
                // FileProvider declared for the app.
                i.setDataAndType(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".pk.provider", file), "image/*");
                activity.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void openCertificate(final Integer myId) {
        // Permission is requested first, then checked at once. If it was not already granted, the
        // user gets the toast and has to try again after granting.
        Utility.askStoragePermissions(activity);

        if(Utility.hasStoragePermission(activity)) {
            tryOpenCertificate(myId);
        } else {
            Toast.makeText(activity, "Please grant storage permissions.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Certificate path for an id, for example 42.jpg inside the external app folder. The path is
     * returned even when the folder could not be created.
     */
    public File getCertificateFile(Integer myId) {
        File dir = new File(Environment.getExternalStorageDirectory(), EXTERNAL_DIRECTORY);
        if(!dir.exists()) {
            dir.mkdir();
            if(!dir.exists()) {
                Log.e("FILE", "Cannot create");
                Toast.makeText(activity, "Check on storage permissions for this app.", Toast.LENGTH_LONG).show();
            }
        }

        return new File(dir, myId +".jpg");
    }

    /**
     * One course result row; certificate tells whether a certificate can be downloaded for it.
     */
    public static class CourseDetails {
        int userId;
        int sessionId;
        String title;
        double marks;
        boolean certificate;

        public CourseDetails(JSONObject object) throws JSONException {
            userId = object.getInt("TID");
            sessionId = object.getInt("Id");
            title = object.getString("Title");
            marks = object.getDouble("Marks");
            certificate = object.getBoolean("Certificate");
        }
    }

    /**
     * The INDEX_ constants are the JSON key names read in fetchPosts and getResults. The
     * ANNOUNCEMENT_ values are the type codes those methods compare against.
     */
    public static class Post {
        public static String INDEX_TITLE = "Title";
        public static String INDEX_TYPE = "Type";
        public static String INDEX_ID = "Id";
        public static String INDEX_DESCRIPTION = "Description";
        public static String INDEX_DATA = "Data";
        public static int ANNOUNCEMENT_RESULT = 4;
        public static int ANNOUNCEMENT_LECTURE = 1;
        public static int ANNOUNCEMENT_REGISTRATION = 2;
        public static int ANNOUNCEMENT_QUIZ = 3;

        public static int RESULT_QUIZ = 11;
        public static int RESULT_CERTIFICATE = 12;

        /**
         * A Bitmap for lecture posts and a Quiz.Information for quiz posts when a user is known;
         * otherwise null.
         */
        public Object extra = null;
        public int type;
        public String message, title;
        public int id;
        public String data;

        public Post(int id, Object extra, String title, String message, Integer type, String data) {
            this.type = type;
            this.title = title;
            this.message = message;
            this.extra = extra;
            this.id = id;
            this.data = data;
        }
    }

    /**
     * A non-static inner class, so it can only be created through a UserService instance.
     */
    public class UserInformation {
        public int uid;
        public int lastSession;
        public String name;
        public String phoneNumber;
        public String education, address;

        public UserInformation(JSONObject obj) throws JSONException {
            // Stored with a leading plus sign, the same form createAccount passes to login.
            this.phoneNumber = "+" + obj.getString("PhoneNumber");
            this.name = obj.getString("Name");
            this.uid = obj.getInt("Id");
            this.lastSession = obj.getInt("SessionId");
            this.education = obj.getString("Education");
            this.address = obj.getString("Address");
        }
    }

    /**
     * Builds the dialog but does not show it; the caller shows and hides it. A touch outside the
     * dialog does not close it.
     */
    public Dialog createLoadingDialog(String message) {
        View view = activity.getLayoutInflater().inflate(R.layout._layout_dialog_processing, null);
        TextView text = view.findViewById(R.id.process_dialog_text);
        text.setText(message);

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setView(view);
        Dialog d = b.create();
        d.setCanceledOnTouchOutside(false);

        return d;
    }

    protected void showDialog(String title, String message, String positiveButton,
                              String negativeButton, DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick) {
        final DialogInterface.OnClickListener nullListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // An empty label leaves that button out. A null listener is replaced with a no-op, so the
        // button just closes the dialog.
        if(positiveButton.length() > 0)
            builder.setPositiveButton(positiveButton, positiveClick == null ? nullListener : positiveClick);
        if(negativeButton.length() > 0)
            builder.setNegativeButton(negativeButton, negativeClick == null ? nullListener : negativeClick);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Files are stored encrypted with the service key
    private String readFile(String fileName) {
        try{
            File file = Utility.getFile(activity, fileName);
            int size = (int) file.length();
            byte[] encrypted = new byte[size];
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                in.read(encrypted, 0, size);
            } finally {
                in.close();
            }
            return Utility.decryptMsg(encrypted, key);
        } catch (Exception e) {
            return null;
        }
    }

    private void deleteFile(String fileName) {
        // Builds the path from the app's files directory; a file that isn't there is simply not
        // deleted.
        File file = new File(activity.getFilesDir(), fileName);
        file.delete();
    }

    private boolean writeFile(String fileName, String content) {
        // The old file is deleted first, so the new encrypted content replaces it instead of being
        // appended. Returns false if the write fails.
        deleteFile(fileName);
        byte[] encrypted = Utility.encryptMsg(content, key);
        BufferedOutputStream out = new BufferedOutputStream(Utility.getFileOutputStream(activity, fileName));
        try {
            out.write(encrypted);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try { out.close(); } catch (Exception closing) { closing.printStackTrace(); }
            return false;
        }
    }
}
