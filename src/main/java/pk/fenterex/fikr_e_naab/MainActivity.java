/*
 * Shows the home feed: a grid of posts fetched through UserService, with a navigation drawer whose
 * header and login/logout items follow the stored user. loadData is the one entry point for
 * (re)loading. It runs an AsyncTask that reads the user and the posts off the UI thread, then
 * updates the drawer header and either installs a BlogAdapter or shows the error text. The loader
 * task, the adapter's click handlers and later loads share the fields userInformation, isLoading
 * and startLoading. Each grid cell is built by post type, and some of its actions end by calling
 * loadData again.
 */
package pk.fenterex.fikr_e_naab;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    protected SwipeRefreshLayout refreshLayout;
    protected GridView gridView;
    protected ProgressBar progressBar;
    protected NavigationView navigationView;
    protected View headerView;
    protected TextView unameText, phnText;
    protected UserService service;
    /**
     * Null means no signed-in user. The loader's doInBackground writes it, and login(), the drawer
     * header and the adapter's registration and enroll checks read it on the UI thread.
     */
    protected UserService.UserInformation userInformation = null;
    /**
     * startLoading stays true until the first load of an activity opened with a "start" extra has
     * been dispatched. isLoading is true from onPreExecute to onPostExecute and decides whether
     * the delayed spinner may appear.
     */
    protected Boolean startLoading = true, isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        service = new UserService(this);

        refreshLayout = findViewById(R.id.swipelayout);
        progressBar = findViewById(R.id.progessBar);
        gridView = findViewById(R.id.gridView);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_home);
        navigationView.setNavigationItemSelectedListener(this);

        headerView = navigationView.getHeaderView(0);
        unameText = headerView.findViewById(R.id.navName);
        phnText = headerView.findViewById(R.id.navPhn);

        // The load is asynchronous, so its onPostExecute runs on the UI thread only after onCreate
        // returns; by then the header texts and error view it touches are all in place.
        loadData();
        Log.e("File", getExternalFilesDir(null).getAbsolutePath());

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // QuizActivity returns here with a "toast" extra that describes how opening or submitting
        // a quiz went; this shows that message once on arrival.
        if (getIntent().hasExtra("toast")) {
            Toast.makeText(this, getIntent().getStringExtra("toast"), Toast.LENGTH_SHORT).show();
        }
        // permitAll relaxes the StrictMode thread policy for the UI thread, so disk or network
        // calls made on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Tapping the drawer header goes through login(), so it opens the login screen only while
        // no user is loaded.
        headerView.findViewById(R.id.nav_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    /**
     * Back first closes an open drawer, and only leaves the activity when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Logout clears the stored user through the service, then reloads so the header and the
        // login/logout items switch back to the signed-out state.
        if (id == R.id.nav_logout) {
            service.logout();
            loadData();
            Toast.makeText(this, "Logged out...", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_login) {
            login();
        } else if (id == R.id.nav_results) {
            // Results and Courses go through openPage, which refuses while the service reports no
            // login.
            openPage(new Intent(this, ResultsActivity.class));
        } else if (id == R.id.nav_courses) {

            openPage(new Intent(this, CoursesActivity.class));

        }
        // Returning true makes the drawer mark the tapped item as checked after this method
        // returns. The reset to Home is posted so it runs afterwards, and Home stays highlighted
        // while this screen is shown.
        navigationView.post(new Runnable() {
            @Override
            public void run() {
                navigationView.setCheckedItem(R.id.nav_home);
            }
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Does nothing once a user is loaded, so the header and the Login item cannot open a second
     * login while signed in.
     */
    protected void login() {
        if (userInformation == null) {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    protected void loadData() {
        Log.e("Data Loader", "Loading data....");
        // appStart is true only on the first load of an activity opened with a "start" extra;
        // startLoading is cleared once that load starts, so later refreshes and logouts never count
        // as app start.
        final Boolean appStart = getIntent().getStringExtra("start") != null && startLoading;
        // The only argument passed to the task, and it reaches fetchPosts. It is false for a
        // pull-to-refresh or the app-start load and true otherwise. Example: launched with a
        // "start" extra and not refreshing gives appStart true and preferCache false.
        final Boolean preferCache = !refreshLayout.isRefreshing() && !appStart;
        AsyncTask<Boolean, Void, UserService.Post[]> dataLoader = new AsyncTask<Boolean, Void, UserService.Post[]>() {
            @Override
            protected void onPreExecute() {
                // The spinner is scheduled 500 ms ahead and shown only if this load is still
                // running then. Loads that finish sooner never flash the grid away. The Handler is
                // created on the UI thread here, so the runnable runs there too.
                isLoading = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isLoading) setLoadingState();
                    }
                }, 500);
            }

            @Override
            protected void onPostExecute(UserService.Post[] posts) {

                isLoading = false;
                // Signed out, the Login item is shown, Logout is hidden and the header asks to
                // sign in. Signed in, the header shows the phone number and name.
                if (userInformation == null) {
                    navigationView.getMenu().findItem(R.id.nav_login).setVisible(true);
                    navigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
                    phnText.setText("");
                    unameText.setText(R.string.action_sign_in);
                } else {
                    phnText.setText(userInformation.phoneNumber);
                    // Only the part after the first space is shown; a name with no space is shown
                    // whole.
                    unameText.setText(userInformation.name.substring(userInformation.name.indexOf(' ') + 1));
                }
                // With posts, a fresh adapter replaces the old one and the error text is hidden. A
                // null result only shows the error text; the grid visibility is left as it was.
                if (posts != null) {
                    gridView.setAdapter(new BlogAdapter(posts));
                    gridView.setVisibility(View.VISIBLE);
                    findViewById(R.id.main_error_text).setVisibility(View.GONE);
                    // The cache warning appears only for loads that asked for fresh data (refresh
                    // or app start) while the service flags no internet.
                    if (!preferCache && service.checkFlag(UserService.FLAG_NO_INTERNET))
                        Toast.makeText(MainActivity.this, "No internet connection. Cache used...", Toast.LENGTH_SHORT).show();
                } else findViewById(R.id.main_error_text).setVisibility(View.VISIBLE);
                // Both indicators are reset, whichever of the swipe spinner or the progress bar
                // was showing.
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            protected UserService.Post[] doInBackground(Boolean... booleans) {
                // At app start with internet and a stored user, the user is logged in again with
                // the stored phone number. The information is then re-read so the header and the
                // posts use the refreshed record.
                userInformation = service.getUserInformation();
                if (!service.checkFlag(UserService.FLAG_NO_INTERNET) && appStart && userInformation != null) {
                    service.login(service.getUserInformation().phoneNumber);
                    userInformation = service.getUserInformation();
                }
                // booleans[0] is the preferCache value given to execute.
                return service.fetchPosts(userInformation, booleans[0]);
            }
        };
        // No load waits for its posts, so a slow network never blocks the UI thread.
        dataLoader.execute(preferCache);
        if (appStart) startLoading = false;
    }

    /**
     * Hides the grid and shows the progress bar only when the swipe spinner is not already
     * running, so the two indicators never show together.
     */
    protected void setLoadingState() {
        gridView.setVisibility(View.GONE);
        if (!refreshLayout.isRefreshing())
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one cell per post from the array it was given. A new view is inflated on every
     * getView call; the recycled view passed in is overwritten rather than reused.
     */
    public class BlogAdapter extends BaseAdapter {
        UserService.Post[] data;

        public BlogAdapter(UserService.Post[] data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final UserService.Post post = data[position];
            Log.e("Current", Integer.toString(post.id));
            // A lecture's extra holds its thumbnail bitmap; every other type is an announcement
            // whose message is split on ";".
            if (post.type == UserService.Post.ANNOUNCEMENT_LECTURE) {
                view = (getLayoutInflater().inflate(R.layout._layout_lecture, null));
                final ImageView image = view.findViewById(R.id.lectureImage);
                final ConstraintLayout overlayLayout = view.findViewById(R.id.overlayLayout);
                TextView text = view.findViewById(R.id.overlayText);
                text.setText(post.title);
                // For lecture posts the extra is cast to a Bitmap and used both as the image and
                // to compute the cell height below.
                final Bitmap thumbnail = (Bitmap) post.extra;
                image.setImageBitmap(thumbnail);
                // The lecture screen gets the id, message and title, plus data only when the post
                // has some.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent lectureIntent = new Intent(MainActivity.this, LectureActivity.class);
                        lectureIntent.putExtra("id", post.id);
                        lectureIntent.putExtra("msg", post.message);
                        lectureIntent.putExtra("title", post.title);
                        if (post.data != null) lectureIntent.putExtra("data", post.data);
                        startActivity(lectureIntent);
                    }
                });
                // The overlay's width is known only after layout, so the height is set in the
                // first pre-draw pass, and the listener removes itself so it runs once. Height =
                // width / (thumbnail width / height): a 1280x720 thumbnail in a 900 px wide
                // overlay gives ratio 1.78 and height 506. The image gets the same params, so both
                // share that height.
                overlayLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        overlayLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        float width = overlayLayout.getMeasuredWidth();
                        float ratio = (float) thumbnail.getWidth() / thumbnail.getHeight();
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) overlayLayout.getLayoutParams();
                        params.height = (int) (width / ratio);
                        overlayLayout.setLayoutParams(params);
                        image.setLayoutParams(params);
                        return true;
                    }
                });
            } else {
                view = (getLayoutInflater().inflate(R.layout._layout_notification, null));
                // The message holds fields split on ";". data[0] is the body text. data[1] is the
                // button label for results and the session number for registration. Example:
                // "Results are out;VIEW" shows "Results are out" with a VIEW button.
                String[] data = post.message.split(";");
                TextView buttonText = view.findViewById(R.id.notify_button), notifyText = view.findViewById(R.id.notify_text);
                TextView heading = view.findViewById(R.id.notify_heading);
                heading.setText(post.title);
                if (post.type == UserService.Post.ANNOUNCEMENT_RESULT) {
                    buttonText.setText(data[1]);
                    buttonText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent resultIntent = new Intent(MainActivity.this, ResultsActivity.class);
                            startActivity(resultIntent);
                        }
                    });
                } else if (post.type == UserService.Post.ANNOUNCEMENT_REGISTRATION) {
                    // The user counts as enrolled when their lastSession equals the number in
                    // data[1]. Example: "Enroll now;5" with lastSession 5 hides the button and
                    // makes a tap on the cell show the already-enrolled toast.
                    if (userInformation != null && (userInformation.lastSession == Integer.parseInt(data[1]))) {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(MainActivity.this, "You are already enrolled.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        buttonText.setVisibility(View.GONE);
                    } else {
                        buttonText.setText("ENROLL");
                        buttonText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Signed out, the tap opens the login screen. Signed in,
                                // upgradeCourse runs in the background. Its result is read this
                                // way: null shows the connection error, a non-empty string is
                                // shown as a message, and an empty string means success and
                                // reloads the feed.
                                if (userInformation == null) {
                                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                } else {
                                    setLoadingState();
                                    new AsyncTask<Void, Void, String>() {
                                        @Override
                                        protected void onPostExecute(String s) {
                                            // Undoes setLoadingState before the result is handled,
                                            // so the grid is back even when no reload follows.
                                            gridView.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                            if (s == null)
                                                Toast.makeText(MainActivity.this, "An error occurred while registration. Check your internet connection,", Toast.LENGTH_LONG).show();
                                            else if (s.length() > 0)
                                                Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
                                            else loadData();
                                        }

                                        @Override
                                        protected String doInBackground(Void... voids) {
                                            return service.upgradeCourse(userInformation);
                                        }
                                    }.execute();
                                }
                            }
                        });
                    }
                } else if (post.type == UserService.Post.ANNOUNCEMENT_QUIZ) {
                    // For quiz posts the extra is the quiz Information, and it may be null; the
                    // status below covers that case.
                    final UserService.Quiz.Information information = (UserService.Quiz.Information) post.extra;
                    buttonText.setText("GO TO QUIZ");
                    // -1: no quiz info, 0: not started, 1: submitted, 2: answers saved locally but not submitted
                    final int status = information == null ? -1 :
                            (!information.started ? 0
                                    : (Utility.getFile(MainActivity.this, service.getQuizFile(information.id)).exists() ? 2 : 1)
                            );
                    // A submitted quiz has its button hidden and a note appended directly to the
                    // body text; a tap on the cell only shows a toast.
                    if (status == 1) {
                        buttonText.setVisibility(View.GONE);
                        data[0] += "Your quiz has been submitted.";
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(MainActivity.this, "Your quiz has been completed.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (status == 2) {
                        data[0] += "Your quiz was not submitted.";
                        buttonText.setText("Submit Quiz");
                    }
                    // The action follows the status: -1 asks the user to log in or reconnect, 0
                    // shows the quiz details dialog, and 2 submits the saved answers. Status 1
                    // never reaches here because its button is hidden.
                    buttonText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (status == -1)
                                Toast.makeText(MainActivity.this, "Please ensure that you are logged in and check internet connection.", Toast.LENGTH_SHORT).show();
                            else if (status == 0) {
                                // The dialog shows the title, time limit and question count. Start
                                // Quiz opens QuizActivity with no extras, since that screen
                                // fetches the quiz itself.
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                View quizInfoLayout = getLayoutInflater().inflate(R.layout._layout_quiz_details, null);
                                ((TextView) quizInfoLayout.findViewById(R.id.qinfo_heading)).setText(information.title);
                                ((TextView) quizInfoLayout.findViewById(R.id.qinfo_lbl_time)).setText("Complete quiz in " + information.minutes + " minutes");
                                ((TextView) quizInfoLayout.findViewById(R.id.qinfo_lbl_questions)).setText("There are " + information.questions + " questions");
                                builder.setView(quizInfoLayout);
                                builder.setPositiveButton("Start Quiz", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        startActivity(new Intent(MainActivity.this, QuizActivity.class));
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                builder.create().show();
                            } else if (status == 2) {
                                // Uploads the locally saved answers, then reloads the feed
                                // whatever the outcome, so the card shows the new status.
                                setLoadingState();
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected void onPostExecute(Boolean loaded) {
                                        loadData();
                                        if (loaded)
                                            Toast.makeText(MainActivity.this, "Quiz has been submitted.", Toast.LENGTH_SHORT).show();
                                        else
                                            Toast.makeText(MainActivity.this, "No internet connection.", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    protected Boolean doInBackground(Void... voids) {
                                        return service.completeSubmission(information.id);
                                    }
                                }.execute();
                            }
                        }
                    });
                } else {
                    // Any post type not handled above asks the user to update and hides the
                    // button.
                    data[0] += "Update app to proceed.";
                    buttonText.setVisibility(View.GONE);
                }
                notifyText.setText(data[0]);
            }
            // Only the last cell gets extra bottom padding from the blog_padding dimension,
            // keeping the final post clear of the screen edge.
            if (position == getCount() - 1)
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), (int) getResources().getDimension(R.dimen.blog_padding));
            return view;
        }
    }

    /**
     * Shows a login prompt instead of opening the page while the service reports the no-login
     * flag.
     */
    protected void openPage(Intent intent) {
        if (service.checkFlag(UserService.FLAG_NO_LOGIN))
            Toast.makeText(this, "Login first...", Toast.LENGTH_SHORT).show();
        else startActivity(intent);
    }
}
