/*
 * Holds a Context for call-log work; clearInstance drops that reference, and cleanData, required
 * by IContextManager, does nothing here.
 */
package org.belrito.iris.manager;

import android.content.Context;

import org.belrito.iris.interfaces.IContextManager;

public class CallLogManager implements IContextManager
{
    private Context         mContext;

    public CallLogManager(Context context)
    {
        mContext = context;
    }

    /**
     * Clears the context reference
     */
    public void clearInstance()
    {
        mContext = null;
    }

    @Override
    public void cleanData()
    {

    }
}
