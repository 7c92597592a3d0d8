/*
 * Shows the approximate size of the on-disk cache and lets the user clear it. On creation,
 * InitTask measures the cache off the UI thread while the title-bar spinner runs, then writes a
 * formatted size into the info text. The clear button first asks for confirmation. On yes,
 * ClearTask empties the cache and resets the layer download state behind a modal progress dialog,
 * and closes the activity on success.
 */
package com.dalvera.poikilia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.lang.reflect.Method;

//
// Purpose of this class is to clear the cache and displays its approximate size
//
public class CacheControlActivity extends NoSearchActivity {
    /**
     * Looked up in onCreate before InitTask starts, so onPostExecute can write the size into it.
     */
    TextView mInfo;
    /**
     * Written by InitTask on its background thread and read later in onPostExecute on the UI
     * thread.
     */
    long mCacheSizeBytes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or the request fails.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.cache_control);
        mInfo = (TextView)findViewById(R.id.text_info);
        
        new InitTask().execute();
    }
    
    public void onClearCache(View v) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	// setCancelable(false) stops the back key from dismissing the dialog, so the user must
    	// pick one of the two buttons.
    	builder.setMessage(R.string.clear_cache_confirm)
	    	   .setTitle(R.string.clear_cache_title)
	    	   .setCancelable(false)
		       .setPositiveButton(R.string.yes_download, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // A fresh task is created on each confirmation because an AsyncTask
		        	   // instance can be executed only once.
		        	   new ClearTask().execute();
		           }  
		       })
		    	   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                }
	            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // On Cupcake and later, Format the file size using the android API
    static Method formatter_formatFileSize;
    static {
    	initializeCupcakeInterface();
    }
    
    private static void initializeCupcakeInterface() {
    	try {
    		Class<?>[] paramTypes = { Context.class,long.class };
    		Class<?> formatter = Class.forName("android.text.format.Formatter");
    		formatter_formatFileSize = formatter.getMethod("formatFileSize", paramTypes);
    	}
    	catch (Exception e) { }
    }
    
    protected class InitTask extends AsyncTask<Void, Integer, Boolean>
    {		
    	@Override
		protected void onPreExecute() { 
    		setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			try {
				 mCacheSizeBytes = FileManager.getCacheSize(CacheControlActivity.this);
			}
			catch (Throwable e) {
				Log.e("InitTask", e.toString());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
		        String sizeNice;
		        try {
		            Object[] args = { CacheControlActivity.this, mCacheSizeBytes };
		        	// The method is static, hence the null receiver. If the lookup failed, the
		        	// null Method throws here and the catch falls back to whole kilobytes.
		        	sizeNice = (String) formatter_formatFileSize.invoke(null, args);
		        }
		        catch (Exception e){
		        	// Integer division truncates, so 1,536,000 bytes shows as "1500 KB" and 1023
		        	// bytes as "0 KB".
		        	sizeNice = Long.toString(mCacheSizeBytes / 1024);
		        	sizeNice += " KB";
		        }
		        mInfo.setText(getString(R.string.cache_small_print, sizeNice));
				setProgressBarIndeterminateVisibility(false);
			}
		}
    }
    
    //
    // Clear the cache and the download state
    //
    protected class ClearTask extends AsyncTask<Void, Integer, Boolean> {
        
        /**
         * Built when the task is constructed, which happens on the UI thread inside the dialog's
         * click handler.
         */
        private final ProgressDialog dialog = new ProgressDialog(CacheControlActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getResources().getString(R.string.please_wait));
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
        	Boolean result = true;
        	
        	try
        	{
        		FileManager.clearCache(CacheControlActivity.this);
        		// Both steps share one try. If clearing the cache throws, the download state is
        		// not reset and the task reports false.
        		LayersTree.clearDownloadState(CacheControlActivity.this);
        	}
        	catch (Throwable e)
        	{ 
        		result = false;
        	}
            return result;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	try
        	{
	            // Dismissing can throw if the activity's window is already gone, so it is wrapped
	            // and any exception is ignored.
	            if (this.dialog.isShowing()) {
	                this.dialog.dismiss();
	            }
        	}
        	catch (Exception e)
        	{
        		
        	}
            
            // The activity closes only on success; on failure it stays open showing the earlier
            // size text.
            if (result)
            	finish();
        }
    }
}
