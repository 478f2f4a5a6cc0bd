/*
 * Runs a timed quiz. onCreate fetches the quiz through UserService in the background, then shows a
 * grid of question cells ending in a submit cell and starts a countdown. The submit button and the
 * end of the countdown both go through submitQuiz. submitQuiz reads the choices from the adapter,
 * uploads them, and returns to MainActivity with a "toast" extra describing the outcome. Back is
 * disabled while the quiz is open.
 */
package pk.fenterex.fikr_e_naab;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class QuizActivity extends AppCompatActivity {
    UserService service;
    GridView grid;
    UserService.Quiz quiz;
    UserService.UserInformation details;
    ProgressBar timerProgress;
    CountDownTimer timer;
    TextView timerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("Fikr-e-Naab Quiz");
        service = new UserService(this);
        grid = findViewById(R.id.quizGrid);
        timerProgress = findViewById(R.id.quizTimer);
        timerText = findViewById(R.id.quizTimerText);
        details = service.getUserInformation();
        // Without a stored user, no quiz is fetched; the login screen opens and this activity
        // finishes.
        if (details == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            // doInBackground writes the quiz field and onPostExecute reads it on the UI thread.
            new AsyncTask() {
                @Override
                protected void onPostExecute(Object o) {
                    // The quiz opens only if it was fetched and its information says it has not
                    // been started. Otherwise the user is sent home with a "Cannot open quiz."
                    // toast.
                    if (quiz != null && !quiz.information.started) {
                        findViewById(R.id.quizProgress).setVisibility(View.GONE);
                        findViewById(R.id.quizDetails).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.quizTitle)).setText(quiz.information.title);
                        setTimer();
                        grid.setAdapter(new QuizAdapter(quiz, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                submitQuiz();
                            }
                        }));
                    } else {
                        Intent home = new Intent(QuizActivity.this, MainActivity.class);
                        home.putExtra("toast", "Cannot open quiz.");
                        startActivity(home);
                        finish();
                    }
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                    quiz = service.startQuiz(details.uid);
                    return null;
                }
            }.execute();
        }
    }

    protected void setTimer() {
        // The limit is in milliseconds: 15 minutes gives 900000. The progress bar uses the same
        // scale, so each one-second tick shows the remaining milliseconds as it counts down.
        final int timeRemaining = quiz.information.minutes * 60 * 1000;
        timerProgress.setMax(timeRemaining);
        timer = new CountDownTimer(timeRemaining, 1000) {
            @Override
            public void onTick(long l) {
                timerText.setText(Utility.formatTime(l));
                timerProgress.setProgress((int) l);
            }

            @Override
            public void onFinish() {
                // A failure while submitting from the timer callback is caught and printed instead
                // of ending the app.
                try {
                    submitQuiz();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        timer.start();
    }

    protected void submitQuiz() {
        // The timer is cancelled first so it cannot fire a second submission while this one is
        // uploading.
        timer.cancel();
        // Read before the grid is hidden. The array is indexed by question, each entry 1–4 or -1
        // when unanswered.
        final int[] selections = ((QuizAdapter) grid.getAdapter()).getSelections();
        grid.setVisibility(View.GONE);
        findViewById(R.id.quizProgress).setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPostExecute(Boolean uploadStatus) {
                Intent home = new Intent(QuizActivity.this, MainActivity.class);
                // MainActivity shows this message as a toast when it opens.
                home.putExtra("toast", uploadStatus ? "Quiz successfully submitted." : "No internet connection. Submit quiz again ensuring internet connection.");
                startActivity(home);
                finish();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                return service.submitQuiz(details.uid, quiz, selections);
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from submitting after the activity is gone; timer is null
        // if the quiz never opened.
        if (timer != null) timer.cancel();
    }

    /**
     * Left empty so Back does nothing and the quiz cannot be left without submitting.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Has one cell per question plus a trailing submit cell. Each inflated cell is kept in views
     * and returned again, so the radio selections survive scrolling. radioGroups holds the group
     * of each question once its cell has been built.
     */
    protected class QuizAdapter extends BaseAdapter {
        protected UserService.Quiz quiz;
        protected RadioGroup[] radioGroups;
        protected View.OnClickListener clickListener;
        protected View[] views;

        public QuizAdapter(UserService.Quiz data, View.OnClickListener listener) {
            quiz = data;
            radioGroups = new RadioGroup[quiz.questions.length];
            clickListener = listener;
            views = new View[quiz.questions.length + 1];
        }

        /**
         * A question whose cell was never built, or whose group has nothing checked, gives -1.
         * Example: with three questions, the first answered with choice2, the second left blank
         * and the third never scrolled into view, the result is [2, -1, -1].
         */
        public int[] getSelections() {
            int[] choices = new int[quiz.questions.length];
            for (int pos = 0; pos < quiz.questions.length; pos++)
                if (radioGroups[pos] == null)
                    choices[pos] = -1;
                else
                    switch (radioGroups[pos].getCheckedRadioButtonId()) {
                        case R.id.choice1:
                            choices[pos] = 1;
                            break;
                        case R.id.choice2:
                            choices[pos] = 2;
                            break;
                        case R.id.choice3:
                            choices[pos] = 3;
                            break;
                        case R.id.choice4:
                            choices[pos] = 4;
                            break;
                        default:
                            choices[pos] = -1;
                    }
            return choices;
        }

        @Override
        public int getCount() {
            return quiz.questions.length + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // The cached view is returned and the recycled one ignored, so each position keeps its
            // own view and state.
            if (views[position] != null) return views[position];
            view = getLayoutInflater().inflate(R.layout._layout_question, null);
            views[position] = view;
            TextView question = view.findViewById(R.id.questionText);
            RadioGroup options = view.findViewById(R.id.quizOptions);
            // Question and choices are rendered as HTML; each question needs at least four
            // choices.
            if (position < quiz.questions.length) {
                radioGroups[position] = options;
                RadioButton option1 = view.findViewById(R.id.choice1),
                        option2 = view.findViewById(R.id.choice2),
                        option3 = view.findViewById(R.id.choice3),
                        option4 = view.findViewById(R.id.choice4);
                question.setText(Html.fromHtml(quiz.questions[position].question));
                option1.setText(Html.fromHtml(quiz.questions[position].choice[0]));
                option2.setText(Html.fromHtml(quiz.questions[position].choice[1]));
                option3.setText(Html.fromHtml(quiz.questions[position].choice[2]));
                option4.setText(Html.fromHtml(quiz.questions[position].choice[3]));
            } else {
                // The extra last position hides the question parts and shows the submit button,
                // wired to the listener from the constructor.
                options.setVisibility(View.GONE);
                question.setVisibility(View.GONE);
                Button submitButton = view.findViewById(R.id.quizSubmit);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setOnClickListener(clickListener);
            }
            return view;
        }
    }
}
