/*
 * Decides how to get a missing home-screen app onto the device and then hands off to it. If a home
 * activity from the package in GOLAUNCHER_PKG_NAME is present, the activity launches it and
 * closes. Otherwise it reads a one-byte mode from an asset: mode 2 joins split asset parts into an
 * APK on a background task and then shows the dialog, and any other mode shows the dialog at once.
 * The dialog's OK button installs the joined file, downloads from a stored URL, or opens a market
 * search. mMergingFile, guarded by lock, tells the UI thread whether the background join is still
 * writing.
 */
package com.WelbeLix.go.launcherex.theme.Yamaha_Bike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class classic extends Activity {

	/**
	 * Set in onCreate with a trailing slash, because every path below is built by plain string
	 * concatenation with a file name.
	 */
	private String mMergeFileDir 					= null;    //app-private, so that no other app can replace merge.apk

	private final String MERGE_FILENAME 			= "merge.apk";

	/**
	 * Asset layout: one type byte; for type 1 it is followed by one length byte and that many URL
	 * bytes.
	 */
	private static final String SPLIT_INFO_FILE 	= "split_info.data";

	private final String GOLAUNCHER_PKG_NAME 		= "com.gau.go.launcherex";

	private CustomAlertDialog mDialog;     //对话框
	
	private static final int SPLIT_TYPE_URL 		= 1;

	private static final int SPLIT_TYPE_APK  		= 2;

	/**
	 * Written by the merge on the background thread and read by the dialog on the UI thread, so
	 * every access goes through lock.
	 */
	private boolean mMergingFile 					= false;

	/**
	 * A zero-length array that serves only as a monitor object.
	 */
	private final byte[] lock		 				= new byte[0];

	private String mApkUrl 							= null;

	/**
	 * Stays 0 unless the info asset is read; 0 leads to the market path, 1 to the stored URL and 2
	 * to the merged APK.
	 */
	private int mAttachState 						= 0;

	/**
	 * Filled by isExistGO with the first matching home package, so it is null until that method
	 * finds one.
	 */
	private String mPackageName						= null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        mMergeFileDir = getFilesDir() + "/";

        // isExistGO must run before startGOLauncher because it is what sets mPackageName.
        if(isExistGO(GOLAUNCHER_PKG_NAME)){
        	    	startGOLauncher(mPackageName);
        	    	finish();
        }else{
        	    // The activity is hidden because it only hosts the dialog or waits for the merge.
        	    setVisible(false);
	        	AssetManager assets = getAssets();
	        	// All read errors are swallowed; if the asset is missing, mAttachState stays 0 and
	        	// the user is sent to the market search.
	        	try{
	        		InputStream is = assets.open(SPLIT_INFO_FILE);
	        		mAttachState = is.read();
	        		if(mAttachState == SPLIT_TYPE_URL){
	        			// The length is a single byte, so the URL holds at most 255 bytes. For
	        			// example, bytes 1, 20 and then 20 more make mApkUrl those 20 bytes,
	        			// decoded with the platform default charset.
	        			int urlLen = is.read();
	        			byte urlByte[] = new byte[urlLen];
	        			is.read(urlByte);
	        			mApkUrl = new String(urlByte);
	        		}
	        		is.close();
	        	}catch(Exception e){}

	        	// In APK mode the dialog is deferred; onPostExecute shows it once the merge has
	        	// finished, whether or not it succeeded.
	        	if(mAttachState == SPLIT_TYPE_APK){
	        		//Start a thread to merge apk file.
	        		MergeFileTask mergeTask = new MergeFileTask();
	        		mergeTask.execute();
	        	}else{
	        	   ShowDialog();
	        	}
        }
    }
    
 
    private void ShowDialog(){
    	    String title = null;
    	    String message = null;
    	    
     	    // Only the last word of the message changes: install for mode 2, download otherwise.
     	    if(Locale.getDefault().getLanguage().equals("zh")){
			if ( mAttachState == SPLIT_TYPE_APK ){
				title = "检查GO桌面EX是否安装";
				message = "GO桌面EX没有安装在你手机上，按确定后开始安装!";
			}else{
				title = "检查GO桌面EX是否安装";
				message = "GO桌面EX没有安装在你手机上，按确定后开始下载!";
			}		
		}else{
			if ( mAttachState == SPLIT_TYPE_APK ){
				title = "Checking GO Launcher EX";
				message = "GO Launcher EX is not installed in your phone, please press OK to install it!";
			}else{
				title = "Checking GO Launcher EX";
				message = "GO Launcher EX is not installed in your phone, please press OK to download it!";
			}			
		}

		mDialog = new CustomAlertDialog(this);
		mDialog.setTitle(title);    
		mDialog.setMessage(message);
		mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialogok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Mode 1 starts the download service with mApkUrl; mode 0 goes to the market
				// search; mode 2 tries the local file first.
				if ( mAttachState != SPLIT_TYPE_APK ){
					if ( mAttachState == SPLIT_TYPE_URL ){
						gotoDownloadFileDirectly();
					}else{
						DownLoadGOlauncher();
					}
					finish();						
				}else{
					String fileName = mMergeFileDir + MERGE_FILENAME;
					File file = new File(fileName);
					boolean isMerging = false;
					// The flag is copied under the lock so the check below uses a consistent value
					// even while the task thread is still writing it.
					synchronized(lock){
						isMerging = mMergingFile;
					}
					// A failed merge deletes the target and a running merge is still writing it,
					// so both fall back to the market or download path rather than installing a
					// partial file.
					if(file == null || !file.exists() || isMerging){
						DownLoadGOlauncher();
					}else{
						// The application context is not an Activity, so installApplication adds
						// FLAG_ACTIVITY_NEW_TASK.
						installApplication(getApplicationContext(), fileName);
					}
					// The activity finishes right after handing off; the installer or download
					// runs on its own.
					finish();
				}								
			}			
		});
		mDialog.show();		
    }
    
    /**
     * Runs the asset merge off the UI thread; onPreExecute and onPostExecute run on the UI thread
     * around doInBackground.
     */
    private class MergeFileTask extends AsyncTask<Void, Void, Boolean> {

    	@Override
    	protected void onPreExecute(){
    		super.onPreExecute();
    		// Any file left from an earlier run is removed before the merge starts.
    		String mergeFileName = mMergeFileDir + MERGE_FILENAME;
	       	File file = new File(mergeFileName);
	       	if(file != null && file.exists()){
	        		try{
	            		file.delete();
	            }catch(Exception e){
	            		e.printStackTrace();
	            }
		    }
    	}

        @Override
        protected Boolean doInBackground(Void... params) {
            AssetManager assets = getAssets();
	    	// Uses the index-driven merge; the part names and count come from the split_index
	    	// asset, not a fixed list.
	    	return mergeAssetFilesEx(assets, mMergeFileDir, MERGE_FILENAME);
        }

        @Override
        protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is shown even after a failure; the merge has deleted the target by then,
			// so OK falls back to downloading.
			if(!result){
				Toast.makeText(getApplicationContext(), "Merge file exception, please make sure SDCard is OK!", Toast.LENGTH_SHORT).show();
			}
			ShowDialog();
        }
        
        /*
         * 按顺序将assets下的sourceFiles合并写入目标文件
         * 如果合并失败则删除目标文件
         */
        private boolean mergeAssetFiles(AssetManager assets, String destDir, String destFile, String[] sourceFiles){
            byte[] buffer 		= null;
            int count 			= 0;
            boolean success 		= true;
            InputStream is 		= null;
            FileOutputStream fos 	= null;
        
            File parentDir = new File(destDir);
            if (!parentDir.exists()) {
            	    try {
	                	parentDir.mkdirs();
	            } catch(Exception e) {
	            		e.printStackTrace();
	            		return false;
	            }
            }
            // From here on, every early return clears the flag again so the dialog never sees a
            // merge stuck as running.
            synchronized(lock){
            	    mMergingFile = true;
            }

            File targetFile = new File(destDir + destFile);
            if (targetFile.exists()) {
                try {
                	targetFile.delete();
                } catch(Exception e) {
                		e.printStackTrace();
		         synchronized(lock){
		         	mMergingFile = false;
		         }
                		return false;
                }
            }
			
			try{
				targetFile.createNewFile();
			}catch(Exception e){
                		e.printStackTrace();
			synchronized(lock){
				mMergingFile = false;
			}
                		return false;
			}
            
            try {
            	fos = new FileOutputStream(targetFile);
            } catch(Exception e) {
            	    e.printStackTrace();
		    synchronized(lock){
		    	mMergingFile = false;
		    }
            	    	return false;
            }

            buffer = new byte[8192];
            count = 0;
            // Sources are appended in array order, and the first source that cannot be opened or
            // read stops the loop.
            for (int i = 0; i < sourceFiles.length; i++) {
            	    is = null;
                try{
                		is = assets.open(sourceFiles[i]);
                }catch(Exception e){
                		success = false;
                }
            		
                if(is != null){
                    try {
                        while((count = is.read(buffer)) > 0) {
                        	   fos.write(buffer, 0, count);
                        }
                    } catch(Exception e) {
                        success = false;
                    } finally {
                        try {
                            is.close();
                        } catch (Exception e) {
                        	    e.printStackTrace();
                        }
                    }
                }
                
                if(!success){
                	    break;
                }
            }
            
            try {
                fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
            
            if(!success){
                try {
                	targetFile.delete();
                } catch (Exception e) {
                	    e.printStackTrace();
                }
            }

	     synchronized(lock){
	    	    mMergingFile = false;
	     }
            return success;
        }
        
        //索引文件给出分割文件前缀和分割数，分割文件名 = 前缀 + 序号 + .go
        private boolean mergeAssetFilesEx(AssetManager assets, String destDir, String destFile){
        	    // Index layout: one length byte, that many bytes of name prefix, then one byte
        	    // giving the part count (0 to 255).
        	    final String INDEX_FILE = "split_index";    //索引文件
        	    final String SPLIT_FILE_EXT = ".go";            //分割文件后缀
            byte[] buffer 		= null;
            int count 			= 0;
            boolean success 		= true;
            InputStream is 		= null;
            FileOutputStream fos 	= null;
        
            //创建目录
            File parentDir = new File(destDir);
            if (!parentDir.exists()) {
            	    try {
	                	parentDir.mkdirs();
	                } catch(Exception e) {
	            	    	e.printStackTrace();
	                		return false;
	                }
            }
            // The flag is raised only after the directory exists, so the mkdirs failure return
            // above needs no reset.
            synchronized(lock){
            	    mMergingFile = true;
            }  
            //创建目标文件
            File targetFile = new File(destDir + destFile);
            if (targetFile.exists()) {
                try {
                	targetFile.delete();
                } catch(Exception e) {
                		e.printStackTrace();
		         synchronized(lock){
		         	mMergingFile = false;
		         }
                		return false;
                }
            }
			
			try{
				targetFile.createNewFile();
				// The file lives in app-private storage, but the package installer runs as another
				// app, so the file is made readable by everyone.
				targetFile.setReadable(true, false);    //the package installer reads it
			}catch(Exception e){
                		e.printStackTrace();
			synchronized(lock){
				mMergingFile = false;
			}
	            		return false;
			}
            
            try {
            	    fos = new FileOutputStream(targetFile);
            } catch(Exception e) {
            	    e.printStackTrace();
		    synchronized(lock){
		    	    mMergingFile = false;
		    }
            	    return false;
            }

            //根据索引文件合并资源文件
            String splitName = "";
            int splitCount = 0;
            try{
                is = assets.open(INDEX_FILE); 
                // For example, bytes 4, "part", 3 give splitName "part" and splitCount 3.
                int strLen = is.read();
                byte strByte[] = new byte[strLen];
                is.read(strByte);
                splitName = new String(strByte);
                // If reading the index fails, splitCount stays 0, the loop below is skipped, and
                // success is false, so the empty target is deleted.
                splitCount = is.read(); 
            }catch(Exception e){
                 success = false;
            }finally{
                 try{
                      if(is != null) is.close();
                 }catch(Exception e){
                      e.printStackTrace();
                 }
            }
			
            // A 50 KB copy buffer; each read writes out only the count bytes it actually got.
            buffer = new byte[50 * 1024];
	    count = 0;
            // With prefix "part" and count 3, the assets part0.go, part1.go and part2.go are
            // appended in that order.
            for (int i = 0; i < splitCount; i++) {
            	    is = null;
                try{
	                	is = assets.open(splitName + i + SPLIT_FILE_EXT);
	                }catch(Exception e){
	                	    // A missing part marks the merge as failed; the break below stops
	                	    // before any later part is appended.
	                	    success = false;
	                }
            	    if(is != null){
	                    try {
	                        while((count = is.read(buffer)) > 0) {
	                        	   fos.write(buffer, 0, count);
	                        }
	                    } catch(Exception e) {
	                        success = false;
	                    } finally {
	                        try {
	                            is.close();
	                        } catch (Exception e) {
	                        	    e.printStackTrace();
	                        }
	                    }
	                }
		           
	                if(!success){
	                	    break;
	                }
	            }
            
            // The stream is closed before the delete below so the file is not still held open for
            // writing.
            try {
                fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
            
            // On failure, no partial APK is left for the dialog to install.
            if(!success){
                try {
                	targetFile.delete();
                } catch (Exception e) {
                	    e.printStackTrace();
                }
            }

	     // The flag is cleared last, after the file is complete or deleted, so the dialog sees
	     // either a finished file or no file.
	     synchronized(lock){
	    	    mMergingFile = false;
	     }
            return success;
        }
    }  
    
    private void DownLoadGOlauncher(){
    	    //go launcher ex
    	    if ( mAttachState == SPLIT_TYPE_URL ){
    	    		    Uri goLauncherEx = Uri.parse(mApkUrl);
		       Intent goDetail = new Intent(Intent.ACTION_VIEW, goLauncherEx);
		       goDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		       try {
		    	        startActivity(goDetail);
		       } catch (ActivityNotFoundException e) {
		    	        e.printStackTrace();
		       }
    	    }else{
	    	    //market first
		    Intent detail = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + GOLAUNCHER_PKG_NAME));
		    // Pinning the intent to the market app's package makes it throw
		    // ActivityNotFoundException when that app is absent, which triggers the fallback
		    // below.
		    detail.setPackage("com.android.vending");
		    detail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
		    try{
		    		    startActivity(detail);
		    }catch(ActivityNotFoundException ex){
		    		    // The fallback opens a fixed web link in any viewer; if none exists, the
		    		    // error is only logged.
		    		    Uri goLauncherEx = Uri.parse("http://203.0.113.10/soft/golauncher/com.gau.go.launcherex.apk");
		    		    Intent goDetail = new Intent(Intent.ACTION_VIEW, goLauncherEx);
		    		    goDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		    try {
					startActivity(goDetail);
				} catch (ActivityNotFoundException e) {
		    	                e.printStackTrace();
				}
		    }catch(Exception e){
		    		    e.printStackTrace();
		    }
    	    }
    }
    

    @Override
    protected void onDestroy() 
    {
    		super.onDestroy();
    }


    /**
     * Only activities with the HOME and DEFAULT categories are checked, so the package counts as
     * present only if it offers a home screen.
     */
    private boolean isExistGO(String pkgname){
    		boolean exist = false;
    		PackageManager pm = getPackageManager();
    		Intent i = new Intent(Intent.ACTION_MAIN);
    		i.addCategory(Intent.CATEGORY_HOME);
    		i.addCategory(Intent.CATEGORY_DEFAULT);
    		List<ResolveInfo> home = pm.queryIntentActivities(i, 0);
    		for (int j=0, size=home.size(); j<size; j++) {
    		    ResolveInfo resolveInfo = home.get(j);
    		    if (resolveInfo != null) {
    		    		if (resolveInfo.activityInfo != null) {
    		    			if ( resolveInfo.activityInfo.packageName != null ) {
    		    				String pkg = resolveInfo.activityInfo.packageName;
    		    				// This is a substring test: any home package whose name contains
    		    				// pkgname matches, and the first one in query order wins.
    		    				if (pkg.contains(pkgname)) {
    		    					mPackageName = pkg;
    		    					exist = true;
    		    					break;
    		    				}
    		    			}
    		    		}
    		    }
    		}
    		return exist;
    }



    private void startGOLauncher(String pkgname){
    		// Returns null when the package has no launchable activity; in that case, and when the
    		// activity is not found, nothing starts and onCreate still finishes.
    		Intent intent = getPackageManager().getLaunchIntentForPackage(pkgname);
    		if(intent != null){
    	 		try {
    	 			startActivity(intent);
    	 		} catch (ActivityNotFoundException e) {

			}
	    }		
    }


    private void installApplication(Context context, String fileName) {
    	try {
	    	// Points the installer at the merged file through a file Uri, using the APK MIME type.
	    	Uri uri = Uri.fromFile(new File(fileName));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			if (!(context instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
    	} catch (Exception e) {
	    		e.printStackTrace();
	    		// Any failure to start the installer is reported with a short toast instead of
	    		// being thrown.
	    		Toast.makeText(context, "Install GO Launcher EX failed!", Toast.LENGTH_SHORT).show();
    	}
    }


    /**
     * The download runs in GoDownloadService, passing a display name and the URL as extras.
     */
    private void gotoDownloadFileDirectly(){
		Intent downloadIntent = new Intent();
		downloadIntent.setClass(this, GoDownloadService.class);
		downloadIntent.putExtra("downloadFileName", "GO Launcher EX");
		if ( mAttachState == SPLIT_TYPE_URL ){
			downloadIntent.putExtra("downloadUrl", mApkUrl);
		}else{
     			// Without a stored URL, a fixed download link is passed.
     			downloadIntent.putExtra("downloadUrl", "http://203.0.113.10/soft/golauncher/com.gau.go.launcherex.apk");
		}		
		startService(downloadIntent);
    }

	/**
	 * Any key the dialog receives, such as Back, closes the activity as well as being handled
	 * normally.
	 */
	class CustomAlertDialog extends AlertDialog {
		public CustomAlertDialog(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = super.onKeyDown(keyCode, event);
			// finish runs after the normal key handling, so the dialog's own response to the key
			// happens first.
			finish();
			return result;
		}
	}
}
