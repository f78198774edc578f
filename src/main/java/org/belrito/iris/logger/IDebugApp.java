/*
 * Callbacks a host Activity supplies for debug reporting; DebugUtil.sendLogs casts the activity to
 * this type to get the mail subject, body and recipients.
 */
package org.belrito.iris.logger;

import android.support.v4.app.FragmentManager;

public interface IDebugApp
{
    public String getReportingMailSubject();

    public String getReportingMailContent();

    public String [] getSenderEmailId();

    public void showErrorMessage(String message);

    public void showProgressbar();

    void dismissProgressbar();

    FragmentManager getDebugFragmentManager();

    public boolean isProductionBuild();

}
