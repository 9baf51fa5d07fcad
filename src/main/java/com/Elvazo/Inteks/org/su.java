/*
 * Runs shell commands through one long-lived process started from the given program and collects
 * their output by polling its stdout and stderr. StartRootShell starts that process and, when the
 * program is su, checks that id reports uid 0. exec then writes each command followed by an end
 * marker, and Execute polls until the marker appears or the timeout passes. Root status, its
 * timestamp and the results histogram are static, so every instance shares them. An exception or a
 * timeout destroys the process and resets the status to NotChecked, so the next exec starts a
 * fresh shell.
 */
package com.Elvazo.Inteks.org;

import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

public class su {
	public enum r00t {
		OK, NotChecked, Error;
	}

	/**
	 * Shared by all instances; an Error value reads as NotChecked once it is more than 10 seconds
	 * old.
	 */
	public static r00t _rootAccess = r00t.NotChecked;
	public static long _r00tTimeStamp = 0L;
	// number of polling rounds a command needed -> how often that happened
	public static Hashtable<Integer, Integer> results = new Hashtable<Integer, Integer>();
	private String _shell;
	private Process process;
	private DataOutputStream outputStream;
	private DataInputStream osRes;
	private DataInputStream esRes;

	public su(String shell) {
		_shell = shell;
	}

	/**
	 * Expects StartRootShell to have set up outputStream, osRes and esRes. An empty command
	 * returns the fresh suRes unchanged. The timeout is in seconds, so 30 gives maxwait 30000 ms.
	 */
	private suRes Execute(String command, int sleepMillis, long timeoutsekunden) {
		suRes res = new suRes();
		r00t rs = checkRootAccess();
		if (rs != r00t.OK) {
			res.Error = "noroot";
			return res;
		}

		if (command.length() == 0) {
			myLogger.LogErr("su cmd leer, exit...");
			return res;
		}

		long maxwait = timeoutsekunden * 1000;
		int counter = 0;
		long zeitanfang = SystemClock.elapsedRealtime();
		long dauer = 0;
		StringBuffer szausgabe = new StringBuffer();
		StringBuffer szfehler = new StringBuffer();
		try {
			// the echoed marker tells when the command has finished
			String multi_command = command + ";echo '##end of command##'\n";
			outputStream.writeBytes(multi_command);
			outputStream.flush();
			while (true) {
				checkStream(osRes, szausgabe);
				checkStream(esRes, szfehler);

				// counter is the number of sleep rounds before the marker was seen; a command done
				// at the first check is recorded under 0.
				if (szausgabe.indexOf("##end of command##") >= 0) {
					if (results.containsKey(counter)) {
						results.put(counter, results.get(counter) + 1);
					} else {
						results.put(counter, 1);
					}
					break;
				}
				counter++;
				Thread.yield();
				// Sleeps sleepMillis milliseconds plus 100000 nanoseconds per round, e.g. 10 gives
				// about 10.1 ms, and 0 still waits 0.1 ms.
				Thread.sleep(sleepMillis, 100 * 1000);
				dauer = SystemClock.elapsedRealtime() - zeitanfang;

				// The marker is checked before the timeout, so output that arrives in the last
				// round still counts as success.
				if (dauer >= maxwait)
					break;
			}
		} catch (Exception e) {
			String e_s = e.getMessage();
			myLogger.LogErr("su error on '" + command + "' :" + e_s);
			res.Error = e_s;
			res.Result = "";
			process.destroy();
			process = null;
			setRootAccess(r00t.NotChecked);
			return res;
		}

		// dauer stays below maxwait only when the loop ended on the marker.
		if (dauer < maxwait) {
			String ausgabe = szausgabe.toString();

			ausgabe = ausgabe.replace("##end of command##", "");
			res.Result = rTrim(ausgabe);
			res.Error = szfehler.toString().trim();
			return res;

		}

		myLogger.LogErr("su hat zu lange gebraucht. alte konsole beenden.");
		process.destroy();
		process = null;
		setRootAccess(r00t.NotChecked);
		return res;
	}

	/**
	 * Reads only bytes already available, so it never blocks. Each byte is appended as one char,
	 * so multibyte characters are not decoded.
	 */
	private static void checkStream(final DataInputStream s, StringBuffer szbuffer) {
		try {
			while (s.available() > 0) {
				int i = s.read();
				if (i < 0) {
					return;
				}
				szbuffer.append((char) i);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Trims only the right end: for "  ab \n", trim gives "ab", indexOf gives 2, and the result is
	 * "  ab".
	 */
	public static String rTrim(String s) {
		String t = s.trim();
		if ((t.length() == 0) || (s.length() == t.length()))
			return t;

		int n = s.indexOf(t);
		if (n != 0)
			t = s.substring(0, n) + t;

		return t;
	}

	/**
	 * Lists the round counts from 0 to 999 that occurred more than once, as " rounds:times".
	 */
	public static String resultinfo() {
		String r = "";
		for (int i = 0; i < 1000; i++) {
			if (!results.containsKey(i))
				continue;

			int nt = results.get(i);
			if (nt > 1)
				r += " " + i + ":" + nt;

		}
		return r;
	}

	public void Echo(String value, String ziel) {

		try {
			myLogger.LogInfo("echo " + value + " > " + ziel);
			exec("echo " + value + " > " + ziel);
		} catch (Exception e) {
			myLogger.LogErr("'echo " + value + " > " + ziel + "' failed");
		}

	}

	/**
	 * Returns at once while an Error is under 10 seconds old. Any stderr output read right after
	 * the start counts as a failure, and the shell must still be alive after a 5 ms pause.
	 */
	public r00t StartRootShell() {
		if (rootAccessErr())
			return checkRootAccess();
		// A shell is started only when none exists or the old one has exited.
		if (!isShellRunning()) {
			ProcessBuilder pb = new ProcessBuilder(_shell);
			try {
				process = pb.start();
			} catch (IOException e) {
				myLogger.LogErr("Start su Process:" + e.getMessage());
			}
			if (process == null) {
				setRootAccess(r00t.Error);
				return checkRootAccess();
			}

			esRes = new DataInputStream(process.getErrorStream());
			StringBuffer szerr = new StringBuffer();
			checkStream(esRes, szerr);
			Thread.yield();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (!isShellRunning()) {
				setRootAccess(r00t.Error);
				return checkRootAccess();
			}
			setRootAccess(r00t.OK);
			if (szerr.length() > 0) {
				myLogger.LogErr(szerr.toString());
				setRootAccess(r00t.Error);
				process.destroy();
				process = null;
			} else {
				outputStream = new DataOutputStream(process.getOutputStream());
				osRes = new DataInputStream(process.getInputStream());

				// The name is compared ignoring case; the id output must contain uid=0, otherwise
				// the shell is dropped.
				if (_shell.equalsIgnoreCase("su")) {
					suRes rr = Execute("id", 10, 30);
					if (!rr.Result.toLowerCase().contains("uid=0")) {
						setRootAccess(r00t.Error);
						// Execute drops the shell itself when id timed out
						if (process != null)
							process.destroy();
						process = null;
					}
				}

			}
		}
		return checkRootAccess();

	}

	// an error state expires after 10 seconds so that root access is checked again
	r00t checkRootAccess() {
		long jetzt = new Date().getTime();
		if ((_rootAccess == r00t.Error) && (jetzt - _r00tTimeStamp > 10 * 1000)) {
			_rootAccess = r00t.NotChecked;
		}

		return _rootAccess;
	}

	void setRootAccess(r00t flag) {
		_rootAccess = flag;
		_r00tTimeStamp = new Date().getTime();
	}

	// true while the process exists and has not exited yet
	boolean isProcessRunning(final Process proc) {
		boolean running = false;
		if (proc == null) {
			return running;
		}
		try {
			proc.exitValue();

		} catch (Exception ex) {
			running = true;
		}
		return running;
	}

	boolean isShellRunning() {
		return isProcessRunning(process);
	}

	public suRes exec(String command) {
		// Uses 0 ms extra sleep (0.1 ms per round) and a 300 second timeout.
		return exec(command, 0, 300);
	}

	public suRes exec(String command, int sleepMillis, long timeoutsekunden) {

		// Starts the shell on first use, or again after it was dropped.
		if (StartRootShell() != r00t.OK) {
			myLogger.LogErr("cant start 'su'");
			suRes err = new suRes();
			err.Error = "cant start 'su'";
			return err;
		}
		return Execute(command, sleepMillis, timeoutsekunden);
	}

	public boolean rootAccessErr() {
		return checkRootAccess() == r00t.Error;
	}

	public boolean rootAccessOK() {
		return checkRootAccess() == r00t.OK;
	}

}
