/*
 * Sends a multipart/form-data POST that holds each text parameter as its own part, followed by one
 * binary file part, then reads the reply. The base task opens the connection and sets the shared
 * headers, and processRequest writes the body. getUrlParams only gates the request: its encoded
 * string is never written, and a null result skips sending and returns code -1.
 */
package pelnevex.ho.fti.iot.rogobaby.http;

import pelnevex.ho.fti.iot.rogobaby.utils.LogR;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class HttpPostFormBitmapTask extends IHttpTask {
    /**
     * Text fields sent as form parts; when this map is null, nothing is sent.
     */
    private HashMap<String, String> params;
    /**
     * Raw file bytes, written unchanged as the body of the file part.
     */
    private byte[] dataBitmaps;
    private String filefield;
    private String fileMimeType;

    public HttpPostFormBitmapTask(String urlRequest, HashMap<String, String> params, byte[] dataBitmaps, String filefield, String fileMimeType) {
        super(urlRequest);
        this.params     = params;
        this.dataBitmaps = dataBitmaps;
        this.filefield = filefield;
        this.fileMimeType = fileMimeType;
    }

    public HttpPostFormBitmapTask(String urlRequest, HashMap<String, String> params, byte[] dataBitmaps, String filefield, String fileMimeType, String accessToken) {
        super(urlRequest, accessToken);
        this.params     = params;
        this.dataBitmaps = dataBitmaps;
        this.filefield = filefield;
        this.fileMimeType = fileMimeType;
    }


    @Override
    protected HttpResponse processRequest(HttpURLConnection con) {
        try {
            String urlParameters = getUrlParams();
            if(urlParameters != null){
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // Built from the current time in milliseconds between runs of asterisks; each part
                // starts with -- plus this text, and the form ends with -- boundary --.
                String boundary =  "*****"+Long.toString(System.currentTimeMillis())+"*****";


                con.setDoOutput(true);


                con.setRequestMethod("POST");
                con.setUseCaches(false);
                con.setRequestProperty("charset", "utf-8");

                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                DataOutputStream request = new DataOutputStream(con.getOutputStream());



                // Get an iterator
                Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();

                // Each parameter becomes one text/plain part whose value is written as UTF-8
                // bytes, so non-ASCII values survive, whereas writeBytes would keep only the low
                // byte of each char.
                while(i.hasNext()) {
                    Map.Entry<String, String> entry = i.next();
                    String key = entry.getKey();
                    String value = entry.getValue();

                    request.writeBytes(twoHyphens+boundary+lineEnd);
                    request.writeBytes("Content-Disposition: form-data; name=\""+key+"\""+lineEnd);
                    request.writeBytes("Content-Type: text/plain" + lineEnd);
                    request.writeBytes(lineEnd);
                    request.write(value.getBytes("UTF-8"));
                    request.writeBytes(lineEnd);

                }
                request.writeBytes(twoHyphens + boundary + lineEnd);

                // The file part always carries the filename image.jpg whatever fileMimeType says;
                // only the field name and content type vary.
                request.writeBytes("Content-Disposition: form-data; name=\"" +
                        this.filefield + "\"; filename=\"" +
                        "image.jpg" + "\"" + lineEnd);
                request.writeBytes("Content-Type: " + this.fileMimeType + lineEnd);
                request.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);

                request.writeBytes(lineEnd);

                // write the image bytes into the form
                request.write(dataBitmaps, 0,  dataBitmaps.length);

                // send multipart form data necesssary after file data...
                request.writeBytes(lineEnd);
                // The boundary followed by -- marks the last part and closes the form.
                request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // close streams
                request.close();

                // getResponseCode makes the connection send the request and wait for the reply, so
                // the body must be fully written and closed before this point.
                LogR.E(getClass(), "urlParameters::" + con.getResponseCode());
                BufferedReader in = null;
                // Both 200 and 201 are read from the input stream; any other code reads the error
                // stream.
                if(con.getResponseCode()== HttpURLConnection.HTTP_OK || con.getResponseCode() == HttpURLConnection.HTTP_CREATED)
                    in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                else
                    in = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));

                String inputLine;
                StringBuilder response = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    // Unlike the GET task, each line keeps a trailing newline, so the body ends
                    // with one.
                    response.append(inputLine+"\n");
                }
                in.close();

                return new HttpResponse(con.getResponseCode(), response.toString());

            }

        } catch (Exception e) {
            LogR.E(getClass(), "processRequest::", e);
        }
        // Reached when getUrlParams returns null or any step throws.
        return new HttpResponse(-1, null);
    }

    // builds a URL-encoded query string from the params
    public String getUrlParams() {
        // Null params return null, which makes processRequest send nothing.
        if(params != null){
            try {
                StringBuilder result = new StringBuilder();
                boolean first = true;

                for (Map.Entry<String, String> entry : params.entrySet())
                {
                    if (first)
                        first = false;
                    else
                        result.append("&");

                    // Keys and values are URL-encoded in UTF-8; for example key a b with value x&y
                    // becomes a+b=x%26y, and pairs are joined with &.
                    result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                return result.toString();
            }catch (Exception e){
                // Any encoding failure, including a null key or value, returns null rather than a
                // partial string.
                LogR.E(getClass(), "getUrlParams", e);
                return  null;
            }
        }else
            return null;
    }
}
