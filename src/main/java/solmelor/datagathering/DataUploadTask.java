/*
 * Sends one byte array as an HTTP POST body from a background AsyncTask, and subclasses supply the
 * context and the server path appended to the server URI. A counter kept through Settings limits
 * how many uploads run at once: it is checked first, raised before the work, and lowered in the
 * finally block. The task waits briefly for Wi-Fi, posts with preemptive Basic authentication, and
 * maps the response status to success, removal from the study, missing authorization or general
 * failure.
 */
package solmelor.datagathering;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import solmelor.datagatheringwatchdog.DataGatheringWatchdog;
import solmelor.tools.ServicesTools;
import solmelor.tools.Settings;

/**
 * This task will upload the given data to the server. 
 * 
 * The Boolean return value is true if the data was successfully uploaded, false otherwise. 
 * 
 * If the server reports that this phone has been removed from the study, 
 * the watchdog is notified before returning false.
 *
 */
public abstract class DataUploadTask extends AsyncTask<byte[], Void, Boolean> {

 /**
  * Suffixes a getUploadPath implementation can return; for instance LOG_UPLOAD_PATH yields the
  * server URI followed by "/logupload.py".
  */
 public static final String LOG_UPLOAD_PATH = "/logupload.py";
 public static final String MAP_BUILDER_UPLOAD_PATH = "/mapupload.py";
 public static final String REGISTER_PATH = "/register.py";
 public static final String UNREGISTER_PATH = "/unregister.py";

 private static final String RUNNING_CONCURRENT_UPLOADS_KEY = "RUNNING_CONCURRENT_UPLOADS_KEY";

 /**
  * Status of the response received, left for subclasses to read; it stays at its default of 0 when
  * no request was sent.
  */
 protected int statusCode;
 /**
  * Only 204 No Content counts as success, so even a 200 response is treated as a failed upload.
  */
 private static final int successCode = HttpStatus.SC_NO_CONTENT;

 
 private static final int rejectedCode = HttpStatus.SC_FORBIDDEN;
 private static final int notAuthorizedCode = HttpStatus.SC_UNAUTHORIZED;
 
 abstract protected Context getContext();
 abstract protected String getUploadPath();

 private static final int MAX_RUNNING_CONCURRENT_UPLOADS = 10;
 
 /**
  * Only bytes[0] is sent and further arrays are ignored; calling with no arrays throws at the
  * entity creation inside the try, which the generic catch turns into false.
  */
 protected Boolean doInBackground(byte[]... bytes) {
  Log.v("FunfBGCollector", "Entering background uploading of data");
  
  boolean uploadSucceeded = false;
  
  Settings settings = new Settings(getContext());

  // At ten or more recorded uploads the task returns false at once, before raising the counter, so
  // no matching decrement is needed.
  if (settings.getInt(RUNNING_CONCURRENT_UPLOADS_KEY, 0) >= MAX_RUNNING_CONCURRENT_UPLOADS) {
   return false;
  }
  
  // Locking on the shared key string serializes the read-and-increment of the counter among tasks
  // in this process.
  synchronized (RUNNING_CONCURRENT_UPLOADS_KEY) {
   settings.edit().putInt(RUNNING_CONCURRENT_UPLOADS_KEY, settings.getInt(RUNNING_CONCURRENT_UPLOADS_KEY, 0) + 1);
  }
  
  try {
   ByteArrayEntity logDataByteArrayEntity = new ByteArrayEntity(bytes[0]);
   String uuidHash = ServicesTools.getHashedUUID(getContext());
   int uploadTrialCounter = 0;
   // Wait for a wifi connection, checking again every 5 seconds
   while(true) {
    // Each failed check raises the counter, and only the first three sleep 5 seconds, so the
    // longest wait is about 15 seconds; if Wi-Fi is up on the second check the counter is 1 and
    // the upload goes ahead.
    if(!ServicesTools.isConnectedToWifi(getContext())) {
     uploadTrialCounter++;
     if(uploadTrialCounter <= 3) {
      Thread.sleep(5000);
      continue;
     } else {
      break;
     }
    } else {
     break;
    }
   }
   
   // A counter above three (a fourth failed check) reports failure without sending anything.
   if(uploadTrialCounter > 3) {
    uploadSucceeded = false;
   } else {
   
    DefaultHttpClient httpClient = new DefaultHttpClient();
    // At index 0, this sets the Basic scheme and credentials before each request is sent, so
    // authentication goes out without waiting for a 401 challenge; UsernamePasswordCredentials
    // parses a single "user:password" string.
    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

     public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
      AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
         authState.setAuthScheme(new BasicScheme());
         authState.setCredentials(new UsernamePasswordCredentials(ServicesTools.getUploadUsernamePassword(getContext())));
     }
    }, 0);
    String m_ServerURL = ServicesTools.getServerURI(getContext()) + getUploadPath();
    HttpPost httppost = new HttpPost(m_ServerURL);
    // The User-Agent carries the hashed ID and the stored opt-in code joined by a dash.
    httppost.addHeader("User-Agent", uuidHash + "-" + settings.getString("optInCode", ""));
    httppost.setEntity(logDataByteArrayEntity);
    HttpResponse mResponse = httpClient.execute(httppost);
    statusCode = mResponse.getStatusLine().getStatusCode();
    Log.d("FunfBGCollector", "Post of data response status - " + statusCode);
    // 403 means removal and 401 missing authorization; each goes to its own catch block, so
    // neither is logged as an error.
    if (statusCode == rejectedCode) {
     throw new RemovedFromStudyException("This phone has been removed from the study.");
    }
    if (statusCode == notAuthorizedCode) {
     throw new UserNotAuthorizedException("This phone is not authorized to upload data.");
    }
    if (statusCode != successCode) {
     throw new Exception("Server did not return " + successCode + " - No Content (this means the upload failed for some reason). Return code = " + statusCode + " - content: " + EntityUtils.toString(mResponse.getEntity()));
    }
    uploadSucceeded = true;
   }
  } catch(RemovedFromStudyException e) {
   
   Log.d("FunfBGCollector", e.getMessage());
   DataGatheringWatchdog.removedFromStudy(getContext());
   uploadSucceeded = false;
   
  } catch(UserNotAuthorizedException e) {
   Log.d("FunfBGCollector", e.getMessage());
   uploadSucceeded = false;
  } catch(Exception e) {
   Log.e("FunfBGCollector", "Data Upload failed.\n" + e.getMessage(), e);
   uploadSucceeded = false;
  } finally {
   // Runs on every path past the increment, exceptions included, keeping the counter balanced.
   synchronized (RUNNING_CONCURRENT_UPLOADS_KEY) {
    settings.edit().putInt(RUNNING_CONCURRENT_UPLOADS_KEY, settings.getInt(RUNNING_CONCURRENT_UPLOADS_KEY, 0) - 1);
   }
  }
  return uploadSucceeded;
 }
}
