/*
 * Controls app logging and emails the log files. A lazily created singleton holds the application
 * context. setLogCatPref sets the static LOGGING_ENABLED flag and the Log switch; when persisting,
 * it also stores the 'enable_logging' preference and tells HttpManager and HubManager to refresh.
 * sendLogs collects the .txt log files, zips them, and shows a chooser with one send intent per
 * installed mail client, taking the subject, body and recipients from an Activity that implements
 * IDebugApp.
 */
package org.belrito.iris.logger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.belrito.android.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.http.HttpManager;
import org.belrito.iris.manager.HubManager;
import org.belrito.iris.util.PreferenceUtil;

public class DebugUtil
{

    /**
     * Set only by getInstance(Context); getInstance() returns null until that method has run once.
     */
    private static DebugUtil                   instance;
    public static final String                  TAG                   = DebugUtil.class.getSimpleName();
    /**
     * Appended directly to the log directory path in sendEmail, so that path needs a trailing
     * separator for the zip to be written inside the directory.
     */
    public static String ZIPPED_LOG_FILENAME = "Iris_Logs.zip";

    /**
     * The fallback that isLogCatEnabled passes along with the 'enable_logging' key.
     */
    public static boolean DEFAULT_DETAILED_LOGGING = true;
    public static boolean LOGGING_ENABLED = false;
    private Context applicationContext;

    public static DebugUtil getInstance(Context context)
    {

        // Once an instance exists, later calls ignore their context argument and return that first
        // instance.
        if (instance == null)
        {
            instance = new DebugUtil(context);
        }
        return instance;
    }

    public static DebugUtil getInstance()
    {
        return instance;
    }

    private DebugUtil()
    {
    }

    private DebugUtil(Context context)
    {
        // Keeps the application context rather than the caller's context, which may be an
        // Activity, so the singleton does not hold on to an Activity.
        applicationContext = context.getApplicationContext();
    }

    /**
     * To find whether logging is enabled or not
     * @return true if logging is enabled.
     */
    public boolean isLogCatEnabled() {

        boolean retVal = DEFAULT_DETAILED_LOGGING;
        // Reads the persisted preference, not LOGGING_ENABLED, so a change made with persist false
        // is not reflected here.
        return PreferenceUtil.getUserAppInfo("enable_logging", retVal);
    }

    /**
     * To enable or disable logging.
     * @param state
     */
    public void setLogCatPref(boolean state) {
        setLogCatPref(state, true);
    }

    /**
     * To enable or disable logging.
     * @param state
     * @param persist to persist the state
     */
    public void setLogCatPref(boolean state, boolean persist) {

        LOGGING_ENABLED = state;
        if (state) {
            // An exception from enableLogging is printed and swallowed, so the preference and the
            // manager updates below still run.
            try {
                Log.enableLogging();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.disableLogging();
        }

        // With persist false, only the in-process switch changes: nothing is stored, and
        // HttpManager and HubManager are not notified.
        if (persist) {
            PreferenceUtil.setUserAppInfo("enable_logging", state);
            // Informing HttpManager to update logging state
            HttpManager.getInstance().updateUMSLogging();

            HubManager.getInstance().updateLogging(applicationContext);
        }
    }

    /**
     * Enables detailed logging.
     *
     * @param enable true/false
     */
    public void enableDetailedLogging(boolean enable) {

        setLogCatPref(enable);
        // Also sets the library logger's level, which setLogCatPref does not touch.
        com.belrito.android.umslibrary.logger.Log.updateLoggingLevel(enable);
    }

    /**
     * The activity must implement IDebugApp; otherwise the cast throws, the exception is caught
     * and logged, and no mail is sent. Only files whose names start with the library log prefix
     * and end in .txt are collected. If there are none, it logs a message and sends nothing.
     */
    public void sendLogs(Activity activity) {

        try {

            File dir = new File(com.belrito.android.umslibrary.logger.Log.APPLOG_DIR_PATH);

            ArrayList<String> fileList = new ArrayList<>();
            for (File file : dir.listFiles()) {

                if (file.getName().startsWith(com.belrito.android.umslibrary.logger.Log.LOG_FILE_NAME_PREFIX)
                        && file.getName().endsWith(".txt")) {
                    fileList.add(file.getAbsolutePath());
                }
            }

            if (fileList.size() == 0) {

                com.belrito.android.umslibrary.logger.Log.d(TAG, "file list is empty");
            } else {

                String subject = ((IDebugApp) activity).getReportingMailSubject();
                String messageBody = ((IDebugApp) activity).getReportingMailContent();

                String[] filePaths = new String[fileList.size()];
                fileList.toArray(filePaths);
                // Passes a single empty string as the CC list and the IDebugApp sender list as the
                // To addresses.
                sendEmail(activity, filePaths, new String[]{""}, subject,
                        messageBody, ((IDebugApp) activity).getSenderEmailId());
            }
        } catch (Exception e) {

            com.belrito.android.umslibrary.logger.Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Any exception between zipping and launching the chooser is caught and logged at debug level,
     * so the caller never sees a failure.
     */
    private void sendEmail(final Context context, String[] filePaths, String[] ccs,
                           String subject, String messageBody, final String[] toAddress) {

        com.belrito.android.umslibrary.logger.Log.d(TAG, "sendEmail started.");

        try {

            String zipFileName = com.belrito.android.umslibrary.logger.Log.APPLOG_DIR_PATH + ZIPPED_LOG_FILENAME;
            CompressFiles compressFile = new CompressFiles (filePaths, zipFileName);
            compressFile.zip();

            final ArrayList<LabeledIntent> intentList = new ArrayList<>();

            com.belrito.android.umslibrary.logger.Log.d(TAG, "sendEmail compressFile done.");

            Uri staticPath = Uri.fromFile(new File (zipFileName));
            final PackageManager pm = context.getPackageManager();

            /* Fetch the list of installed email clients */

            final Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            sendIntent.setType("text/plain");
            sendIntent.setData(Uri.parse("mailto:"));
            // The mailto query with ACTION_SENDTO finds only apps that handle email. Each one then
            // gets an explicit ACTION_SEND intent carrying the zip, so the chooser lists mail
            // clients rather than every share target.
            final List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);

            for (int i = 0; i < resInfo.size(); i++)
            {
                ResolveInfo resolveInfo = resInfo.get(i);
                String packageName = resolveInfo.activityInfo.packageName;

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toAddress);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);

                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, staticPath);

                emailIntent.setType("message/rfc822");
                emailIntent.setPackage(packageName);
                intentList.add(new LabeledIntent(emailIntent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
            }

            if (!intentList.isEmpty()) {
                // The first intent becomes the chooser's main target and the rest are added as
                // initial intents. For example, with three mail clients, one is the target and two
                // go into EXTRA_INITIAL_INTENTS.
                Intent openInChooser = Intent.createChooser(intentList.remove(0), "Send Email Using : ");
                LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                context.startActivity(openInChooser);
            } else {

                com.belrito.android.umslibrary.logger.Log.d(TAG, "No email client found.");
            }
        } catch (Exception e) {

            com.belrito.android.umslibrary.logger.Log.d(TAG, "sendEmail Exception: " + e.getMessage());
        }

        com.belrito.android.umslibrary.logger.Log.d(TAG, "sendEmail Ended.");
    }
}
