/*
 * Shows a quiz's questions with their answers. onCreate titles the action bar from the "title"
 * extra, builds a UserService and calls loadData. loadData fetches the questions for the "id"
 * extra on a background AsyncTask and, back on the main thread, swaps the loader for a grid.
 * AnswersAdapter builds one question layout per item, fills its four RadioButtons with the choices
 * and colors the correct one in the success color and the rest in the error color. The answers
 * field is written by the background task and read only in onPostExecute, after that task has
 * finished.
 */
package pk.fenterex.fikr_e_naab;

import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

public class AnswersActivity extends AppCompatActivity {
    UserService.Question[] answers;
    UserService service;
    /**
     * Ids of the four RadioButtons in the question layout, in choice order, so index j here pairs
     * with choice[j] of a question.
     */
    int[] choices = new int[]{
            R.id.choice1,
            R.id.choice2,
            R.id.choice3,
            R.id.choice4
    };

    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_answers);
        ActionBar bar = getSupportActionBar();
        bar.setTitle(getIntent().getStringExtra("title"));
        bar.setDisplayHomeAsUpEnabled(true);

        Log.e("Answer","Started");
        service = new UserService(this);

        loadData();
    }

    protected void loadData(){
        Log.e("Answer","Started");
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] objects) {
                Log.e("Loader","Load start");
                // Runs off the main thread; the intent's "id" extra picks which answers to load,
                // and -1 is passed when the extra is absent.
                answers = service.getAnswers(getIntent().getIntExtra("id",-1));
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the main thread, so the loader can be hidden and the grid shown here; if
                // answers is null, the grid stays empty.
                findViewById(R.id.answers_loader).setVisibility(View.GONE);
                GridView grid = findViewById(R.id.answers_grid);
                grid.setVisibility(View.VISIBLE);
                grid.setAdapter(new AnswersAdapter(answers));
            }
        }.execute();
    }

    protected class AnswersAdapter extends BaseAdapter{


        /**
         * The adapter keeps its own reference, so a null array simply gives zero rows through
         * getCount.
         */
        UserService.Question[] answers;
        public AnswersAdapter(UserService.Question[] answers) {
            this.answers = answers;
        }

        @Override
        public int getCount() {
            return answers == null ? 0 : answers.length;
        }

        /**
         * Items are never looked up by position or id; every row is built straight from the array
         * in getView.
         */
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
            try{
                View answerView;
                Log.e("Answer","Started");
                // A fresh view is inflated on each call, and the recycled view argument is not
                // reused.
                answerView = getLayoutInflater().inflate(R.layout._layout_question, null);
                Log.e("Answer","Message");
                TextView question = answerView.findViewById(R.id.questionText);
                UserService.Question ansobj = answers[i];
                question.setText(Html.fromHtml("<b>" + ansobj.question + "</b>"));
                // The correct choice (1-based answer) is shown in the success color, all others in the error color
                for(int j=0; j<4; j++){
                    RadioButton button = answerView.findViewById(choices[j]);
                    button.setText(Html.fromHtml(answers[i].choice[j]));
                    int color = R.color.colorError;
                    // answer is 1-based, so answer 2 matches j == 1, the second button; an answer
                    // outside 1..4 leaves every choice in the error color.
                    if(j == ansobj.answer - 1){ color = R.color.colorSuccess; }
                    button.setTextColor(getResources().getColor(color));
                    CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(getResources().getColor(color)));
                }
                return answerView;
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }
}
