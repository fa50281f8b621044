/*
 * Shows the user's terms in a list and opens a detail screen with one term's grades. onCreate
 * starts WebLogin, and onActivityResult then takes the QuestSession stored under "quest" and runs
 * QuestData off the UI thread. QuestData fetches the term list page and parses Term objects from
 * it. It then posts one form per term and parses that term's Grade rows into it, publishing
 * progress so the two progress dialogs hand over. onPostExecute stores the result in _terms,
 * populateUI lists it, and tapping a term sends it serialized to TermDetails.
 */
package solmelor.mygrades;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import solmelor.main.R;
import solmelor.tools.FontArrayAdapter;
import solmelor.tools.FontHolder;
import solmelor.tools.ObjectHolder;
import solmelor.tools.SettingsServicesNMore;
import solmelor.tools.WebLogin;

public class MyGradesActivity extends Activity {
    /**
     * Stays null until onPostExecute assigns it, so populateUI and its click listener may only run
     * after the task finishes.
     */
    private Vector<Term> _terms;
    /**
     * Used for the GET that lists terms, as the target of each per-term POST, and as that POST's
     * Referer header.
     */
    private final String QUEST_BASE_URI = "https://quest.pecs.uwaterloo.ca/psc/SS/ACADEMIC/SA/c/SA_LEARNER_SERVICES.SSR_SSENRL_GRADE.GBL?Page=SSR_SSENRL_GRADE&Action=A";

    /**
     * Shown while the term list loads; it is closed when "terms" is published or, if no list came
     * back, in onPostExecute.
     */
    ProgressDialog fetchingAvailibleTerms = null;
    /**
     * Shown after terms are parsed while the per-term pages load; it is closed when "grades" is
     * published.
     */
    ProgressDialog fetchingTermData = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mg);
        SettingsServicesNMore.scaleHeader(this);
        ((TextView)findViewById(R.id.app_name)).setText(R.string.mg_app_name);
        ((TextView)findViewById(R.id.status)).setText(" ");

        fetchingAvailibleTerms = new ProgressDialog(this);
        fetchingAvailibleTerms.setCancelable(true);
        fetchingAvailibleTerms.setMessage(getString(R.string.mg_fetch_terms));

        fetchingTermData = new ProgressDialog(this);
        fetchingTermData.setCancelable(true);
        fetchingTermData.setMessage(getString(R.string.mg_fetch_term));

        Intent loginIntent = new Intent(this, WebLogin.class);
        loginIntent.putExtra("type", "quest");
        startActivityForResult(loginIntent, 1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success is judged only by whether a QuestSession is stored under "quest"; requestCode
        // and resultCode are not checked.
        QuestSession session = (QuestSession)ObjectHolder.getInstance().get("quest");
        if (session == null) {
            //error getting in
            Toast.makeText(getApplicationContext(), R.string.mg_cannot_connect, Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            fetchingAvailibleTerms.show();
            new QuestData().execute(session);
        }
    }

    /**
     * Installs an adapter over _terms even when it is empty, then reveals the notification text
     * for the empty case.
     */
    private void populateUI() {
        ListView itemlist = (ListView)findViewById(R.id.itemlist);
        ArrayAdapter<Term> adapter = new FontArrayAdapter<Term>().getFontArrayAdapter(this, android.R.layout.simple_list_item_1, _terms, FontHolder.getInstance().getFontBasic(), Color.BLACK);
        itemlist.setAdapter(adapter);
        itemlist.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Intent termDetails = new Intent(view.getContext(), TermDetails.class);
                Bundle bundle = new Bundle();
                // The list position indexes _terms directly, which holds because the adapter is
                // built over that same vector. The "term" key must match the one TermDetails
                // reads.
                bundle.putSerializable("term", _terms.elementAt(position));
                termDetails.putExtras(bundle);
                MyGradesActivity.this.startActivity(termDetails);
            }
        });
        itemlist.setSelection(0);     
        itemlist.setBackgroundColor(Color.WHITE);
        if (_terms.size() == 0) {
            ((TextView)findViewById(R.id.notification)).setText(R.string.mg_no_terms);
            ((TextView)findViewById(R.id.notification)).setVisibility(TextView.VISIBLE);
        }
    }
    
    /**
     * Writes a response body to the debug log line by line under the given tag, reading the stream
     * to its end; any read error is only printed.
     */
    public static void printWebPage(String tag, HttpResponse response) {
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line;
            while ((line = output.readLine()) != null) {
                Log.d(tag, line);
            }
            output.close();

        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * doInBackground receives the session and returns the term list, or null when the first
     * request fails. The String progress values are "terms" and then "grades".
     */
    private class QuestData extends AsyncTask<QuestSession, String, Vector<Term> > {
        @Override
        protected Vector<Term> doInBackground(QuestSession... params) {
            return getTerms(params[0]);
        }

        /**
         * Terms must be parsed before grades are posted, because populateGrades uses each term's
         * list index as the form's selection. findTerms and populateGrades catch their own
         * exceptions, so null comes back only if building or executing the GET throws.
         */
        private Vector<Term> getTerms(QuestSession session) {
            Vector<Term> terms = null;
            try {
                HttpGet getTermsTable = new HttpGet(QUEST_BASE_URI);
                HttpResponse response = session.client.execute(getTermsTable);
                terms = findTerms(response);
                publishProgress("terms");
                populateGrades(session, terms);
                publishProgress("grades");

                for(Term term : terms) {
                    Log.d("found", term.toString());
                }
            } catch (Exception e) {e.printStackTrace();}
            return terms;
        }

        /**
         * Posts the form once per term, in list order, with session.client. On the first failure
         * the break leaves that term and every later one without grades, while earlier terms keep
         * theirs.
         */
        private void populateGrades(QuestSession session, Vector<Term> terms) {
            for(int i=0; i < terms.size(); ++i) {
                try {
                    HttpPost post = new HttpPost(QUEST_BASE_URI);
                    post.addHeader("Host", "quest.pecs.uwaterloo.ca");
                    post.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    post.addHeader("Accept-Language", "en-gb,en;q=0.5");
                    post.addHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
                    post.addHeader("Connection", "keep-alive");
                    post.addHeader("Referer", QUEST_BASE_URI);
                    post.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    post.addHeader("DNT", "1");
                    post.addHeader("Pragma", "no-cache");
                    post.addHeader("Cache-Control", "no-cache");
                    
                    // These 23 fields are sent urlencoded; ICSID and ICStateNum come from the
                    // session, and only the selection index changes between terms.
                    List<NameValuePair> params = new ArrayList<NameValuePair>(25);
                    params.add(new BasicNameValuePair("DERIVED_SSTSNAV_SSTS_MAIN_GOTO$22$", "9999"));
                    params.add(new BasicNameValuePair("DERIVED_SSTSNAV_SSTS_MAIN_GOTO$66$", "9999"));
                    params.add(new BasicNameValuePair("ICAction", "DERIVED_SSS_SCT_SSR_PB_GO"));
                    params.add(new BasicNameValuePair("ICActionPrompt", "false"));
                    params.add(new BasicNameValuePair("ICAddCount", ""));
                    params.add(new BasicNameValuePair("ICChanged", "-1"));
                    params.add(new BasicNameValuePair("ICElementNum", ""));
                    params.add(new BasicNameValuePair("ICFind", ""));
                    params.add(new BasicNameValuePair("ICFocus", ""));
                    params.add(new BasicNameValuePair("ICModalLongClosed", ""));
                    params.add(new BasicNameValuePair("ICModalWidget", "0"));
                    params.add(new BasicNameValuePair("ICResubmit", "1"));
                    params.add(new BasicNameValuePair("ICSID", session.ICSID));
                    params.add(new BasicNameValuePair("ICSaveWarningFilter", "0"));
                    params.add(new BasicNameValuePair("ICStateNum", session.ICStateNum));
                    params.add(new BasicNameValuePair("ICType", "Panel"));
                    params.add(new BasicNameValuePair("ICXPos", "0"));
                    params.add(new BasicNameValuePair("ICYPos", "0"));
                    params.add(new BasicNameValuePair("ICZoomGrid", "0"));
                    params.add(new BasicNameValuePair("ICZoomGridRt", "0"));
                    params.add(new BasicNameValuePair("ResponsetoDiffFrame", "-1"));
                    // Index 0 selects the first term findTerms found, 1 the second, and so on, so
                    // this must agree with the order in terms.
                    params.add(new BasicNameValuePair("SSR_DUMMY_RECV1$sels$0", Integer.toString(i)));
                    params.add(new BasicNameValuePair("TargetFrameName", "None"));
                    post.setEntity(new UrlEncodedFormEntity(params));

                    HttpResponse response = session.client.execute(post);
                    // The page for term i holds that term's grades.
                    for (Grade grade : getGrades(response.getEntity())) terms.elementAt(i).addGrade(grade);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        /**
         * The row number searched for is always grades.size(), so row n is matched only after rows
         * 0 to n-1 have been parsed. For each matched row, the five fields are then sought forward
         * in a fixed order using the same number.
         */
        private Vector<Grade> getGrades(HttpEntity entity) {
            Vector<Grade> grades = new Vector<Grade>(5);
            Log.d("debug", "HERE");
            try {
                BufferedReader output = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line = null;
                while ((line = output.readLine()) != null) {
                    Log.d("debug", "LINE");
                    if (line.contains("id='trTERM_CLASSES$0_row" + Integer.toString(grades.size()) + "'")) {
                        Log.d("debug", "FOUND CLASS");
                        String classCode;
                        while (line != null) {
                            line = output.readLine();
                            // If a field's id never appears, readLine returns null and contains
                            // throws; the catch ends parsing and returns the grades collected so
                            // far.
                            if (line.contains("id='CLS_LINK$" + Integer.toString(grades.size()) + "'")) {
                                break;
                            }
                        }
                        // Takes the text between the first '>' after the id and the next '<': <a
                        // id='CLS_LINK$0' href=...>ABC 100</a> yields ABC 100.
                        classCode = line.substring(line.indexOf(">", line.indexOf("id='CLS_LINK$"))+1, line.indexOf("<", line.indexOf(">", line.indexOf("id='CLS_LINK$"))));

                        String className;
                        while (line != null) {
                            line = output.readLine();
                            if (line.contains("id='CLASS_TBL_VW_DESCR$" + Integer.toString(grades.size()) + "'")) {
                                break;
                            }
                        }
                        className = line.substring(line.indexOf(">", line.indexOf("id='CLASS_TBL_VW_DESCR$" + Integer.toString(grades.size()) + "'")), line.indexOf("<", line.indexOf(">", line.indexOf("id='CLASS_TBL_VW_DESCR$" + Integer.toString(grades.size()) + "'"))));

                        String units;
                        while (line != null) {
                            line = output.readLine();
                            if (line.contains("id='STDNT_ENRL_SSV1_UNT_TAKEN$" + Integer.toString(grades.size()) + "'")) {
                                break;
                            }
                        }
                        units = line.substring(line.indexOf(">", line.indexOf("id='STDNT_ENRL_SSV1_UNT_TAKEN$" + Integer.toString(grades.size()) + "'")), line.indexOf("<", line.indexOf(">", line.indexOf("id='STDNT_ENRL_SSV1_UNT_TAKEN$" + Integer.toString(grades.size()) + "'"))));

                        String grade;
                        while (line != null) {
                            line = output.readLine();
                            if (line.contains("id='STDNT_ENRL_SSV1_CRSE_GRADE_OFF$" + Integer.toString(grades.size()) + "'")) {
                                break;
                            }
                        }
                        // For <span id='STDNT_ENRL_SSV1_CRSE_GRADE_OFF$0'>85</span> this gives
                        // "85", which TermDetails shows as 85%.
                        grade = line.substring(line.indexOf(">", line.indexOf("id='STDNT_ENRL_SSV1_CRSE_GRADE_OFF$" + Integer.toString(grades.size()) + "'"))+1, line.indexOf("<", line.indexOf(">", line.indexOf("id='STDNT_ENRL_SSV1_CRSE_GRADE_OFF$" + Integer.toString(grades.size()) + "'"))));

                        String gradePoints;
                        while (line != null) {
                            line = output.readLine();
                            if (line.contains("id='STDNT_ENRL_SSV1_GRADE_POINTS$" + Integer.toString(grades.size()) + "'")) {
                                break;
                            }
                        }
                        gradePoints = line.substring(line.indexOf(">", line.indexOf("id='STDNT_ENRL_SSV1_GRADE_POINTS$" + Integer.toString(grades.size()) + "'")), line.indexOf("<", line.indexOf(">", line.indexOf("id='STDNT_ENRL_SSV1_GRADE_POINTS$" + Integer.toString(grades.size()) + "'"))));
                        // Adding the Grade raises grades.size(), which moves the search on to the
                        // next row number.
                        grades.add(new Grade(className, classCode, units, grade, gradePoints));
                        Log.d("debug", grades.lastElement().toString());
                    }
                }
                output.close();

            } catch (Exception e) {e.printStackTrace();}
            return grades;
        }

        /**
         * Builds one Term per TERM_CAR$n marker, with n counting up from 0, so terms keep page
         * order. Each term then takes the next CAREER$n and INSTITUTION$n lines, and an exception
         * returns the terms parsed so far.
         */
        private Vector<Term> findTerms(HttpResponse response) {
            Vector<Term> terms = new Vector<Term>();
            try {
                BufferedReader output = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = null;
                while ((line = output.readLine()) != null) {
                    if (line.contains("id='TERM_CAR$" + Integer.toString(terms.size()) + "'>")) {
                        // Text lies between the '>' after the first "span" and the first
                        // "</span>": <span id='TERM_CAR$0'>Term A</span> gives Term A.
                        String termName = line.substring(line.indexOf('>', line.indexOf("span"))+1, line.indexOf("</span>"));
                        while (line != null) {
                            line = output.readLine();
                            if (line.contains("id='CAREER$" + Integer.toString(terms.size()) + "'>")) {
                                break;
                            }
                        }
                        String career = line.substring(line.indexOf('>', line.indexOf("span"))+1, line.indexOf("</span>"));
                        while (line != null) {
                            line = output.readLine();
                            if (line.contains("id='INSTITUTION$" + Integer.toString(terms.size()) + "'>")) {
                                break;
                            }
                        }
                        String institution = line.substring(line.indexOf('>', line.indexOf("span"))+1, line.indexOf("</span>"));
                        // Every term gets ID 0; nothing here derives another value.
                        int termID = 0;
                        terms.add(new Term(termName, termID, career, institution));
                    }

                }
                output.close();

            } catch (Exception e) {e.printStackTrace();}
            return terms;
        }

        /**
         * Runs on the UI thread. "terms" swaps the first dialog for the second and "grades" closes
         * the second; exceptions are swallowed.
         */
        protected void onProgressUpdate(String... values) {
            try {
                if (values[0].equals("terms")) {
                    fetchingAvailibleTerms.hide();
                    fetchingAvailibleTerms.dismiss();
                    fetchingTermData.show();
                }
                else if (values[0].equals("grades")) {
                    fetchingTermData.hide();
                    fetchingTermData.dismiss();
                }
            } catch (Exception e) {}
        }

        /**
         * terms is null when the first request failed. No progress was published then, so the
         * first dialog is closed here and the user is told.
         */
        protected void onPostExecute(Vector<Term> terms) {
            if (terms == null) {
                fetchingAvailibleTerms.dismiss();
                Toast.makeText(getApplicationContext(), R.string.mg_cannot_connect, Toast.LENGTH_SHORT).show();
                return;
            }
            // An exception from populateUI is swallowed, leaving the list unchanged.
            try {
                _terms = terms;
                populateUI();
            }
            catch (Exception e) {}
        }
    }
}
