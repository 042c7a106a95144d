/*
 * Shared helpers that drive MainActivity as a user would. Each one taps a refresh tile, confirms
 * its dialog and waits until the static G list reaches the size the server holds and G.isReady is
 * set; the search helpers then open the matching list screen and return it. refuse changes the
 * first user in the server's users.json and stays in force until refuse(0) removes it.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.answer;
import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.next;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;

import android.content.DialogInterface;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.AppDriver;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.PersonsActivity;
import ir.welbeto.android.tadarok.view.activity.StockSearchActivity;

/** Main-screen steps the job tests share. */
final class Steps {
    private Steps() {
    }

    /** Goods refresh tile, confirmed; waits for the 7 goods of the stand-in. */
    static void loadGoods(MainActivity main) {
        click(main.findViewById(R.id.stock_refresh_layout));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Seven goods load in all; the search lists five of them, the other two having zero or
        // negative stock.
        waitFor(() -> G.stockItems.size() == 7 && G.isReady);
    }

    /** Loads the goods, then opens the goods search from the goods tile. */
    static StockSearchActivity goodsSearch(MainActivity main) {
        loadGoods(main);
        click(main.findViewById(R.id.stockList));
        return next(main);
    }

    /** Customer refresh tile, confirmed; waits for the 5 customers of the stand-in. */
    static void loadCustomers(MainActivity main) {
        click(main.findViewById(R.id.person_refresh_layout));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waiting on both the count and G.isReady keeps the next tap from landing while the load
        // is still marked as running.
        waitFor(() -> G.persons.size() == 5 && G.isReady);
    }

    /** Loads the customers, then opens the customer list from the customers tile. */
    static PersonsActivity customerSearch(MainActivity main) {
        loadCustomers(main);
        click(main.findViewById(R.id.personList));
        return next(main);
    }

    /** From now on the company answers ALI's requests with this error code (0: answers them again). */
    static void refuse(int errcode) throws Exception {
        Path users = AppDriver.server().dataDir().resolve("users.json");
        JSONArray all = new JSONArray(Files.readString(users));
        // Zero removes the Errcode key instead of storing 0.
        if (errcode == 0) {
            all.getJSONObject(0).remove("Errcode");
        } else {
            all.getJSONObject(0).put("Errcode", errcode);
        }
        Files.writeString(users, all.toString());
    }
}
