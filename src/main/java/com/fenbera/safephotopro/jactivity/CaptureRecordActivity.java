/*
 * Lists the intrusion capture records stored in the local LitePal table, newest first, and lets
 * the user view one, delete one or clear them all. onCreate builds the list and wires the
 * listeners, and onResume reloads the records each time the screen comes back, so the list and the
 * title count follow the table. Deleting removes the image file on disk first, then the database
 * row, then the adapter item. The delete dialog uses selectedPosition, which the row's delete icon
 * sets just before opening it.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.CaptureRecordAdapter;
import com.fenbera.safephotopro.adapter.base.AdapterCallbacks;
import com.fenbera.safephotopro.jdata.CaptureInfoDB;
import com.fenbera.safephotopro.jutil.AppUtils;

import java.io.File;
import java.util.List;

import org.litepal.crud.DataSupport;

public class CaptureRecordActivity extends BaseActivityForPrivacy{
	private ListView listView;
	private CaptureRecordAdapter adapter;
	private List<CaptureInfoDB> captures;
	/**
	 * Adapter position of the row whose delete icon was tapped last; the delete dialog's confirm
	 * handler reads it.
	 */
	private int selectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_record);
		setToolBar();
		setupViews();
		bindListeners();
	}

	private void setupViews() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText(R.string.clear_message);
		listView = (ListView) findViewById(R.id.lv_capture_record);
		// captures is still null here; onResume, which runs after onCreate, supplies the rows
		// through setItems.
		adapter = new CaptureRecordAdapter(mContext, captures);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// order("id desc") puts the highest id first, and reloading on every resume also shows
		// records added while the screen was away.
		captures = DataSupport.order("id desc").find(CaptureInfoDB.class);
		// The title shows the count (three rows give the counted title with 3), and the clear
		// button appears only when there is something to clear.
		if (captures.size() > 0) {
			toolbar_title.setText(getResources().getString(R.string.intrusion_capture_record_with_count, captures.size()));
			toolbar_tv_right.setVisibility(View.VISIBLE);
		} else {
			toolbar_title.setText(R.string.intrusion_capture_record);
			toolbar_tv_right.setVisibility(View.GONE);
		}
		adapter.setItems(captures);
	}

	private void bindListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar back icon sends a synthetic back key press, so it takes the same
				// path as the hardware back button.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearDialog();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CaptureInfoDB info = (CaptureInfoDB) adapter.getItems().get(position);
				Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
				Bundle extras = new Bundle();
				// The viewer receives only this capture's path, as a one-element array.
				extras.putStringArray("intent_images", new String[] {info.getPath()});
				extras.putInt("intent_position", position);
				intent.putExtras(extras);
				startActivity(intent);
			}
		});
		adapter.setActionListener(R.id.iv_del, new AdapterCallbacks.ItemActionListener() {
			@Override
			public void onItemAction(View v, View parent, Integer pos, Object item) {
				selectedPosition = pos;
				showDeleteDialog();
			}
		});
	}

	private void showClearDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
		builder.setMessage(R.string.dialog_clear_capture)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Each capture's file is removed before the rows; File.delete returns false
					// for a missing file and the loop carries on.
					for (CaptureInfoDB db : captures) {
						File file = new File(db.getPath());
						file.delete();
					}
					DataSupport.deleteAll(CaptureInfoDB.class);
					adapter.setItems(null);
					// The title and clear button return to the empty state directly, without
					// reloading from the database.
					toolbar_title.setText(R.string.intrusion_capture_record);
					toolbar_tv_right.setVisibility(View.GONE);
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		builder.create().show();
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
		builder.setMessage(R.string.dialog_delete)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					CaptureInfoDB info = (CaptureInfoDB) adapter.getItems().get(selectedPosition);
					File file = new File(info.getPath());
					file.delete();
					// The row is removed by its id after its file, then the item leaves the
					// adapter at the same position.
					DataSupport.delete(CaptureInfoDB.class, info.getID());
					adapter.removeItem(selectedPosition);
					if (captures.size() > 0) {
						toolbar_title.setText(getResources().getString(R.string.intrusion_capture_record_with_count, captures.size()));
						toolbar_tv_right.setVisibility(View.VISIBLE);
					} else {
						toolbar_title.setText(R.string.intrusion_capture_record);
						toolbar_tv_right.setVisibility(View.GONE);
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		builder.create().show();
	}
}
