package ir.welbeto.android.tadarok.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.table.TableFragmentTest;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.AppConfig;
import ir.welbeto.android.tadarok.core.DataSyncManager;

@RunWith(RobolectricTestRunner.class)
public class TableViewActivityTest {

    @Test
    public void reportFetchedByLoadTableViewOpensAsAGrid() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json/", exchange -> {
            byte[] answer = "{\"errcode\":0,\"Header\":[\"Date\",\"Sum\",\"Note\"],\"Data\":[[\"1403-01-02\",1500,\"a\"],[\"1403-01-05\",700.5,\"b\"]]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        AppConfig.instance = new AppConfig((AppConfig.ConfigSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppConfig.ConfigSource.class}, (proxy, method, args) -> method.getReturnType() == String.class ? "ALI" : false));
        G.cacheDir1 = "127.0.0.1";
        G.cacheDir3 = String.valueOf(server.getAddress().getPort());
        G.onlineMode = true;
        SettingActivity caller = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Intent opened = null;
        try {
            DataSyncManager.getInstance().loadTableView(2, new LinearLayout(caller));
            for (int wait = 0; wait < 500 && opened == null; wait++, Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                opened = shadowOf(caller).getNextStartedActivity();
            }
        } finally {
            server.stop(0);
            G.onlineMode = false;
        }
        assertNotNull(opened);

        TableViewActivity activity = Robolectric.buildActivity(TableViewActivity.class, opened).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_TableView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        View table = activity.findViewById(R.id.table_container);
        assertEquals(Arrays.asList("1403-01-02", "1500", "a", "1403-01-05", "700.5", "b"), TableFragmentTest.texts(table, R.id.cell_data, new ArrayList<>()));
        G.historyItems.clear();
    }
}
