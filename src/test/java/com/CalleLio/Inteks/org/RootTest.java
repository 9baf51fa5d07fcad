/*
 * Tests the root helpers against the device. sexec runs a command in the shared su shell and
 * returns its output and errors as suRes, and Cat reads a file. FileSize turns ls -l output into
 * entries, and rootcheckero_old checks root with its own su processes. DumpSender builds a mail
 * intent carrying a logcat dump. Before each test phoneSu puts a fresh shell on the real su and
 * resets the cached root state.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.Elvazo.Inteks.org.DumpSender;
import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.rootcheckero_old;
import com.Elvazo.Inteks.org.su;
import com.Elvazo.Inteks.org.suRes;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The root helpers: commands through su, device files, file lists, the dump mail. */
public class RootTest extends PhoneTest
{
	Application app = RuntimeEnvironment.getApplication();
	root r;

	@Before
	public void phoneSu() throws Exception
	{
		RootCheckTest.useSu("su");
		su._rootAccess = su.r00t.NotChecked;
		// Built with the application context.
		r = new root(app);
	}

	@Test
	public void commandsRunAsRootWithOutputAndErrors() throws Exception
	{
		suRes res = r.sexec("echo '  out  '; id -u; echo err >&2");
		assertEquals("  out  \n0", res.Result); // the end trimmed (su.rTrim), leading blanks kept
		assertEquals("err", res.Error);
		// sexec appends an echo of an end marker to each command. The marker in the output tells
		// it where that command's output stops.
		assertTrue(deviceLog().endsWith("echo '  out  '; id -u; echo err >&2;echo '##end of command##'"));
		// Cat returns the file's text as it is, brackets included.
		assertEquals("noop deadline [cfq]", r.Cat("/sys/block/mmcblk0/queue/scheduler"));

		// a command cut short (here by an interrupt) drops its shell: the next one gets a fresh su
		Thread.currentThread().interrupt();
		// With the thread's interrupt flag set, waiting for the output fails at once, and the
		// exception's message lands in Error.
		assertEquals("sleep interrupted", r.sexec("sleep 1").Error);
		assertEquals("again", r.sexec("echo again").Result);

		// the folder for the helper binaries is not world-writable
		new File("/system/bin").mkdir();
		Method dir = root.class.getDeclaredMethod("getInteksDir");
		dir.setAccessible(true);
		assertEquals("/system/bin/inteks", dir.invoke(r));
		// 755: only the owner may write.
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get("/system/bin/inteks"))));
	}

	@Test
	public void fileListParsedFromLs() throws Exception
	{
		Path dir = Files.createTempDirectory("files");
		try
		{
			// 3 << 20 is 3145728 bytes, exactly 3.0 MB, hence the zero tolerance below.
			Files.write(dir.resolve("a b.img"), new byte[3 << 20]);
			Files.createDirectory(dir.resolve("sub"));
			Files.createSymbolicLink(dir.resolve("link"), dir.resolve("a b.img"));
			List<FileSize> files = new FileSize(dir.toString(), r).getFileList();
			// Entries follow ls order by name: "a b.img", "link", "sub".
			assertEquals(3, files.size()); // ls -l lines: file, link -> file, directory
			assertEquals(dir + "/a b.img", files.get(0).fullFileName());
			assertEquals(3.0, files.get(0).sizeMB(), 0);
			assertEquals(dir + "/a b.img", files.get(1).realPath());
			// The link's size is checked with a small tolerance rather than exactly.
			assertEquals(3.0, files.get(1).sizeMB(), 0.01);
			assertEquals("sub", files.get(2).FilenameOnly());
			assertTrue(files.get(2).isFolder());
			assertTrue(new FileSize(dir.toFile(), r).isFolder());
			// Each line becomes one row, and the trailing newline adds no empty one.
			assertEquals("[Filesystem Size Used, /dev 204M 32K, /cache 98M 4M]",
					Arrays.toString(r.SplittDFOutput("Filesystem Size Used\n/dev 204M 32K\n/cache 98M 4M\n")));
		}
		finally
		{
			// Removes the folder and its contents in one command through the root shell.
			r.sexec("rm -r " + dir);
		}
	}

	@Test
	public void oldRootCheckEndsItsSuAndSkipsAnUnlaunchableSuApp() throws Exception
	{
		// Records the JVM's child processes before the check, then waits up to five seconds for
		// each new one to exit. A su the check left running makes onExit().get throw
		// TimeoutException.
		Set<ProcessHandle> before = ProcessHandle.current().children().collect(Collectors.toSet());
		assertTrue(rootcheckero_old.canGetRootAccess_(app));
		for (ProcessHandle su : (Iterable<ProcessHandle>) ProcessHandle.current().children()::iterator)
			if (!before.contains(su))
				su.onExit().get(5, TimeUnit.SECONDS);

		// the su app runs but has no launcher activity
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName("com.android.launcher", "Home");
		// The top task is a home screen, while the su app's process is listed as running.
		shadowOf(am).setTasks(Collections.singletonList(top));
		ActivityManager.RunningAppProcessInfo su = new ActivityManager.RunningAppProcessInfo();
		su.pkgList = new String[] { "eu.chainfire.supersu" };
		shadowOf(am).setProcesses(Collections.singletonList(su));
		rootcheckero_old.showSuperUser(app);
		// With no launcher activity to open, showSuperUser starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void dumpMailsInfoAndLog() throws Exception
	{
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new DumpSender(a, r, true).SendDumpMsg("INFO", "Describe: ", "Send mail");
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The subject is built from the app's package name.
		assertEquals("com.CalleLio.Inteks.org Logcat Dump", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The user's text comes first and the app's version line last.
		assertTrue(text, text.startsWith("Describe: INFO") && text.endsWith("com.CalleLio.Inteks.org: 1.0\n"));
		File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// delete returns true only if the attachment existed as a file.
		assertTrue(log.delete()); // the full log went to the attachment
		assertTrue(deviceLog().contains("logcat -d sutool:w"));
		// logcat runs twice for the sutool tag, once at warning level and once at all levels.
		assertTrue(deviceLog().contains("logcat -d sutool:* "));
	}
}
