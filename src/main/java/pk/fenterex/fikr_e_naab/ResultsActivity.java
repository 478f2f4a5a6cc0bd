/*
 * Shows the signed-in user's results as a list of rows. onCreate reads stored user information
 * through UserService. If there is none, it opens LoginActivity and finishes. Otherwise loadData
 * fetches posts for details.uid on a background task into the shared posts field, and
 * onPostExecute hides the loader and shows either an error text or a ResultsAdapter. Each row is
 * drawn by post type: certificate rows split their message into marks and a flag, and other rows
 * show the message as a percentage and open AnswersActivity when they are quizzes.
 */
package pk.fenterex.fikr_e_naab;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ResultsActivity extends AppCompatActivity {
    public ListView resultsList;
    public UserService service;
    public UserService.UserInformation details;
    public UserService.Post[] posts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Results");
        actionBar.setDisplayHomeAsUpEnabled(true);

        service = new UserService(this);

        // A null result means no stored user, which sends the user to login instead of loading
        // results.
        details = service.getUserInformation();
        if (details == null) {
            startActivity(new Intent(ResultsActivity.this, LoginActivity.class));
            // Finishing removes this screen, so Back from login does not return to an empty
            // results page.
            finish();
        } else {
            resultsList = findViewById(R.id.results_list);
            loadData();
        }
    }

    protected void loadData() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // The result goes into the activity field rather than the return value, and
                // onPostExecute reads that same field on the main thread after this method
                // completes.
                posts = service.getResults(details.uid);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                findViewById(R.id.results_loader).setVisibility(View.GONE);
                // A null array and an empty one are told apart: null is reported as no connection,
                // and an empty array as no results.
                if (posts == null || posts.length == 0) {
                    TextView errorText = findViewById(R.id.results_error);
                    String msg;
                    if (posts != null) {
                        msg = "No results found.";
                    } else {
                        msg = "No internet connection.";
                    }
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(msg);
                } else {
                    resultsList.setAdapter(new ResultsAdapter(posts));
                    resultsList.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    protected class ResultsAdapter extends BaseAdapter {
        /**
         * This holds the same array that loadData stored, so getCount is its length.
         */
        UserService.Post[] posts;

        public ResultsAdapter(UserService.Post[] posts) {
            super();
            this.posts = posts;
        }

        @Override
        public int getCount() {
            return posts.length;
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            final UserService.Post post = posts[i];
            View listItem = getLayoutInflater().inflate(R.layout._layout_result, null);

            TextView title = listItem.findViewById(R.id.result_title);
            // Titles are interpreted as HTML, so markup in post.title is rendered and not shown
            // literally.
            title.setText(Html.fromHtml(post.title));

            TextView marks = listItem.findViewById(R.id.results_marks);
            if (post.type == UserService.Post.RESULT_CERTIFICATE) {
                // message holds "<marks>;<certificate available>"
                String[] msg = post.message.split(";");
                // For a message such as "85;true", msg[0] is "85" and the row shows "85%". A
                // message without ';' yields a single element, and reading msg[1] then throws
                // ArrayIndexOutOfBoundsException.
                marks.setText(msg[0] + "%");

                TextView description = listItem.findViewById(R.id.result_msg);
                // parseBoolean is true only for "true" in any letter case, so any other text is
                // treated as no certificate.
                if (Boolean.parseBoolean(msg[1])) {
                    description.setText(R.string.description_get_certificate);
                    listItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The certificate is requested by the user's uid, not by the post's
                            // id.
                            service.openCertificate(details.uid);
                        }
                    });
                } else {
                    description.setText(R.string.description_no_certificate);
                    // With no certificate, the row is not clickable and its marks are drawn in the
                    // error color.
                    marks.setTextColor(getResources().getColor(R.color.colorError));
                }
            } else {
                marks.setText(post.message + "%");
                // Every non-certificate row gets a listener, but only RESULT_QUIZ posts act on a
                // click, so taps on other types do nothing.
                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (post.type == UserService.Post.RESULT_QUIZ) {
                            Intent intent = new Intent(ResultsActivity.this, AnswersActivity.class);
                            // AnswersActivity receives the post's id and raw title through the
                            // "id" and "title" extras.
                            intent.putExtra("id", post.id);
                            intent.putExtra("title", post.title);
                            startActivity(intent);
                        }
                    }
                });
            }
            return listItem;
        }
    }
}
