/*
 * Runs a one-off upgrade of the level database on a background AsyncTask behind a cancelable
 * spinner dialog, then hands a summary text to the host activity. The task checks answers, clears
 * junk states, resets solved flags and verifies CRCs. It then parses the bundled Inf_ALL.txt asset
 * to update set and level metadata. The fragment is retained, so the task starts once and survives
 * rotation, and each stage message is kept for a rebuilt dialog. The host must implement
 * myStatusUpdate and gets the result, an error text or an interruption notice.
 */
package com.solvefen;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class ProgressDialogFragment extends DialogFragment {

    private myTask myTask;
    /**
     * Latest stage text; the retained fragment outlives its dialog, so onCreateDialog reuses this
     * text after rotation.
     */
    private String mMessage;

    interface myStatusUpdate {
        void onMyTaskDone(String msg);
    }

    /**
     * Held weakly and replaced on every attach, so results go to whichever activity currently
     * hosts the fragment.
     */
    private WeakReference<myStatusUpdate> mStatusUpdate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mStatusUpdate = new WeakReference<myStatusUpdate>((myStatusUpdate) activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        myTask = new myTask();
        myTask.execute();
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        // Clearing the dismiss message keeps the view teardown of a retained fragment during
        // rotation from dismissing its dialog.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        if (mMessage == null) {
            mMessage = "更新中...";
        }
        dialog.setMessage(mMessage);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The back key cancels and so triggers onCancel; touches outside the dialog do not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        final Window w = dialog.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) { // user press on cancel
        myTask.stopTask();
    }

    private final class myTask extends AsyncTask<Void, String, String> {
        /**
         * cancel(false) does not interrupt doInBackground, so the database work goes on while the
         * host is told at once.
         */
        void stopTask() {
            // Without this, onPostExecute would still report the result over the interruption.
            cancel(false);
            if (mStatusUpdate != null) {
                myStatusUpdate statusUpdate = mStatusUpdate.get();
                if (statusUpdate != null) {
                    statusUpdate.onMyTaskDone("用户打断，更新可能不完整！");
                }
            }
        }

        /**
         * Runs each stage in order and returns early at a failed check; if anything throws, a
         * generic error text is returned and the stages already done stay applied.
         */
        @Override
        protected String doInBackground(Void... params) {
        	String Info = "";
        	int L_Set_Add, L_Add;
			int[] S_Add = {0, 0, 0}; //0 垃圾数, 1 答案数, 2 清理后状态总数
			
			try {
				if (mySQLite.m_SQL.Updata923() < 0)
					return "不能为关卡库创建必需的字段，\n无法更新！";

				publishProgress("答案库验证答案及查重... ");
				mySQLite.m_SQL.Check_Ans_ALL();
				publishProgress("清理答案库中的垃圾状态... ");
				mySQLite.m_SQL.del_S_ALL(S_Add);
				publishProgress("重置关卡解关状态... ");
				mySQLite.m_SQL.Set_L_Solved_All();
				publishProgress("查验关卡的 CRC 信息... ");
				if (!mySQLite.m_SQL.Check_CRC_ALL())
					return "查验关卡CRC时，遇到错误，\n无法更新！";

				AssetManager am = getResources().getAssets();
				InputStream raw = am.open("Inf_ALL.txt");
				InputStreamReader inReader = new InputStreamReader(raw, "UTF-8");
				BufferedReader br = new BufferedReader(inReader);
				String info = br.readLine();
				String Title = "";
				String Author = "";
				String Comment = "";
				// bComment is true inside a comment: block; bCommentNotEnd turns true once its
				// first line is stored, so later lines are appended after a newline.
				boolean bComment = false;
				boolean bCommentNotEnd = false;
				int k_Set = 0;
				int k_Level = 0;
				L_Set_Add = L_Add = 0;
				long L_Key = -1L;
				while (info != null) {
					publishProgress("更新内置关卡信息... " + Integer.toString(k_Level));
					// outside a comment, blank lines are skipped
					if (!bComment && info.matches("\\s*")) {
						info = br.readLine();
						continue;
					}
					// The substring offsets equal the prefix lengths, e.g. "L_Key: 42" gives 42; a
					// non-numeric value throws and ends the update through the catch.
					if (!bComment && info.toLowerCase(Locale.getDefault()).startsWith("l_key:")) {
						L_Key = Long.valueOf(info.substring(6).trim());
					} else if (!bComment && info.toLowerCase(Locale.getDefault()).startsWith("title:")) {
						Title = info.substring(6).trim();
					} else if (!bComment && info.toLowerCase(Locale.getDefault()).startsWith("author:")) {
						Author = info.substring(7).trim();
					} else if (info.toLowerCase(Locale.getDefault()).startsWith("~~~level~~~")) {
						if (k_Level > 0) {
							if (mySQLite.m_SQL.Updata923(L_Key, Title, Author, Comment))
								++L_Add;
						} else {
							if (mySQLite.m_SQL.Updata923(Title, Author, Comment))
								++L_Set_Add;
						}
						++k_Level;
						bComment = false;
						bCommentNotEnd = false;
					} else if (info.toLowerCase(Locale.getDefault()).startsWith("~~~set~~~")) {
						if (k_Set > 0) {
							if (mySQLite.m_SQL.Updata923(Title, Author, Comment))
								++L_Set_Add;
						}
						++k_Set;
						bComment = false;
						bCommentNotEnd = false;
					} else if (info.toLowerCase(Locale.getDefault()).startsWith("comment_end:")) {
						bComment = false;
						bCommentNotEnd = false;
					} else if (info.toLowerCase(Locale.getDefault()).startsWith("comment:")) {
						bComment = true;
						bCommentNotEnd = false;
						Comment = "";
					} else if (bComment) {
						if (bCommentNotEnd) {
							Comment += "\n" + info;
						} else {
							bCommentNotEnd = true;
							Comment = info;
						}
					}
					info = br.readLine();
				}
				br.close();
				mySQLite.m_SQL.setVer(923);

				Info = "清理状态垃圾数：" + S_Add[0] + "\n";
				Info += "清理后，状态总数：" + S_Add[2] + "\n";
				Info += "其中答案数：" + S_Add[1] + "\n\n";
				Info += "关卡集数：" + k_Set + "\n";
				Info += "更新成功数：" + L_Set_Add + "\n\n";
				// The first level marker is counted too but stores set data, so three markers give
				// two levels.
				Info += "关卡数：" + (k_Level - 1) + "\n";
				Info += "更新成功数：" + L_Add;
			} catch (final Exception e) {
				Info = "遇到错误，更新可能不完整！";
			}
        	
            return Info;

        }

        @Override
        protected void onProgressUpdate(String... values) {
            mMessage = values[0];
            ProgressDialog dialog = (ProgressDialog) getDialog();
            if (dialog != null) {
                dialog.setMessage(mMessage);
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            if (mStatusUpdate != null) {
                myStatusUpdate statusUpdate = mStatusUpdate.get();
                if (statusUpdate != null) {
                    statusUpdate.onMyTaskDone(msg);
                }
            }
        }
    }

}
