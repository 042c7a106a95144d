package ir.welbeto.android.tadarok.core;

import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Forwards each check change to ServerClient.onDatabaseSelected. The same five inputs and shared
 * index from construction are passed every time, so the handler always edits the same fields.
 */
public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
	private final ServerClient handler;
	private final EditText db1Name;
	private final AtomicInteger selected;
	private final EditText db2Name;
	private final EditText db3Name;
	private final EditText db4Name;
	private final EditText db5Name;

	public RadioCheckListener(ServerClient handler, EditText db1Name, AtomicInteger selected, EditText db2Name, EditText db3Name, EditText db4Name, EditText db5Name) {
		this.handler = handler;
		this.db1Name = db1Name;
		this.selected = selected;
		this.db2Name = db2Name;
		this.db3Name = db3Name;
		this.db4Name = db4Name;
		this.db5Name = db5Name;
	}

	@Override
	public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		this.handler.onDatabaseSelected(this.db1Name, this.selected, this.db2Name, this.db3Name, this.db4Name, this.db5Name, radioGroup, checkedId);
	}
}
