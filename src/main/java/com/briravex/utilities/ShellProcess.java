package com.briravex.utilities;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

/**
 * A shell process that runs commands, started through su (found on PATH). It connects off the UI
 * thread through RootShellProcessConnectorTask, which checks that the shell runs as root.
 */
public class ShellProcess {
	public enum RootMode { ROOT_REQUIRED }

	private static final String SU_COMMAND = "su";
	/**
	 * Written by the shell to stdout and stderr after each batch of commands, so each batch's
	 * output is known to be complete.
	 */
	private static final String END_MARKER = "--- " + ShellProcess.class.getName() + " end ---";

	private final Context iContext;
	private final RootMode iRootMode;
	private Process iProcess = null;
	private ShellProcessExecutor iShellProcessExecutor = null;
	private boolean iConnecting = false;

	public ShellProcess(Context context, RootMode root_mode) {
		iContext = context;
		iRootMode = root_mode;
	}

	public synchronized boolean isConnected() {
		return (iShellProcessExecutor != null);
	}

	public synchronized boolean isConnecting() {
		return (iConnecting);
	}

	public synchronized ShellProcessExecutor getShellProcessExecutor() {
		return (iShellProcessExecutor);
	}

	/**
	 * Starts su and asks the shell for its user id; anything but 0 closes it again. Runs off the
	 * UI thread, holding no lock while it waits for the shell.
	 */
	private boolean connect() {
		Process process = null;
		ShellProcessExecutor executor = null;
		try {
			LogUtilities.show(this, String.format("Starting '%s' for %s in %s", SU_COMMAND, iRootMode, iContext.getPackageName()));
			process = new ProcessBuilder(SU_COMMAND).start();
			executor = new ShellProcessExecutor(process);
			if (! (executor.execute(Arrays.asList("id -u")) && "0".equals(executor.iOutput.trim()))) executor = null;
		} catch (Exception e) { LogUtilities.show(this, e); }
		synchronized (this) {
			if (executor != null) {
				iProcess = process;
				iShellProcessExecutor = executor;
			} else if (process != null) process.destroy();
		}
		return (executor != null);
	}

	public synchronized void disconnect() {
		if (iProcess != null) iProcess.destroy();
		iProcess = null;
		iShellProcessExecutor = null;
	}

	public static class ShellProcessExecutor {
		private final Writer iInput;
		private final BufferedReader iOutputReader;
		private final BufferedReader iErrorReader;
		private String iOutput = null;
		private String iErrorOutput = null;

		private ShellProcessExecutor(Process process) {
			iInput = new OutputStreamWriter(process.getOutputStream());
			iOutputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			iErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		}

		/**
		 * Reads the lines before the end marker. Returns null when the stream ends first, as when
		 * the shell exits.
		 */
		private static String readUntilEndMarker(BufferedReader reader) throws Exception {
			StringBuilder result = new StringBuilder();
			for (String line = reader.readLine() ; line != null ; line = reader.readLine()) {
				if (line.equals(END_MARKER)) return (result.toString());
				result.append(line).append('\n');
			}
			return (null);
		}

		/**
		 * Runs the commands in order in the shell. Returns whether they could be run; what they
		 * wrote to stderr is then in getErrorOutput.
		 */
		public synchronized boolean execute(List<String> commands) {
			iOutput = null;
			iErrorOutput = null;
			try {
				for (String command : commands) iInput.write(command + "\n");
				iInput.write(String.format("echo '%s'; echo '%s' >&2\n", END_MARKER, END_MARKER));
				iInput.flush();
				iOutput = readUntilEndMarker(iOutputReader);
				String error_output = readUntilEndMarker(iErrorReader);
				if ((iOutput == null) || (error_output == null)) return (false);
				if (! error_output.isEmpty()) iErrorOutput = error_output;
				return (true);
			} catch (Exception e) {
				LogUtilities.show(this, e);
				return (false);
			}
		}

		/**
		 * What the last commands wrote to stderr, or null when they wrote nothing there.
		 */
		public String getErrorOutput() {
			return (iErrorOutput);
		}
	}

	/**
	 * Connects the shell process off the UI thread, then tells the listener on the UI thread.
	 */
	public static class RootShellProcessConnectorTask extends AsyncTask<Void, Void, Boolean> {
		public interface OnRootPermissionsListener {
			void onRootPermissionsGranted(ShellProcess shell_process);
			void onRootPermissionsDenied();
		}

		private final ShellProcess iShellProcess;
		private final OnRootPermissionsListener iListener;

		private RootShellProcessConnectorTask(ShellProcess shell_process, OnRootPermissionsListener listener) {
			iShellProcess = shell_process;
			iListener = listener;
		}

		public static void start(ShellProcess shell_process, OnRootPermissionsListener listener) {
			synchronized (shell_process) { shell_process.iConnecting = true; }
			AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(shell_process, listener));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return (iShellProcess.isConnected() || iShellProcess.connect());
		}

		@Override
		protected void onPostExecute(Boolean connected) {
			synchronized (iShellProcess) { iShellProcess.iConnecting = false; }
			if (connected) iListener.onRootPermissionsGranted(iShellProcess);
			else iListener.onRootPermissionsDenied();
		}
	}
}
