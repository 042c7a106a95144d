/*
 * Renders statement rows as a table with alternating row colors. Positive sums are shown in red
 * and all others in green, and negative amounts are wrapped in parentheses. The mode chosen at
 * construction sets both the row layout and the binding. Modes 1 and 2 nest, under each statement,
 * the entries of G.factorRows that have the same serial, through a new StatementAdapter.
 * G.factorRows must be filled before binding. G.shownFactorRows and G.statementFactorAdapter are
 * overwritten on each of those binds.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.FactorRow;
import app.model.StatementRow;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;

public class StatementAdapter2 extends RecyclerView.Adapter<StatementAdapter2.StatementHolder> {

    private ArrayList<StatementRow> statements;
    /**
     * Fixed at construction and read by onCreateViewHolder, the holder constructor and
     * onBindViewHolder, so all three agree. Any mode other than 1 or 2 uses the plain layout. A
     * mode outside 0 to 2 binds only the description.
     */
    private int mode;
    private int grayColor, navyColor;

    public StatementAdapter2(ArrayList<StatementRow> statements, int mode) {
        this.grayColor = Color.parseColor("#4e4545");
        this.navyColor = Color.parseColor("#031324");
        this.statements = statements;
        this.mode = mode;
    }

    /**
     * Every minus sign is removed and the text is put in parentheses. For example, if formatNumber
     * gives -2500, the result is (2500). Zero and positive amounts are returned unchanged.
     */
    private String formatSigned(double amount) {
        String result = AppUtils.formatNumber(amount);
        if (result.contains("-")) {
            result = result.replace("-", "");
            result = "(" + result + ")";
        }
        return result;
    }

    /**
     * Only a sum above zero is red. A sum of zero or below is green. The color is stored on the
     * row object.
     */
    private void applyAmountColor(StatementRow stm) {
        stm.sumColor = Color.parseColor(stm.sum > 0 ? "#FF3415" : "#00cc66");
    }

    /**
     * Even positions get navy and odd positions get gray, so the first row is navy and the second
     * gray. The color is taken from the position at each bind, so the stored value follows rows
     * that move.
     */
    private void applyRowColor(StatementRow stm, int position) {
        stm.rowColor = ((position % 2) != 0) ? grayColor : navyColor;
    }

    @Override
    @SuppressLint("NewApi")
    public void onBindViewHolder(StatementHolder holder, int position) {

        StatementRow stm = statements.get(position);

        switch (mode) {

            case 0:

                applyRowColor(stm, position);
                holder.rowNumberText.setBackgroundColor(stm.rowColor);
                holder.dateText.setBackgroundColor(stm.rowColor);
                holder.serialText.setBackgroundColor(stm.rowColor);
                holder.sumText.setBackgroundColor(stm.rowColor);
                holder.remainderText.setBackgroundColor(stm.rowColor);
                holder.descText.setBackgroundColor(stm.rowColor);

                applyAmountColor(stm);

                // Row numbers are shown starting from 1, not 0.
                holder.rowNumberText.setText((position + 1) + "");
                holder.dateText.setText(stm.date);
                holder.serialText.setText(stm.serial + "");
                holder.sumText.setText(formatSigned(stm.sum));
                holder.sumText.setTextColor(stm.sumColor);
                holder.remainderText.setText(formatSigned(stm.remainder));

                break;

            case 1:
            case 2:

                applyRowColor(stm, position);
                holder.rowNumberText.setBackgroundColor(stm.rowColor);
                holder.dateText.setBackgroundColor(stm.rowColor);
                holder.serialText.setBackgroundColor(stm.rowColor);
                holder.sumText.setBackgroundColor(stm.rowColor);
                holder.remainderText.setBackgroundColor(stm.rowColor);
                holder.descText.setBackgroundColor(stm.rowColor);

                // Each bind fills a new list for the nested adapter, so a later row's bind leaves
                // this row's lines in place.
                G.shownFactorRows = new ArrayList<>();

                applyAmountColor(stm);

                holder.rowNumberText.setText((position + 1) + "");
                holder.dateText.setText(stm.date);
                holder.serialText.setText(stm.serial + "");
                holder.sumText.setText(formatSigned(stm.sum));
                holder.remainderText.setText(formatSigned(stm.remainder));
                holder.sumText.setTextColor(stm.sumColor);

                // collect the factor rows belonging to this statement
                for (FactorRow item : G.factorRows) {
                    // G.factorRows is scanned in full for every bound statement, so the work grows
                    // with statements times factor rows.
                    if (item.serial == stm.serial) {
                        G.shownFactorRows.add(item);
                    }
                }

                // Replaced on every bind, so G.statementFactorAdapter always refers to the most recently
                // bound row's nested adapter.
                G.statementFactorAdapter = new StatementAdapter(G.shownFactorRows, stm.rowColor);
                // factorList is set only in modes 1 and 2, which are the only modes that reach
                // this line.
                holder.factorList.setAdapter(G.statementFactorAdapter);
                break;
        }

        // Runs for every mode, including modes that match no case.
        AppUtils.setDescription(holder.descText, stm.description);
    }

    @Override
    public int getItemCount() {
        return statements.size();
    }

    /**
     * Empties the caller's own list, since it is held by reference, and then rebinds.
     */
    public void clearItems() {
        statements.clear();
        notifyDataSetChanged();
    }

    class StatementHolder extends RecyclerView.ViewHolder {

        TextView rowNumberText, dateText, serialText, sumText, remainderText, descText;
        RecyclerView factorList;

        public StatementHolder(View root) {
            super(root);

            rowNumberText = root.findViewById(R.id.stm_row);
            dateText = root.findViewById(R.id.stm_date);
            serialText = root.findViewById(R.id.stm_serial);
            sumText = root.findViewById(R.id.stm_sum);
            remainderText = root.findViewById(R.id.stm_remainder);
            descText = root.findViewById(R.id.stm_desc);

            // The holder is an inner class, so it reads the adapter's mode. In other modes
            // factorList stays null.
            if (mode == 1 || mode == 2) {
                this.factorList = root.findViewById(R.id.stm_factor_row);
            }
        }
    }

    @Override
    public StatementHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        if (mode == 1 || mode == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_statement_dt, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_statement, parent, false);
        }

        return new StatementHolder(v);

    }
}
