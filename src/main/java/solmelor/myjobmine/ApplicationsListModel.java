/*
 * Fetches the applications page in the background, scrapes each active-application row into an
 * ActiveApplication, and publishes the result to observers. load starts a task: onPreExecute
 * raises the loading flag, doInBackground sends a GET with the caller's client and parses the
 * response line by line, and onPostExecute, on the UI thread, stores the list, clears the flag and
 * notifies observers. One shared instance holds the latest list. That list is null when the client
 * is missing, the request or parse fails, or no row matched.
 */
package solmelor.myjobmine;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ApplicationsListModel extends Observable {
	/**
	 * Created eagerly and never replaced, so every caller and observer shares the same list and
	 * loading flag.
	 */
	private static final ApplicationsListModel instance_ = new ApplicationsListModel();
	
	private final String APPLICATIONS_PAGE_URI = "https://jobmine.ccol.uwaterloo.ca/psc/SS/EMPLOYEE/WORK/c/UW_CO_STUDENTS.UW_CO_APP_SUMMARY.GBL?pslnkid=UW_CO_APP_SUMMARY_LINK&FolderPath=PORTAL_ROOT_OBJECT.UW_CO_APP_SUMMARY_LINK&IsFolder=false&IgnoreParamTempl=FolderPath%2cIsFolder&PortalActualURL=https%3a%2f%2fjobmine.ccol.uwaterloo.ca%2fpsc%2fSS%2fEMPLOYEE%2fWORK%2fc%2fUW_CO_STUDENTS.UW_CO_APP_SUMMARY.GBL%3fpslnkid%3dUW_CO_APP_SUMMARY_LINK&PortalContentURL=https%3a%2f%2fjobmine.ccol.uwaterloo.ca%2fpsc%2fSS%2fEMPLOYEE%2fWORK%2fc%2fUW_CO_STUDENTS.UW_CO_APP_SUMMARY.GBL%3fpslnkid%3dUW_CO_APP_SUMMARY_LINK&PortalContentProvider=WORK&PortalCRefLabel=Applications&PortalRegistryName=EMPLOYEE&PortalServletURI=https%3a%2f%2fjobmine.ccol.uwaterloo.ca%2fpsp%2fSS%2f&PortalURI=https%3a%2f%2fjobmine.ccol.uwaterloo.ca%2fpsc%2fSS%2f&PortalHostNode=WORK&NoCrumbs=yes&PortalKeyStruct=yes";
	
	private final String SPAN_TAG = "span";
	private final String ANCHOR_TAG = "a";
	private final String NB_SPACE = "&nbsp;";
	
	/**
	 * A row starts only on a line containing both "<tr" and this marker, and ends at the next line
	 * containing "</tr>".
	 */
	private final String ACTIVE_APPS_TABLE_ROW_IDENTIFIER = "trUW_CO_APPS_VW2$0_row";
	/**
	 * These are matched as plain substrings against each line inside a row, in the order of the
	 * else-if chain. Only the first match on a line is used, and the cell's text must sit on that
	 * same line.
	 */
	private final String JOB_ID_ATTRIBUTE_IDENTIFIER = "win0divUW_CO_APPS_VW2_UW_CO_JOB_ID$";
	private final String JOB_TITLE_ATTRIBUTE_IDENTIFIER = "win0divUW_CO_JB_TITLE2$";
	private final String EMPLOYER_ATTRIBUTE_IDENTIFIER = "win0divUW_CO_JOBINFOVW_UW_CO_PARENT_NAME$26$$";
	private final String UNIT_ATTRIBUTE_IDENTIFIER = "win0divUW_CO_JOBINFOVW_UW_CO_EMPLYR_NAME1$27$$";
	private final String TERM_ATTRIBUTE_IDENTIFIER = "win0divUW_CO_TERMCALND_UW_CO_DESCR_30$29$$";
	private final String JOB_STATUS_ATTRIBUTE_IDENTIFIER = "win0divUW_CO_JOBSTATVW_UW_CO_JOB_STATUS$30$$";
	private final String APP_STATUS_ATTRIBUTE_IDENTIFIER = "win0divUW_CO_APPSTATVW_UW_CO_APPL_STATUS$31$$";
	private final String CHAR_DATE_ATTRIBUTE_IDENTIFIER = "win0divUW_CO_JOBINFOVW_UW_CO_CHAR_DATE$34$$";
	private final String APP_COUNT_ATTRIBUTE_IDENTIFIER = "win0divUW_CO_JOBAPP_CT_UW_CO_MAX_RESUMES$35$$";
	
	/**
	 * Replaced wholesale by each finished load, never merged.
	 */
	private List<ActiveApplication> applications_;
	private boolean isLoading_;
	
	private ApplicationsListModel() {
		
	}

    public static ApplicationsListModel getInstance() {
        return instance_;
    }
    
    public List<ActiveApplication> getApplications() {
    	return applications_;
    }
    
    public boolean isLoading() {
    	return isLoading_;
    }
    
    /**
     * Each call starts a new task. If loads overlap, whichever finishes last sets the list, and
     * isLoading_ is cleared by the first to finish.
     */
    public void load(DefaultHttpClient client) {
    	new ApplicationsListFetcher().execute(client);
    }
	
	private List<ActiveApplication> parseActiveApplicationsList(HttpResponse response)
	{
		List<ActiveApplication> activeApplications = null;
		
		// A null response yields null, the same result as a failed or empty page.
		if ( response == null )
			return null;
		
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		
			String line;
		
			while( (line = in.readLine()) != null )
			{
				if ( line.contains("<tr") && line.contains(ACTIVE_APPS_TABLE_ROW_IDENTIFIER) )
				{
					ActiveApplication activeApplication = new ActiveApplication();
					
					// Consumes lines until one contains "</tr>". If the stream ends first,
					// readLine gives null and the contains call throws, which the catch below
					// turns into a null result.
					do {
						line = in.readLine();
					
						if ( line.contains("</tr>") )
							break;
					
						if ( line.contains(JOB_ID_ATTRIBUTE_IDENTIFIER) )
							activeApplication.setId(contentsOfSpanInLine(line));
						
						else if ( line.contains(JOB_TITLE_ATTRIBUTE_IDENTIFIER) )
						{
							// The title cell wraps an anchor inside the span, so the span is
							// unwrapped first and then the anchor's text is taken.
							line = contentsOfSpanInLine(line);
							activeApplication.setTitle(contentsOfTagInLine(line, ANCHOR_TAG));
						}
					
						else if ( line.contains(EMPLOYER_ATTRIBUTE_IDENTIFIER) )
							activeApplication.setEmployer(contentsOfSpanInLine(line));
					
						else if ( line.contains(UNIT_ATTRIBUTE_IDENTIFIER) )
							activeApplication.setUnit(contentsOfSpanInLine(line));
					
						else if ( line.contains(TERM_ATTRIBUTE_IDENTIFIER) )
							activeApplication.setTerm(contentsOfSpanInLine(line));
					
						else if ( line.contains(JOB_STATUS_ATTRIBUTE_IDENTIFIER) )
							activeApplication.setJobStatus(contentsOfSpanInLine(line));
					
						else if ( line.contains(APP_STATUS_ATTRIBUTE_IDENTIFIER) )
							activeApplication.setAppStatus(contentsOfSpanInLine(line));
					
						else if ( line.contains(CHAR_DATE_ATTRIBUTE_IDENTIFIER) )
							activeApplication.setCharDate(contentsOfSpanInLine(line));
					
						else if ( line.contains(APP_COUNT_ATTRIBUTE_IDENTIFIER) )
							activeApplication.setAppsCount(contentsOfSpanInLine(line));
					} while ( true );
				
					// Found what we were actually looking for
					if ( activeApplications == null )
						activeApplications = new ArrayList<ActiveApplication>();
						
					// Because the list is only created here, a page with no matching rows returns
					// null rather than an empty list.
					activeApplications.add(activeApplication);		
				}
			}
		
			// Reached only when parsing finishes; on an exception the reader is not closed here.
			in.close();
		} catch (Exception e)
		{
			// Any failure, including a cell whose closing tag is missing, discards the rows
			// already parsed.
			e.printStackTrace();
			activeApplications = null;
		}
		
		return activeApplications;		
	}
	
	private String contentsOfSpanInLine(String line ) {
		return contentsOfTagInLine(line, SPAN_TAG);
	}
	
	/**
	 * Returns the text between the first '>' after the first occurrence of tag and the next
	 * "</tag", with every &nbsp; removed. For example, <span class="x">12&nbsp;</span> gives "12".
	 * The tag name is matched as a plain substring.
	 */
	private String contentsOfTagInLine(String line, String tag) {
		int index = line.indexOf(">", line.indexOf(tag)) + 1;
		// If "</tag" does not follow, indexOf returns -1 and substring throws, which aborts the
		// whole parse through its catch. If the tag itself is absent, indexOf(tag) is -1 and the
		// search for '>' starts from the beginning of the line.
		line = line.substring(index, line.indexOf("</" + tag, index));
		line = line.replace(NB_SPACE, "");
		return line;
	}
	
	/**
	 * Takes the logged-in client as input, publishes no progress, and returns the parsed list or
	 * null.
	 */
	private class ApplicationsListFetcher extends AsyncTask<DefaultHttpClient, String, List<ActiveApplication>> {
		
		@Override
		protected List<ActiveApplication> doInBackground(DefaultHttpClient... params) {
			List<ActiveApplication> applications = null;
			
			// With no client, no request is made and null is posted, so observers are still
			// notified.
			if (params[0] != null) {
				HttpGet getApplicationsPage = new HttpGet(APPLICATIONS_PAGE_URI);
		        
				try {
					// Request errors are only printed, leaving applications null.
					applications = parseActiveApplicationsList(params[0].execute(getApplicationsPage));
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
	        }
			
			return applications;
		}
		
		@Override
		protected void onPreExecute() {
			isLoading_ = true;
		}
		
		@Override
		protected void onPostExecute( List<ActiveApplication> applications ) {
			// Runs on the UI thread, so observers are called synchronously here and may touch
			// views.
			isLoading_ = false;
			applications_ = applications;
			
			// notifyObservers does nothing unless the changed flag is set first, and it clears the
			// flag afterwards.
			setChanged();
			notifyObservers();
		}
	}
}
