/*
 * Runs background jobs, each a RemoteProcess wrapped in a serializable container under the
 * RemoteProcess intent extra. Every start or bind intent becomes a ProcessThread. Until
 * onStartDataReady marks the service ready, these threads wait in procs; after that they start at
 * once. When a thread finishes, whether or not the job failed, an empty ProcessResult is stored
 * under the container's process id, and getProcessResult hands it out once.
 */
package com.lorroza.android.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lorroza.android.AbstractSquareSpaceService;
import com.lorroza.android.ActiveAccountHelper;
import com.lorroza.android.SquareSpaceActivityHelper;
import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.util.AppUtils;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserSiteService extends AbstractSquareSpaceService implements SquareSpaceContext {

    public static final String REMOTE__PROCESS__KEY = "RemoteProcess";
   
    /**
     * A Hashtable because worker threads write to it while callers read it; the presence of an
     * entry only signals that a process finished.
     */
    protected Map<Integer, ProcessResult> processResultMap = new Hashtable<Integer, ProcessResult>();

    /**
     * Holds threads that are waiting for readiness. It is set to null once they are started, after
     * which startByIntent no longer adds to it.
     */
    List<ProcessThread> procs = new LinkedList<ProcessThread>();
   
    private boolean serviceReady = false;

    private final IBinder mBinder = new UserSiteBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent must also carry the RemoteProcess extra, because it is started just like a
        // start command.
        startByIntent(intent);
        return mBinder;
    }
    
    /**
     * This is a one-shot read. A found result is removed, so a second call for the same id returns
     * null, as does a call made before the process finishes.
     */
    public ProcessResult getProcessResult(int processId) {
        ProcessResult processResult = processResultMap.get(processId);
        if(processResult != null) {
            processResultMap.remove(processId);
        }
        return processResult;
    }
    
    public class ProcessResult {
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.logI("Starting remote process");
        startByIntent(intent);
        return START_NOT_STICKY;
    }
    
    public synchronized boolean isServiceReady() {
        return serviceReady;
    }
    public synchronized void setServiceReady(boolean serviceReady) {
        this.serviceReady = serviceReady;
    }
    
    @Override
    protected void onStartDataReady() {
        AppUtils.logI("onStartDataReady");
        // Readiness is set before the queue is drained. A start that arrives in between already
        // sees the service as ready and starts its thread directly.
        setServiceReady(true);
        runWaitingProcs();
    }
    
    private synchronized void runWaitingProcs() {
        AppUtils.logI("runWaitingProcs");
        for(ProcessThread pt : procs) {
            pt.start();
        }
        procs = null;
    }

    private synchronized void startByIntent(Intent intent) {
        AppUtils.logI("startByIntent");
        RemoteProcessContainer remoteProcessContainer = (RemoteProcessContainer) intent.getExtras()
                .getSerializable(REMOTE__PROCESS__KEY);
        SquareSpaceActivityHelper.traceLog(this, "Process: " + remoteProcessContainer.getRemoteProcess().getClass().getName());
        ProcessThread pt = new ProcessThread();
        pt.setRemoteProcessContainer(remoteProcessContainer);
        pt.setContext(this);
        // The decision is made under the service lock, which runWaitingProcs also holds, so a
        // thread is either queued before the drain or started directly.
        if(isServiceReady()) {
            AppUtils.logI("start now");
            pt.start();
        } else {
            AppUtils.logI("start later");
            procs.add(pt);
        }
    }

    
    private class ProcessThread extends Thread {
        RemoteProcessContainer remoteProcessContainer;
        UserSiteService context;
        
        @Override
        public void run() {
            

            
            RemoteProcess remoteProcess = remoteProcessContainer.getRemoteProcess();
            // Throwable is caught so that the result entry below is recorded even when the job
            // fails.
            try {
                remoteProcess.process(context);
            } catch (Throwable t) {
                AppUtils.logE("Some Error", t);
            }
            
            processResultMap.put(remoteProcessContainer.getProcessId(), new ProcessResult());
        }

        public RemoteProcessContainer getRemoteProcessContainer() {
            return remoteProcessContainer;
        }

        public void setRemoteProcessContainer(RemoteProcessContainer remoteProcessContainer) {
            this.remoteProcessContainer = remoteProcessContainer;
        }

        public UserSiteService getContext() {
            return context;
        }

        public void setContext(UserSiteService context) {
            this.context = context;
        }

    }

    public class UserSiteBinder extends Binder {
        UserSiteService getService() {
            return UserSiteService.this;
        }
    }


    @Override
    public boolean isActiveV6() {
        WebAccount user = ActiveAccountHelper.getActiveUser(this);
        // With no active user, the account is treated as V6.
        return user == null ? true : user.isV6();
    }
    
}
