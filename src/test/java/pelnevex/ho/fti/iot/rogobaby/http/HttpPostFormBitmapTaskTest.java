/*
 * Tests HttpPostFormBitmapTask against a JDK HttpServer on a free local port. post runs the task,
 * captures the response handed to onResultFromRequest and waits for it with Harness.waitFor. The
 * multipart test records the Content-Type header and the raw request body. It then checks each
 * text part, the binary image part and the closing boundary byte for byte.
 */
package pelnevex.ho.fti.iot.rogobaby.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import pelnevex.ho.fti.iot.rogobaby.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpPostFormBitmapTaskTest {

    private static IHttpTask.HttpResponse post(String url, HashMap<String, String> params, byte[] image) throws Exception {
        IHttpTask.HttpResponse[] result = new IHttpTask.HttpResponse[1];
        // The field name avatar and the type image/png are passed in. The assertions below expect
        // the part's filename to be image.jpg whatever type is given.
        new HttpPostFormBitmapTask(url, params, image, "avatar", "image/png") {
            @Override
            protected void onResultFromRequest(HttpResponse response) {
                result[0] = response;
            }
        }.executeTask();
        Harness.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void postsTextFieldsAndTheExactBytesAsMultipart() throws Exception {
        String[] received = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            // ISO-8859-1 maps each byte to exactly one char, so binary bytes and UTF-8 sequences
            // survive as a string that can be compared without loss.
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // The server sends exactly five bytes, but the result the test expects ends with an
            // extra newline.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_CREATED, 5);
            exchange.getResponseBody().write("saved".getBytes());
            exchange.close();
        });
        server.start();
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("label", "Loa");
            params.put("room", "Ng\u1ee7");
            // The image mixes a 0 byte, CR (13), LF (10) and bytes above 127. Any text conversion
            // or line handling of the image part would change them and break the endsWith check.
            byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 13, 10, (byte) 0xff};
            IHttpTask.HttpResponse response = post("http://127.0.0.1:" + server.getAddress().getPort() + "/upload", params, image);

            assertEquals(201, response.getCodeResponse());
            assertEquals("saved\n", response.getResult());
            // The boundary is whatever follows the 9 characters of "boundary=", so the test
            // accepts any boundary the task generates.
            String boundary = received[0].substring(received[0].indexOf("boundary=") + 9);
            assertTrue(received[0].startsWith("multipart/form-data"));
            assertTrue(received[1].contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"label\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nLoa\r\n"));
            // The room value is compared as its UTF-8 bytes read back as ISO-8859-1, so the text
            // part must be sent UTF-8 encoded.
            assertTrue(received[1].contains("name=\"room\"\r\nContent-Type: text/plain\r\n\r\n"
                    + new String("Ng\u1ee7\r\n".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
            // The image must be the last part, followed only by CRLF, the boundary with two
            // trailing dashes, and a final CRLF.
            assertTrue(received[1].endsWith("name=\"avatar\"; filename=\"image.jpg\"\r\nContent-Type: image/png\r\n"
                    + "Content-Transfer-Encoding: binary\r\n\r\n" + new String(image, StandardCharsets.ISO_8859_1)
                    + "\r\n--" + boundary + "--\r\n"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void nullParamsGiveResultCodeMinusOne() throws Exception {
        // With a null params map the task still delivers a response through onResultFromRequest,
        // with code -1, instead of throwing.
        assertEquals(-1, post("http://127.0.0.1:9/upload", null, new byte[1]).getCodeResponse());
    }
}
