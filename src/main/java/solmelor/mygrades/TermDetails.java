/*
 * Shows one term's grades as a two-column table of class code and grade. onCreate reads the Term
 * passed under "term" and titles the screen with its name. It then adds a header row and one row
 * per Grade, inside a ScrollView placed in the layout's container. Without an intent or extras it
 * shows a no-details notification instead.
 */
package solmelor.mygrades;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import solmelor.main.R;
import solmelor.tools.SettingsServicesNMore;
import solmelor.ui.textviews.WatTextViewBasic;
import solmelor.ui.textviews.WatTextViewBold;

public class TermDetails extends Activity {
    private Term term;
    private Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mg_term_details);
        SettingsServicesNMore.scaleHeader(this);
        ((TextView)findViewById(R.id.app_name)).setText(R.string.mg_details_app_name);

        Intent startingIntent = getIntent();
        // Both fallback branches set the same title and notification text.
        if (startingIntent != null) {
            bundle = startingIntent.getExtras();
            if (bundle != null) {
                term = (Term)bundle.getSerializable("term");
                ((TextView)findViewById(R.id.app_name)).setText(getString(R.string.mg_details_app_name) + " - " + term.getTermName());
                LinearLayout layout = (LinearLayout)findViewById(R.id.mg_term_layout);

                ScrollView scrollView = new ScrollView(this);
                // The table sits in a ScrollView so a term with more classes than fit on screen
                // can scroll.
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)); 

                TableLayout table = new TableLayout(this);
                table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)); 
                // Stretching all columns splits spare width between the two columns, and right
                // gravity on the second cell keeps grades against the right edge.
                table.setStretchAllColumns(true);

                // The header is added first so it stays row 0; grade rows follow in the order the
                // parser added them.
                table.addView(generateTitleRow(this));
                for (Grade grade: term.getGrades()) {
                    table.addView(generateGradeRow(this, grade));
                }
                scrollView.addView(table);
                layout.addView(scrollView);

            } else {
                ((TextView)findViewById(R.id.title)).setText(R.string.mg_no_info);
                ((TextView)findViewById(R.id.notification)).setText(R.string.mg_no_details);
                ((TextView)findViewById(R.id.notification)).setVisibility(TextView.VISIBLE);
            }
        } else {
            ((TextView)findViewById(R.id.title)).setText(R.string.mg_no_info);
            ((TextView)findViewById(R.id.notification)).setText(R.string.mg_no_details);
            ((TextView)findViewById(R.id.notification)).setVisibility(TextView.VISIBLE);
        }

    }

    /**
     * Padding 8,4,8,4 is in pixels and size 20 in scaled units; grade rows use the same values so
     * cells line up under their headings.
     */
    private TableRow generateTitleRow(Context context) {
        TableRow titleRow = new TableRow(context);

        WatTextViewBold temp = new WatTextViewBold(this);
        temp.setText(R.string.mg_class);
        temp.setPadding(8,4,8,4);
        temp.setTextSize(20);
        titleRow.addView(temp);

        temp = new WatTextViewBold(this);
        temp.setText(R.string.mg_grade);
        temp.setPadding(8,4,8,4);
        temp.setTextSize(20);
        temp.setGravity(Gravity.RIGHT);
        titleRow.addView(temp);

        return titleRow;
    }

    private TableRow generateGradeRow(Context context, Grade grade) {
        TableRow row = new TableRow(context);

        WatTextViewBasic temp = new WatTextViewBasic(this);
        temp.setText(grade.getClassCode());
        temp.setPadding(8,4,8,4);
        temp.setTextSize(20);
        row.addView(temp);

        temp = new WatTextViewBasic(this);
        // A percent sign is appended to the stored string, so "85" appears as 85%.
        temp.setText(grade.getGrade() + "%");
        temp.setPadding(8,4,8,4);
        temp.setTextSize(20);
        temp.setGravity(Gravity.RIGHT);
        row.addView(temp);

        return row;
    }
}
