package app.ui.table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.ui.table.adapter.ScrollListener;
import app.ui.table.adapter.TableAdapter;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.TableView;

public class TableFragment extends Fragment {
    private TableView tableView;
    private ProgressBar progressBar;
    private TableAdapter tableAdapter;

    private void setupTable(TableView tableView) {
        tableAdapter = new TableAdapter(tableView);
        tableView.setAdapter(tableAdapter);
        tableView.setTableViewListener(new ScrollListener(tableView));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.table_view_fragment, container, false);
        progressBar = rootView.findViewById(R.id.progressBar);
        tableView = rootView.findViewById(R.id.my_TableView);
        // Must run before setData below, because this is where tableAdapter is created.
        setupTable(tableView);
        // The table is filled only when tableRows has at least one item. Otherwise the progress bar
        // stays up and the table keeps its layout visibility. A single item gives column titles
        // but no data rows.
        if (G.tableRows != null && G.tableRows.size() > 0) {
            tableAdapter.setData(G.tableRows);
            showTable();
        }
        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showTable() {
        // INVISIBLE rather than GONE keeps the progress bar's space in the layout.
        progressBar.setVisibility(View.INVISIBLE);
        tableView.setVisibility(View.VISIBLE);
    }
}
