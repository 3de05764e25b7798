/*
 * Runs one HTTP request on a background thread through AsyncTask. doInBackground opens the URL,
 * sets the shared headers and timeouts, then hands the connection to the subclass's
 * processRequest. onPostExecute passes the resulting HttpResponse to onResultFromRequest on the
 * main thread, so subclasses supply only the request body and the result handling.
 */
package pelnevex.ho.fti.iot.rogobaby.http;

import android.os.AsyncTask;

import pelnevex.ho.fti.iot.rogobaby.utils.LogR;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class IHttpTask extends AsyncTask<Void, Void, IHttpTask.HttpResponse> {
    private String urlRequest;
    private String accessToken;

    private static final String USER_AGENT = "Mozilla/5.0";

    public IHttpTask(String urlRequest){
        this.urlRequest = urlRequest;
    }

    public IHttpTask(String urlRequest, String accessToken){
        this.urlRequest = urlRequest;
        this.accessToken = accessToken;
    }

    public void executeTask(){
        execute();
    }

    /**
     * The token is set before execute so that doInBackground reads it; as with any AsyncTask, each
     * instance can be executed only once.
     */
    public void executeTask(String accessToken){
        setAccessToken(accessToken);
        execute();
    }


    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        try {
            URL url = new URL(urlRequest);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            // optional default: header
            con.setRequestProperty("User-Agent", USER_AGENT);
            // Without a token, no Authorization header is sent.
            if(accessToken != null)
                con.setRequestProperty("Authorization", " Bearer " + accessToken);

            // Connect and read each time out after 10 seconds, so a stalled server ends in a -1
            // response instead of hanging.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            return processRequest(con);

        }catch (Exception e){
            LogR.E(getClass(), "doInBackground::", e);
        }
        // Reached only when opening the connection fails; failures inside processRequest return
        // their own -1, with a null body instead of {}.
        return new HttpResponse(-1, "{}");
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        onResultFromRequest(result);
    }

    protected abstract HttpResponse processRequest(HttpURLConnection con);
    protected abstract void onResultFromRequest(HttpResponse result);


    /**
     * A non-static inner class, so each instance is bound to an enclosing task.
     */
    public class HttpResponse{
        private int codeResponse;
        private String result;

        public HttpResponse() {
        }

        public HttpResponse(int codeResponse, String result) {
            this.codeResponse = codeResponse;
            this.result = result;
        }

        public int getCodeResponse() {
            return codeResponse;
        }

        public void setCodeResponse(int codeResponse) {
            this.codeResponse = codeResponse;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        /**
         * Only 200 and 201 count as success; the -1 failure code never does.
         */
        public boolean isSuccessCode(){
            return codeResponse == HttpURLConnection.HTTP_OK || codeResponse == HttpURLConnection.HTTP_CREATED;
        }
    }
}
