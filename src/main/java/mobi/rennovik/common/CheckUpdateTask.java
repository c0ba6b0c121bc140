/*
 * Runs a version check off the main thread while a cancelable, indeterminate progress dialog is
 * shown, then reports the outcome to a listener. The background step keeps the checker's result in
 * a field and returns 1 or 0. The post-execute step, on the main thread, dismisses the dialog and
 * passes the stored JSON on when the code is 1.
 */
package mobi.rennovik.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public class CheckUpdateTask extends AsyncTask<String, Integer, Integer> {

	private ProgressDialog mProgressDialog;
	private Context mContext;
	private CheckUpdateTask mCheckUpdateTask;
	private CheckerResult mResult;
	private VersionChecker mVersionChecker;
	private CheckerEventListener listener;
	private DialogInterface.OnCancelListener cancelListener;
	private String dialogTitle;
	private String dialogContent;

	
	public CheckUpdateTask(Context context, CheckerEventListener _listener,String dialogtitle,String dialogcontent) {
		mContext = context;
		mVersionChecker =  new VersionChecker(context, _listener, false);
		listener = _listener;
		mCheckUpdateTask = this;
		cancelListener = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog cancels the task with interruption, so onPostExecute does
				// not run and neither listener method is called.
				mCheckUpdateTask.cancel(true);
			}		
		};
		dialogTitle = dialogtitle;
		dialogContent = dialogcontent;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = ProgressDialog.show(mContext, dialogTitle, dialogContent, true, true,cancelListener);	
	}
	
	
	@Override
	protected Integer doInBackground(String... params) {
		mResult= mVersionChecker.checkUpdateWithdata();
		if (mResult.needUpdate)
		{
			return 1;
		}else
		{
			return 0;
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		mProgressDialog.dismiss();
		if (result == 1){
			listener.hasUpdate(mResult.js);
		}else{
			listener.noUpdateNotification();
		}
	}
	
}
