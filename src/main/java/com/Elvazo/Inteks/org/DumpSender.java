/*
 * Collects logcat output for this app's own log tags and a few system tags, then offers it through
 * a share chooser as an email-style message. SendDumpMsg calls runLogcat twice: once for warnings
 * only and once for all levels. buildTagFilter turns every tag myLogger has recorded so far into a
 * filter term, so only tags already logged in this process appear. The full dump goes into a
 * world-readable temp file attached as a file URI, and the warning dump goes into the message
 * body. runLogcat uses the root executor only when one was passed and useRoot is true; otherwise
 * it runs logcat as the app itself.
 */
package com.Elvazo.Inteks.org;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class DumpSender {

	root rootExecutor;
	private boolean useRoot;
	Context context;
	
	public DumpSender(Context _context)
	{
		context = _context;
		useRoot = false;
	}
	
	public DumpSender(Context _context, root _rootExecutor, boolean _useRoot) {
		context = _context;
		rootExecutor = _rootExecutor;
		useRoot = _useRoot;
	}

	public void SendDumpMsg(String addtext, String subject, String chooser) {
		// The trailing *:s silences every tag not named, so the body holds only warnings and above
		// from the recorded tags.
		String warnLog = runLogcat("-d sutool:w "+buildTagFilter("w")+" *:s");
		String log = runLogcat("-d sutool:* "+buildTagFilter("*")+" WindowManager:e AndroidRuntime:e ActivityManager:e Kernel:e *:s");
		
		Intent it =  new Intent(Intent.ACTION_SEND);
		it.setType("plain/text");
		String[] to = {"support@sutool.example"};
		it.putExtra(Intent.EXTRA_EMAIL, to);
		it.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " Logcat Dump");
		// This path is used only if createTempFile throws, and the attachment step below checks
		// whether the file exists.
		File dumpFile = new File("/data/local/tmp/logdump.txt");
		try {
			dumpFile = File.createTempFile("logdump", ".txt");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// File.setReadable exists from API 9 on; making the file readable by all lets the
		// receiving app open the file URI.
		if(Build.VERSION.SDK_INT >= 9) {
			try {
				dumpFile.setReadable(true, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(dumpFile);
			writer.append(log);
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer!=null)
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		if(dumpFile.exists()) it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dumpFile));

		String versionInfo = "Version: ??";
		try {
			String pkg = context.getPackageName();
			versionInfo = pkg + ": "+context.getPackageManager().getPackageInfo(pkg,0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		// The body is ordered as subject, addtext, a blank line, the warning log, then the version
		// line, which stays "Version: ??" when the package lookup fails.
		it.putExtra(Intent.EXTRA_TEXT, subject + addtext + "\n\n" + warnLog+"\n\n"+versionInfo+"\n");
		context.startActivity(Intent.createChooser(it, chooser));
	}

	String runLogcat(String args) {
		StringBuilder log = new StringBuilder();
		String logLines = "";
		if (rootExecutor!=null && useRoot) {//root logcat
			logLines = rootExecutor.sexec("logcat "+args, 100, 60).Result;
		} else {//app logcat
			try {
				Process process = Runtime.getRuntime().exec("logcat "+args);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;

				// logcat -d dumps the buffer and exits, so this loop ends at end of stream; each
				// line is rejoined with CRLF.
				while ((line = bufferedReader.readLine()) != null) {
					log.append(line+"\r\n");
				}
				bufferedReader.close();
				process.destroy();
				
			} catch (IOException e) {}
			logLines = log.toString();
		}
		return logLines;
	}

	
	String buildTagFilter(String mode) {
		String res = "";
		// Each tag gets the same level, e.g. mode "w" and tag com.Elvazo.Inteks.org give
		// "com.Elvazo.Inteks.org:w "; with no recorded tags the result is empty.
		for (String tag : myLogger.allTags) {
			res+=tag+":"+mode+" ";
		}
		return res;
	}
}
