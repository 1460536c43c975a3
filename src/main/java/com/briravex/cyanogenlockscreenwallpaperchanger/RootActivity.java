/*
 * Base activity that owns one lazily created shell process requiring root and manages its
 * connection over the activity's life. connect() starts a connector task only when the shell is
 * not already connected or connecting. The task reports root grant or denial to this activity,
 * which forwards it to the single listener set through setListener. The shell is disconnected when
 * the activity is destroyed.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.ShellProcess.RootShellProcessConnectorTask;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

public class RootActivity extends AppCompatActivity implements RootShellProcessConnectorTask.OnRootPermissionsListener {
    private ShellProcess iShellProcess = null;
    private RootShellProcessConnectorTask.OnRootPermissionsListener iOnRootPermissionsListener = null;

    @Override
    protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
    }

    @Override
    protected void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    public synchronized ShellProcess getShellProcess() {
        // Synchronized so concurrent callers share a single instance; creating the instance does
        // not connect it.
        if (iShellProcess == null) iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_REQUIRED);
        return(iShellProcess);
    }

    public ShellProcessExecutor getShellProcessExecutor() {
        // Returns null until the shell is connected, so callers must check before running
        // commands.
        return(isConnected() ? getShellProcess().getShellProcessExecutor() : null);
    }

    @Override
    public synchronized void onRootPermissionsGranted(ShellProcess shell_process) {
        // With no listener set, the result is ignored.
        if (iOnRootPermissionsListener != null) iOnRootPermissionsListener.onRootPermissionsGranted(shell_process);
    }

    @Override
    public synchronized void onRootPermissionsDenied() {
        if (iOnRootPermissionsListener != null) iOnRootPermissionsListener.onRootPermissionsDenied();
    }

    public synchronized boolean isConnected() {
        return((iShellProcess != null) && iShellProcess.isConnected());
    }

    public synchronized boolean isConnectedOrConnecting() {
        return((iShellProcess != null) && (iShellProcess.isConnected() || iShellProcess.isConnecting()));
    }

    public void connect() {
        // Avoids starting a second connector task while one is in progress or has already
        // succeeded.
        if (!isConnectedOrConnecting()) RootShellProcessConnectorTask.start(getShellProcess(), this);
    }

    public synchronized void disconnect() {
        if (iShellProcess != null) iShellProcess.disconnect();
    }

    public synchronized void setListener(RootShellProcessConnectorTask.OnRootPermissionsListener listener) {
        iOnRootPermissionsListener = listener;
    }
}
