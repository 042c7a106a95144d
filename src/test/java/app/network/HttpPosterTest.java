package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.welbeto.android.tadarok.base.G;

@RunWith(RobolectricTestRunner.class)
public class HttpPosterTest {

    private static String[] send(String url, JSONObject body) throws Exception {
        String[] got = new String[2];
        CountDownLatch done = new CountDownLatch(1);
        HttpPoster poster = new HttpPoster();
        poster.setUrl(url);
        poster.setBody(body);
        poster.setConnectTimeout(2);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                got[0] = result;
                done.countDown();
            }

            @Override
            public void onError(String error) {
                got[1] = error;
                done.countDown();
            }
        });
        G.onlineMode = true;
        poster.send();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        G.onlineMode = false;
        return got;
    }

    @Test
    public void serverJsonReachesOnSuccess() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            byte[] answer = ("{\"errcode\":0,\"echo\":" + new String(request, StandardCharsets.UTF_8) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String[] got = send("http://127.0.0.1:" + server.getAddress().getPort() + "/json/x/", new JSONObject().put("Action", "Tablex"));
            assertEquals("Tablex", new JSONObject(got[0]).getJSONObject("echo").getString("Action"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusedConnectionReachesOnError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String[] got = send("http://127.0.0.1:" + port + "/json/", null);
        assertEquals(null, got[0]);
        assertTrue(got[1], got[1].contains("refused"));
    }
}
