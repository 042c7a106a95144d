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
	private final EditText input1;
	private final AtomicInteger index;
	private final EditText input2;
	private final EditText input3;
	private final EditText input4;
	private final EditText input5;

	public RadioCheckListener(ServerClient handler, EditText input1, AtomicInteger index, EditText input2, EditText input3, EditText input4, EditText input5) {
		this.handler = handler;
		this.input1 = input1;
		this.index = index;
		this.input2 = input2;
		this.input3 = input3;
		this.input4 = input4;
		this.input5 = input5;
	}

	@Override
	public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		this.handler.onDatabaseSelected(this.input1, this.index, this.input2, this.input3, this.input4, this.input5, radioGroup, checkedId);
	}
}
