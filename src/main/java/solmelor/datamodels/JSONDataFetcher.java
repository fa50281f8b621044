package solmelor.datamodels;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/**
 * A class that is used to fetch data from the server, and parse it into 
 * a local model. It is implemented as an {@link AsyncTask} so it can messages from within it,
 * but the actual work is done by its subclasses. See {@link parseJsonData} and {@link emptyModel}
 * 
 *
 * @param <Params> determines input arguments of doInBackground
 * @param <Progress> determines the arguments for any progress update callbacks
 * @param <Result> data type returned from the fetcher
 */
public abstract class JSONDataFetcher<Params,Progress,Result> 
	extends AsyncTask<Params,Progress,Result> {
	
	//tag for logs
	private static final String TAG = "JSONDataFetcher";
	/**
	 * Stays null when the no-argument constructor is used; nothing in this class reads it, so
	 * subclasses that notify it must check for null.
	 */
	protected FetchUpdateCallback<Result> callback_;
	private AsyncRequestTask asyncTask_;
	
		
	/**
	 * An updater that monitors the status of the request to the server
	 * without blocking the main thread.
	 */
	public interface AsyncRequestTask{
		
		/**
		 * Is fired every time the thread successfully gets a JSON String from the server
		 */
		public void parsingUpdate();
	}
	
	/**
	 * A interface which allows a callback to be notifed when the operation {@link fireRequestForData}
	 * has been completed.
	 * 
	 *
	 * @param <Result> return the result of the fetch to the callback
	 */
	public interface FetchUpdateCallback<Result>{
		/**
		 * the function to fire when the fetch has completed.
		 * 
		 * @param data the resulting data that was fetched
		 */
		public void fetchComplete(Result data);
	}
	

	/**
	 * Leaves callback_ null, for fetchers whose results nobody needs to be told about.
	 */
	public JSONDataFetcher(){
	}
	
	/**
	 * constructs a fetcher with the callback. 
	 *
	 * @param callback notified when the fetch has completed
	 */
	public JSONDataFetcher(FetchUpdateCallback<Result> callback) {
		this.callback_= callback;	
	}

	/**
	 * Fire a request for data from the server and then parse the resulting JSON.
	 * 
	 * @return true if successful, false if it failed
	 */
	public boolean fireRequestForData() throws JSONException{
		boolean successfullyParsed = false;
		
		// The model is emptied before the request, so a failed download or parse leaves it empty
		// rather than holding stale data.
		emptyModel();
		
		// request the JSON data and parse it
		try {
			String JSONData = requestJsonData();
			// Fired once the body has arrived and before parsing starts; optional, so it is
			// skipped when no updater was set.
			if(asyncTask_ != null){
				asyncTask_.parsingUpdate();
			}
			
			// A JSONException thrown by the parser is not caught here and reaches the caller,
			// while network failures only yield false.
			successfullyParsed = parseJsonData(JSONData);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		
		return successfullyParsed;
	}
	
	/**
	 * Empties the model before new data is parsed into it.
	 */
	protected abstract void emptyModel();

	/**
	 * required parser implementation.
	 * @param JSONData the JSON received from the server
	 * @return true if the data was parsed successfully
	 */
	protected abstract boolean parseJsonData(String JSONData) throws JSONException;
	
	/**
	 * required a subclass to define a request URL to a resource
	 * @return the URL to request
	 */
	protected abstract String requestURL();
	
	/**
	 * Optional functionality to allow your fetcher to show useful updates
	 * @param aTask the object notified when parsing begins
	 */
	public void setAsyncTask(AsyncRequestTask aTask){
		asyncTask_ = aTask;
	}
	
	/**
	 * Make an API call on the desired URL and return the recieved data
	 */
	private String requestJsonData() 
		throws ClientProtocolException, IOException{
			
		
		// requestURL() is called twice, once to log and once to build the request, so subclasses
		// should return the same value each time.
		Log.d(TAG, requestURL());
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(new HttpGet(requestURL()));
		StatusLine statusLine = response.getStatusLine();
		
		String jsonString;
		// Only 200 counts as success; any other status throws an IOException carrying the reason
		// phrase, which fireRequestForData turns into false.
		if(statusLine.getStatusCode() == HttpStatus.SC_OK){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			// The bytes are decoded with the platform default charset.
			jsonString = out.toString();
		}else{
		    //Closes the connection.
			response.getEntity().getContent().close();
			throw new IOException(statusLine.getReasonPhrase());
		}
				
				
	    return jsonString;
	}
	
	
	
}
