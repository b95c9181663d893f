/*
 * Wraps a remote process with the id it was queued under so both travel as one serializable intent
 * extra.
 */
package com.lorroza.android.service;

import java.io.NotSerializableException;
import java.io.Serializable;

public class RemoteProcessContainer implements Serializable
{
    private static final long serialVersionUID = -4825982878285097794L;

    private Integer processId;
    private RemoteProcess remoteProcess;

    public RemoteProcessContainer(Integer processId, RemoteProcess remoteProcess) throws NotSerializableException
    {
        this.processId = processId;
        this.remoteProcess = remoteProcess;
        // The throw means no container exists for a non-serializable process, so it never reaches
        // an intent.
        if (!(remoteProcess instanceof Serializable))
        {
            throw new NotSerializableException("Can't send a non-serializable process");
        }
    }

    public int getProcessId()
    {
        return this.processId;
    }

    public RemoteProcess getRemoteProcess()
    {
        return remoteProcess;
    }
}
