/*
 * AsyncTask base that shows a ProgressDialog while a subclass's background work runs. onPreExecute
 * creates and shows it, and onPostExecute dismisses it, so subclasses that override either must
 * call super.
 */
package com.ixtafen.androidlib.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import xs2.andlib.R;

public abstract class LoadTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Must be an Activity, because both callbacks cast it to post work to the UI thread.
     */
    protected Context context;
    private ProgressDialog spinner;
    private String loadingLabel = null;
    
    public LoadTask(Context c) {
        super();
        this.context = c;
    }
    
    
    public LoadTask(Context c, String loadingLabel) {
        super();
        this.context = c;
        this.loadingLabel = loadingLabel; 
    }
    
    @Override
    protected void onPreExecute() {
        spinner = new ProgressDialog(context);
        
       // Without a label given at construction, the string resource supplies it.
       if(loadingLabel == null){
           loadingLabel = context.getString(R.string.loading_label);
       }
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // A failure to show is printed, not thrown, so the background work still starts.
                try {
                    spinner.setMessage(loadingLabel);
                    spinner.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onPostExecute(final Result result) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    spinner.dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
