/*
 * Issues a GET on the connection the base task has already opened and configured, and returns the
 * status code with the body read as UTF-8 text.
 */
package pelnevex.ho.fti.iot.rogobaby.http;

import pelnevex.ho.fti.iot.rogobaby.utils.LogR;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public abstract class HttpGetTask extends IHttpTask {
    public HttpGetTask(String urlRequest) {
        super(urlRequest);
    }

    public HttpGetTask(String urlRequest, String accessToken) {
        super(urlRequest, accessToken);
    }

    @Override
    protected HttpResponse processRequest(HttpURLConnection con) {
        try {
            // optional default is GET
            con.setRequestMethod("GET");

            BufferedReader in = null;
            // Any code other than 200 reads the error stream, so a server's error body still
            // reaches the caller.
            if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
                in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
            else
                in = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));

            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine strips line breaks, so a multi-line body is joined with no separator.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            return new HttpResponse(con.getResponseCode(), response.toString());
        } catch (Exception e){
            LogR.E(getClass(), "processRequest::", e);
            // Any exception yields code -1 with a null body, which isSuccessCode reports as
            // failure.
            return new HttpResponse(-1, null);
        }
    }
}
