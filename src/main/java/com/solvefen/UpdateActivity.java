/*
 * Shows the update screen and, on the button, asks GetVer which versions in mVer_Array are pending
 * before starting the retained progress fragment. An empty list means the update was already
 * applied, so the user must confirm a rerun. A single entry equal to the last array element starts
 * it directly. Anything else lists the versions to apply first and closes. onMyTaskDone receives
 * the result, dismisses the fragment and shows the text, after which the activity finishes.
 */
package com.solvefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

public class UpdateActivity extends Activity implements ProgressDialogFragment.myStatusUpdate {

	/**
	 * Shared by show() and findFragmentByTag, so a recreated activity finds the running fragment.
	 */
	private static final String TAG_PROGRESS_DIALOG_FRAGMENT = "solver_progress_fragment";
	/**
	 * Null means no update fragment is known here; each start path checks it so a second one is
	 * never shown.
	 */
	private ProgressDialogFragment mDialog;

	EditText et;
	
	boolean flg;
	
	Button bt;
	
	static String sRoot;
	static String sPath;
	 
	
	//专供9.23版本的关卡库更新升级。 
	int[] mVer_Array = {923};
	/**
	 * With one entry len - 1 is 0, so the check below compares against 923.
	 */
	int len = mVer_Array.length;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		et = findViewById(R.id.mview);
        et.setTextColor(Color.WHITE);
        et.setCursorVisible(false); //设置光标不可见
        et.setFocusable(false); //保证在屏幕上看不到光标的情况下
        et.setFocusableInTouchMode(false); //点击 EditView 时，也不会有软键盘出现。
		
        flg = false;
        // After rotation this returns the retained fragment, so the new activity keeps track of
        // the running update.
        mDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
        
        sRoot = Environment.getExternalStorageDirectory().getPath();
        sPath = "/推箱快手/";

		mySQLite.m_SQL = mySQLite.getInstance(this);
        // finish() only schedules closing; the rest of onCreate still runs and the listener is
        // still set.
        if (!mySQLite.m_SQL.openDataBase()) {
        	Toast.makeText(this, "关卡库有错误，无法更新！", Toast.LENGTH_SHORT).show();
            finish();
        }
        
        bt = findViewById(R.id.dlg_btn_yes);
        
        bt.setOnClickListener (new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				List<Integer> vers = mySQLite.m_SQL.GetVer(mVer_Array);
				int count = vers.size();
				if (count == 0) {
	        		AlertDialog.Builder dlg = new AlertDialog.Builder(UpdateActivity.this);
					dlg.setTitle("提醒！").setMessage("关卡库已经做过最新更新！\n再次更新吗？")
					   .setPositiveButton("是", new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (mDialog == null) {
									mDialog = new ProgressDialogFragment();
									mDialog.show(getFragmentManager(), TAG_PROGRESS_DIALOG_FRAGMENT);
								}
							}
						}).setNegativeButton("否", new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						});

					// Not cancelable, so the dialog ends only through one of its buttons.
					dlg.setCancelable(false);
					dlg.show();
				} else if (count == 1 && vers.get(0) == mVer_Array[len - 1]) {
					if (mDialog == null) {
						mDialog = new ProgressDialogFragment();
						mDialog.show(getFragmentManager(), TAG_PROGRESS_DIALOG_FRAGMENT);
					}
				} else {
					StringBuilder sb = new StringBuilder("");
					for (int i = 0; i < count; i++) {
						int ver = vers.get(i);
						// Splits the number into major and two-digit minor parts: 923 gives
						// "Update 9.23", 905 gives "Update 9.05".
						sb.append("Update ").append(ver / 100).append('.');
						sb.append(String.format("%02d", ver % 100)).append('\n');
					}
					sb.append("需要先做以上版本的更新！");
	        		AlertDialog.Builder dlg = new AlertDialog.Builder(UpdateActivity.this);
					dlg.setTitle("提醒！").setMessage(sb.toString())
					   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						});
					dlg.setCancelable(false);
					dlg.show();
				}
			}
        	
        });
        
	}

	@Override
	public void onMyTaskDone(String msg) {
        // Clearing mDialog reopens the null guard in the button handler.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
		AlertDialog.Builder dlg = new AlertDialog.Builder(UpdateActivity.this);
		
		dlg.setTitle("Update 9.23").setMessage(msg)
		   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});

		dlg.setCancelable(false);
		dlg.show();

	}

	@Override
	protected void onDestroy() {
		// Also runs when the open in onCreate failed, since finish() still leads here. On rotation
		// the retained update still uses the database, so it stays open for the new activity.
		if (!isChangingConfigurations())
			mySQLite.m_SQL.closeDataBase();
		super.onDestroy();
	}

}
