package app.ui.table;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.StringList;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.TableViewActivity;

@RunWith(RobolectricTestRunner.class)
public class TableFragmentTest {

    static StringList row(String... values) {
        StringList list = new StringList();
        list.values.addAll(Arrays.asList(values));
        return list;
    }

    public static List<String> texts(View view, int id, List<String> found) {
        if (view.getId() == id) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), id, found);
        }
        return found;
    }

    @Test
    public void tableShowsTitlesRowNumbersAndCells() {
        G.historyItems.clear();
        G.historyItems.add(row("Date", "Sum"));
        G.historyItems.add(row("1403-01-02", "1500"));
        G.historyItems.add(row("1403-01-05", "700"));

        View root = Robolectric.buildActivity(TableViewActivity.class).setup().get().findViewById(R.id.table_container);

        assertEquals(Arrays.asList("Date", "Sum"), texts(root, R.id.column_header_textView, new ArrayList<>()));
        assertEquals(Arrays.asList("1", "2"), texts(root, R.id.row_header_textview, new ArrayList<>()));
        assertEquals(Arrays.asList("1403-01-02", "1500", "1403-01-05", "700"), texts(root, R.id.cell_data, new ArrayList<>()));
        G.historyItems.clear();
    }
}
