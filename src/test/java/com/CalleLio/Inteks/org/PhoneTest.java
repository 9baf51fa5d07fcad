package com.CalleLio.Inteks.org;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.Elvazo.Inteks.org.root;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Base of the tests: each runs in a JVM on the phone stand-in (stubs/device/run), so the phone's
 * files stand at their real paths and $DEVICE_LOG holds each command line its su received.
 * Before each test the stand-in's files get their shipped contents back and the log is emptied.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest
{
	static final Path SHIPPED = Paths.get("stubs/device/root").toAbsolutePath();

	@Before
	public void resetPhone() throws IOException
	{
		if (System.getenv("DEVICE_LOG") == null)
			throw new IllegalStateException("not on the phone stand-in: run through stubs/device/run");
		try (Stream<Path> files = Files.walk(SHIPPED))
		{
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				Files.write(Paths.get("/" + SHIPPED.relativize(p)), Files.readAllBytes(p));
		}
		write(System.getenv("DEVICE_LOG"), "");
		root._govs = null;
		new root(null).ClearFreqArray();
	}

	static void write(String path, String text)
	{
		try
		{
			File f = new File(path);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static String read(String path)
	{
		try
		{
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** The command lines the phone's su received since the test began. */
	static String deviceLog()
	{
		return read(System.getenv("DEVICE_LOG"));
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
