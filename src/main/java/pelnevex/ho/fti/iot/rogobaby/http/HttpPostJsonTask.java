/*
 * Sends its JSON string as a UTF-8 POST body and turns the reply into an HttpResponse that holds
 * the status code and the body text. processRequest overrides the base task's hook and receives
 * the connection from it.
 */
package pelnevex.ho.fti.iot.rogobaby.http;

import pelnevex.ho.fti.iot.rogobaby.utils.LogR;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Posts a JSON body. 200 and 201 are read from the input stream and all else from the error
 * stream.
 */
public abstract class HttpPostJsonTask extends IHttpTask {
    private String json;

    public HttpPostJsonTask(String urlRequest, String json) {
        super(urlRequest);
        this.json = json;
    }

    @Override
    protected HttpResponse processRequest(HttpURLConnection con) {
        try {
            // Output must be enabled before getOutputStream is called, or the connection refuses
            // to give a stream.
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            OutputStream out = con.getOutputStream();
            out.write(json.getBytes("utf-8"));
            out.close();

            BufferedReader in;
            // HttpURLConnection throws from getInputStream on error codes, so any code other than
            // 200 or 201 reads the error body instead.
            if(con.getResponseCode() == HttpURLConnection.HTTP_OK || con.getResponseCode() == HttpURLConnection.HTTP_CREATED)
                in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
            else
                in = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));

            String inputLine;
            StringBuilder response = new StringBuilder();
            // readLine strips line breaks, so a body of several lines is joined without
            // separators. JSON bodies still parse this way.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            return new HttpResponse(con.getResponseCode(), response.toString());
        } catch (Exception e) {
            LogR.E(getClass(), "processRequest::", e);
            // Any exception yields code -1 and a null body, including a reply with no error body,
            // which leaves nothing to read.
            return new HttpResponse(-1, null);
        }
    }
}
