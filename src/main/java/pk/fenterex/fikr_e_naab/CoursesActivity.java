/*
 * Lists the user's course results. onCreate reads the stored user information, then loadData asks
 * UserService for every course result of that user's phone number on a background AsyncTask. When
 * the task finishes, the progress bar is hidden and either the list is filled through
 * CourseAdapter or, if the result is null, an error label is shown instead. Each row shows the
 * course title and the marks as a percent. Rows with a certificate open it on tap, and the others
 * show their marks in the error color.
 */
package pk.fenterex.fikr_e_naab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CoursesActivity extends AppCompatActivity {

    ListView listView;
    UserService service;
    UserService.UserInformation user;
    ProgressBar progressBar;
    /**
     * Written by the background task; null there means loading failed.
     */
    UserService.CourseDetails[] details;

    protected void onCreate (Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_courses);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle("Courses");

        listView = findViewById(R.id.courses_list);
        progressBar = findViewById(R.id.courses_loader);
        service = new UserService(this);
        // Read on the main thread before loadData, because the background task needs
        // user.phoneNumber.
        user = service.getUserInformation();

        loadData();
    }

    protected void loadData() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                details = service.getAllCourseResults(user.phoneNumber);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                progressBar.setVisibility(View.GONE);
                // Only null counts as failure; an empty array still shows the list, just with no
                // rows.
                if(details != null) {
                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(new CourseAdapter(details));
                }
                else{
                    findViewById(R.id.courses_lbl_error).setVisibility(View.VISIBLE);
                }

            }
        }.execute();
    }

    protected class CourseAdapter extends BaseAdapter{


        UserService.CourseDetails[] details;

        public CourseAdapter(UserService.CourseDetails[] details) {
            this.details = details;
        }


        @Override
        public int getCount() {
            // details is not null here, since loadData builds the adapter only after a null check.
            return details.length;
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
        public View getView(final int position, View view, ViewGroup viewGroup) {

            // A new row is inflated on each call, and the recycled view argument is not reused.
            View row = getLayoutInflater().inflate(R.layout._layout_result, null);
            TextView courseTitle = row.findViewById(R.id.result_title);
            courseTitle.setText(details[position].title);
            TextView marksText = row.findViewById(R.id.results_marks);
            TextView resultMessage = row.findViewById(R.id.result_msg);

            // Double.toString of 87.5 gives "87.5", so the row shows "87.5%".
            marksText.setText(Double.toString(details[position].marks) + "%");

            if(details[position].certificate)
            {
                resultMessage.setText(R.string.description_get_certificate);
                // position is final so the listener can capture it; a tap passes that course's
                // userId to openCertificate.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        service.openCertificate(details[position].userId);
                    }
                });
            }
            else{
                resultMessage.setText(R.string.description_no_certificate);
                marksText.setTextColor(getResources().getColor(R.color.colorError));
            }
            return row;
        }
    }
}
