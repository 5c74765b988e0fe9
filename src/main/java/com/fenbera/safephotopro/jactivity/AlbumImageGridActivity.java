/*
 * Shows the device's images or videos from MediaStore in a grid, sorted newest-modified first, in
 * one of two modes chosen by the launching intent. In pick mode a tap returns that item's local
 * path as the result and closes the screen. In upload mode taps toggle selection, a folder is
 * chosen through ChooseFolderActivity and remembered in preferences per media type, and the upload
 * button saves one LoadInfoForDB record per selected item through LitePal before starting
 * UploadService and sending a local broadcast. While resumed, a receiver reloads the list whenever
 * storage is mounted, unmounted, ejected or rescanned.
 */
package com.fenbera.safephotopro.jactivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.PicGridAdapter;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jdata.PicInfo;
import com.fenbera.safephotopro.jservice.UploadService;
import com.fenbera.safephotopro.jutil.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.SaveCallback;

/**
 * Description: 导入图片界面
 */
 @SuppressLint({ "ShowToast", "NewApi" })
public class AlbumImageGridActivity extends BaseActivityForPrivacy {

	// The adapter is built over this same list object; loadImages and loadVideos clear and refill
	// it in place and are always followed by a sort by modified time.
	private ArrayList<PicInfo> picList = new ArrayList<PicInfo>();
	// A fresh receiver is made in each onResume and is unregistered and set to null in onPause, so
	// at most one is registered at a time.
	private BroadcastReceiver mediaReceiver = null;
	private PicGridAdapter adapter;
	private GridView gridView;

	private TextView chooseFolderText;
	private LinearLayout folderPanel;
	private TextView uploadText;

	// Read from the intent only in upload mode; otherwise it stays 0, so pick mode always lists
	// images.
	private int type = 0; // 0：图片 1：视频；
	private boolean isUpload;
	// Count of items currently toggled on; it drives the upload button's label and enabled state.
	private int selectedCount;
	// Zero means no destination folder has been chosen yet, and the upload click stops with a
	// toast.
	private int folderId;
	private String folderName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_image);

		setToolBar();
		isUpload = getIntent().getBooleanExtra("intent_is_upload", false);
		if (isUpload) {
			type = getIntent().getIntExtra("intent_type", 0);
		}
		// Media is loaded synchronously, before any view exists, so the adapter created in
		// initViews starts from an already filled list.
		if (type == 0) {// 图片
			loadImages();
		} else if (type == 1) {// 视频
			loadVideos();
		}

		// Sorting must come before initViews because the adapter is handed this list as it stands.
		Collections.sort(picList, new ModifiedTimeComparator());
		initViews();

		setListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media intents carry a file URI as their data, and an intent with data only matches a
		// filter that declares its scheme, so without this line the receiver would get none of
		// these actions.
		intentFilter.addDataScheme("file");

		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Any failure while reloading, such as storage being unavailable, is caught
					// here and reported with the no-sdcard toast.
					if (type == 0) {
						loadImages();
					} else if (type == 1) {
						loadVideos();
					}
					Collections.sort(picList, new ModifiedTimeComparator());
					adapter.setItems(picList);

				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.showToastResource(mContext, R.string.no_sdcard);
				}
			}
		};
		registerReceiver(mediaReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null check keeps a second onPause from unregistering a receiver that is already
		// gone.
		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}
	
	private void initViews() {
		gridView = (GridView) findViewById(R.id.myGrid);

		adapter = new PicGridAdapter(this, picList, type);
		gridView.setAdapter(adapter);
		toolbar_iv_left.setVisibility(View.VISIBLE);

		folderPanel = (LinearLayout) findViewById(R.id.ll_folder_panel);
		chooseFolderText = (TextView) findViewById(R.id.tv_choose_folder);
		uploadText = (TextView) findViewById(R.id.tv_upload);

		if (isUpload) {
			folderPanel.setVisibility(View.VISIBLE);
			if (type == 0) {
				toolbar_title.setText(R.string.choose_pic);
			} else if (type == 1) {
				toolbar_title.setText(R.string.choose_video);
			}
		} else {
			folderPanel.setVisibility(View.GONE);
			toolbar_title.setText(R.string.album);
		}
		// Fills folderId and folderName from preferences; the upload click depends on folderId
		// being set here.
		refreshFolderLabel();
		// selectedCount is still 0 at this point, so the button starts disabled with the plain
		// label.
		updateUploadButton();
	}
	
	private void updateUploadButton() {
		// For example, with 3 items selected the label is formatted with 3 and the button is
		// enabled; at 0 it falls back to the plain label and is disabled.
		if (selectedCount > 0) {
			uploadText.setText(getResources().getString(R.string.upload_with_count, selectedCount));
			uploadText.setEnabled(true);
		} else {
			uploadText.setText(R.string.upload);
			uploadText.setEnabled(false);
		}
	}
	
	private void refreshFolderLabel() {
		// Pictures and videos keep separate saved destinations; an empty saved name shows the
		// generic "upload to" label.
		if (type == 0) {
			folderId = mPreferences.getInt("pic_folderid", 0);
			folderName = mPreferences.getString("pic_foldername", "");
		} else if (type == 1) {
			folderId = mPreferences.getInt("video_folderid", 0);
			folderName = mPreferences.getString("video_foldername", "");
		}
		if (!TextUtils.isEmpty(folderName)) {
			chooseFolderText.setText(getResources().getString(R.string.upload_to_with_str, folderName));
		} else {
			chooseFolderText.setText(R.string.upload_to);
		}
	}

	private void setListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A synthetic back key is routed through onKeyDown, whose repeat count of 0 makes
				// BaseActivity finish the screen.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PicInfo picInfo = adapter.getItems().get(position);
				if (isUpload) {
					// The flipped item is passed back to the adapter so its cell redraws, and the
					// counter moves by one to match.
					picInfo.setSelect(!picInfo.isSelect());
					adapter.updateItem(position, picInfo);
					if (picInfo.isSelect()) {
						selectedCount ++;
					} else {
						selectedCount --;
					}
					updateUploadButton();
				} else {
					// Pick mode: the caller receives the tapped file's path under "intent_image".
					Intent intent = new Intent();
					intent.putExtra("intent_image", picInfo.getLocalPath());
					setResult(RESULT_OK, intent);
					finish();
				}

			}
		});
		// Folder
		chooseFolderText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ChooseFolderActivity.class);
				intent.putExtra("intent_type", type);
				// Request code 104 is the one handled in onActivityResult to store the chosen
				// folder.
				startActivityForResult(intent, 104);
			}
		});
		// Upload
		uploadText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order: a folder must be chosen, a network must be up, and on a
				// non-Wi-Fi connection the confirm dialog is shown unless the static flag says it
				// was already accepted.
				if (folderId == 0) {
					AppUtils.showToastResource(mContext, R.string.please_choose_folder);
					return;
				}
				if (!AppUtils.isNetworkAvailable(mContext)) {
					AppUtils.showNoNetworkDialog(mContext);
					return;
				}
				if (!AppUtils.isWifiConnected(mContext) && !AppConstants.isVipDialogShown) {
					showNoWifiDialog();
					return;
				}
				uploadSelected();
				
			}
		});
	}

	private void uploadSelected() {
		List<LoadInfoForDB> localList = new ArrayList<LoadInfoForDB>();
		// Selection is read from the adapter's items, so records follow the grid's sorted order.
		for (PicInfo item : adapter.getItems()) {
			if (item.isSelect()) {
				LoadInfoForDB info = new LoadInfoForDB();
				info.setFileName(item.getFileName());
				info.setFolderID(folderId);
				info.setFilePath(item.getLocalPath());
				info.setLoadType(1);
				info.setPicType(type);
				info.setStatus(1);
				// A size of 0 from MediaStore falls back to the file's length on disk.
				if (item.getSize() == 0) {
					File f = new File(item.getLocalPath());
					info.setSize(f.length());
				} else {
					info.setSize(item.getSize());
				}
				info.setDuration(item.getDuration());
				// Every record in one batch gets its own current wall-clock time in milliseconds.
				info.setCreateTime(new Date().getTime());
				// Upload tokens are copied from preferences at queue time, or an empty string when
				// none is stored.
				info.setUpTokenPic(mPreferences.getString(AppConstants.uploadTokenPicKey, ""));
				info.setUpTokenVideo(mPreferences.getString(AppConstants.uploadTokenVideoKey, ""));
				info.setUpTokenID(mPreferences.getString(AppConstants.uploadTokenIdKey, ""));

				localList.add(info);
			}
		}

		// With nothing selected nothing is saved and the screen stays open.
		if (localList.size() > 0) {
			// The callback starts the service and sends the broadcast whether or not the save
			// reports success.
			DataSupport.saveAllAsync(localList).listen(new SaveCallback() {

				@Override
				public void onFinish(boolean success) {
					
					Intent intent = new Intent(mContext, UploadService.class);
					startService(intent);

					Intent broadIntent = new Intent("com.fenbera.safephotopro.load");// 发出广播
					broadIntent.putExtra("intent_broadcast", 0);
					LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mContext);
					bm.sendBroadcast(broadIntent);
				}
			});
			// The screen closes at once, without waiting for the asynchronous save to finish.
			setResult(RESULT_OK);
			finish();
		}

	}

	private void showNoWifiDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
		builder.setMessage(R.string.dialog_upload_no_wifi)
		.setPositiveButton(R.string.continue_upload, 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The static flag stays set for the rest of the process, so later
						// non-Wi-Fi uploads skip this dialog.
						AppConstants.isVipDialogShown = true;
						uploadSelected();
					}
				})
		.setNegativeButton(R.string.cancel, 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		int countPic = picList.size();
		// The list is emptied and the adapter notified only when the grid exists and there is
		// something to clear.
		if (gridView != null && picList != null && countPic > 0) {
			picList.clear();
			adapter.notifyDataSetChanged();
			gridView = null;
			picList = null;
		}
	}

	// Any query failure or null cursor shows a toast and leaves the list empty, since it was
	// cleared first.
	private void loadImages() {
		picList.clear();

		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			if (cursor == null) {
				AppUtils.showToastResource(mContext, R.string.no_sdcard);
				return;
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			AppUtils.showToastResource(mContext, R.string.no_sdcard);
			return;
		}

		if (cursor.moveToFirst()) { //取出图片资源  
			do {
				int _id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
				String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
				File file = new File(path);
				// Rows whose file is gone or is a directory are skipped, so only existing files
				// reach the grid.
				if (!file.exists() || file.isDirectory()) {
					continue;
				}
				// Images get a duration of 0.
				PicInfo item = new PicInfo(_id, path, size, 0);
				picList.add(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	private void loadVideos() {
		picList.clear();

		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			if (cursor == null) {
				AppUtils.showToastResource(mContext, R.string.no_sdcard);
				return;
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			AppUtils.showToastResource(mContext, R.string.no_sdcard);
			return;
		}
		
		// Unlike the image loader, rows are added without checking that the file exists.
		if (cursor.moveToFirst()) {  //取出视频资源  
			do {
				int _id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				int size = (int) cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
				PicInfo item = new PicInfo(_id, path, size, duration);
				picList.add(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

	}

	// Sorts by file modification time in descending order: for times 1000 and 2000 it returns 1,
	// so the newer file comes first.
	private class ModifiedTimeComparator implements Comparator {
		@Override
		public int compare(final Object o1, final Object o2) {
			return compareModified((PicInfo) o1, (PicInfo) o2);
		}

		public int compareModified(final PicInfo picInfo1, final PicInfo picInfo2) {
			return (new File(picInfo1.getLocalPath()).lastModified() < new File(picInfo2.getLocalPath()).lastModified() ? 1
					: (new File(picInfo1.getLocalPath()).lastModified() == new File(picInfo2.getLocalPath())
							.lastModified() ? 0 : -1));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, leaving the saved folder unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case 104:
			if (data != null) {
				// An extra that is absent gives folder id 0, which the upload click treats as no
				// folder chosen.
				folderId = data.getIntExtra("intent_folderid", 0);
				folderName = data.getStringExtra("intent_foldername");
				SharedPreferences.Editor editor = mPreferences.edit();
				if (type == 0) {
					editor.putInt("pic_folderid", folderId);
					editor.putString("pic_foldername", folderName);
				} else if (type == 1) {
					editor.putInt("video_folderid", folderId);
					editor.putString("video_foldername", folderName);
				}
				// commit writes synchronously, so refreshFolderLabel reads the values just stored.
				editor.commit();
				refreshFolderLabel();
			}
			break;
		default:
			break;
		}
	}

}
