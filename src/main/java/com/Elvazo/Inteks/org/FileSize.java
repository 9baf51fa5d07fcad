/*
 * Wraps a file path with cached facts about it: the resolved target, the directory flag, the size
 * in MB and a related apk. It also builds lists of such objects from busybox ls and du output.
 * When root access is OK these checks run as shell commands through the root object; otherwise
 * several of them use java.io.File instead. Static helpers escape each path, chain several paths
 * into one command joined by ';', run it once and parse each output line into a FileSize. Caches
 * are filled on first use and cleared by the path setters or RefreshSize.
 */
package com.Elvazo.Inteks.org;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A path with a cached size in MB, real path and directory flag. The size cache is cleared by
 * RefreshSize; the fullFileName setters clear all that is cached of the old path.
 */
public class FileSize {
	public FileSize() {
	}

	/**
	 * File.length() is in bytes, and field initializers such as BYTES_PER_MB have already run, so
	 * 2097152 bytes gives 2.0 MB.
	 */
	public FileSize(File file, root _root) {
		path = file.getAbsolutePath();
		root = _root;
		sizeMB(file.length() / BYTES_PER_MB);
	}

	public FileSize(String _path, double _size, root _root) {
		path = _path;
		sizeMB(_size);
		root = _root;
	}

	public FileSize(String _path, double _size, String _packageName, root _root) {
		path = _path;
		packageName = _packageName;
		sizeMB(_size);
		root = _root;
	}

	/**
	 * With root the size comes from the resolved target, so a link reports its target's size.
	 * Without root, File.length() of the given path is used, and realPath() returns the path
	 * unchanged.
	 */
	public FileSize(String _path, root _root) {
		root = _root;// needed for realpath
		path = _path;

		String rp = realPath();
		if (su._rootAccess != su.r00t.OK) {
			File f = new File(_path);
			sizeMB(f.length() / BYTES_PER_MB);
		} else
			sizeMB(_root.GetFileSizeMB(rp));
	}

	public FileSize(String _path, String _realpath, double _size, root _root) {
		path = _path;
		resolvedPath = _realpath;
		sizeMB(_size);
		root = _root;
	}

	/**
	 * Marks the entry as a known directory, so isFolder() under root skips its shell test. It then
	 * computes the size at once through sizeMB(), which for a directory asks root for the folder
	 * size in KB.
	 */
	public FileSize(String _path, String _realpath, boolean folder, root _root) {
		path = _path;
		resolvedPath = _realpath;
		directoryCached = true;
		directoryChecked = true;
		root = _root;
		sizeMB();
	}

	/**
	 * Cache for realPath(); null means not yet resolved.
	 */
	String resolvedPath = null;
	root root;
	private double _sizeMB;
	String path;
	public String packageName;
	double BYTES_PER_MB = 1024 * 1024;
	/**
	 * False means the next sizeMB() call recomputes the size; only sizeMB(double) sets it to true.
	 */
	boolean sizeValid;
	/**
	 * Result cache for ApkFile(), valid while apkResolved is true.
	 */
	FileSize apkFile;
	boolean apkResolved;

	/**
	 * Returns the part after the last '/': "/a/b.apk" gives "b.apk", and a path without '/' comes
	 * back unchanged. A null path is logged and returned as null.
	 */
	public static String FilenameOnly(String path) {
		try {
			int idx = path.lastIndexOf("/");
			if (idx >= 0)
				path = path.substring(idx + 1);
		} catch (Exception e) {
			myLogger.LogErr("filenameonly", e);
		}
		return path;
	}

	/**
	 * Returns the part before the last '/': "/a/b.apk" gives "/a" and "/x" gives the empty string.
	 * A path with no '/' comes back unchanged.
	 */
	public static String Folder(String path) {
		try {
			int idx = path.lastIndexOf("/");
			if (idx >= 0)
				return path.substring(0, idx);
		} catch (Exception e) {
			myLogger.LogErr("Folder", e);
		}
		return path;
	}

	public static List<FileSize> GetFolderListWithSize(root _root, String path) {
		String shCmd = addSearchPathFolderList(_root, "", path);
		return GetFolderListWithSizeE(_root, shCmd);
	}

	/**
	 * Chains one du command per folder so all of them run in a single sexec call; an empty list
	 * yields an empty command.
	 */
	public static List<FileSize> GetFolderListWithSize(root _root,List<String> folderlist) {
		String shCmd = "";
		Iterator<String> it = folderlist.iterator();
		while (it.hasNext()) {
			shCmd = addSearchPathFolderList(_root,shCmd,it.next());
		}
		return GetFolderListWithSizeE(_root, shCmd);
	}

	/**
	 * Each du line is split on blanks: the first column is read as an integer and divided by 1024,
	 * and the second column is the path. For example, "2048 /data/x" becomes 2.0. A size that
	 * fails to parse is logged, and the entry is still added with size 0. Lines with fewer than
	 * two columns are skipped.
	 */
	public static List<FileSize> GetFolderListWithSizeE(root _root, String shCmd) {
		List<FileSize> files = new ArrayList<FileSize>();
		suRes res = _root.sexec(shCmd);
		if (res.Result.length() > 0) {
			String[] lines = res.Result.split("\\n+");
			for (String line : lines) {
				double size = 0.0f;
				String files_raw[] = line.split("\\s+|\\t+");
				if (files_raw.length > 1) {
					String path = files_raw[1];
					try {
						size = Integer.parseInt(files_raw[0]) / 1024.0;
					}catch (Exception e){
						myLogger.LogErr("cant get filesize",e);
					}
					files.add(new FileSize(path,size,_root));
				}
			}
		}
		return files;
	}

	public static String addSearchPathFileList(root _root, String shCmd, String path) {
		path = shellEscapeKeepGlob(path);
		// ls -d lists the named entries themselves, not the contents of directories. Each later
		// path is appended after ';' so the shell runs the commands in turn.
		return shCmd.length() == 0 ? "{busybox} ls -l -d --color=never "+ path : shCmd + ";{busybox} ls -l -d --color=never "+ path;
	}

	public static String addSearchPathFolderList(root _root, String shCmd, String path) {
		path = shellEscapeKeepGlob(path);
		return shCmd.length() == 0 ? "{busybox} du -H " + path : shCmd+ ";{busybox} du -H " + path;
	}

	/**
	 * Wraps the string in single quotes and turns each embedded quote into '\''. For example, a'b
	 * becomes 'a'\''b', which the shell reads back as a'b.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	// backslash-escapes shell special characters, leaving wildcard characters for globbing
	private static String shellEscapeKeepGlob(String s) {
		// Only ASCII characters outside letters, digits and the listed set get a backslash. So "my
		// file*.apk" becomes "my\ file*.apk" and the shell still expands the '*'; non-ASCII
		// characters pass through.
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c < 128 && !Character.isLetterOrDigit(c) && "/._-*?[]+,:@%=".indexOf(c) < 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	public static List<FileSize> getFileList(root _root, String path) {
		String shCmd = addSearchPathFileList(_root, "", path);
		return getFileListE(_root, shCmd);
	}

	public static List<FileSize> getFileList(root _root,
			List<String> filelist) {
		String shCmd = "";
		Iterator<String> it = filelist.iterator();
		while (it.hasNext()) {
			shCmd = addSearchPathFileList(_root,shCmd,it.next());
		}
		return getFileListE(_root, shCmd);
	}

	/**
	 * Runs the whole chained command once and turns each ls -l line with more than eight fields
	 * into a FileSize; shorter lines are only logged.
	 */
	public static List<FileSize> getFileListE(root _root, String shCmd) {
		List<FileSize> subfiles = new ArrayList<FileSize>();
		suRes res = _root.sexec(shCmd);
		if (res.Result.length() > 0) {
			String[] lines = res.Result.split("\\n+");
			for (String line : lines) {
				String[] parts = line.split("\\s+|\\t+|,+");
				if (parts.length > 8) {
					double size = 0.0;
					String file = "";
					String realFile = "";
					boolean isDirectory = false;

					// The path is taken from the first '/' in the line, and a "->" part marks a
					// symlink whose target size is fetched separately through root.
					int idx = line.indexOf("/");
					if (idx > -1) {
						String[] targets = line.substring(idx).split("->");
						if (targets.length > 1) {
							// link
							realFile = targets[1].trim();
							size = _root.GetFileSizeMB(realFile);
							file = targets[0].trim();
						} else {
							file = targets[0].trim();
							realFile = file;
							if (line.startsWith("d"))
								isDirectory = true;
							else
								try {
									// Field 4 is the byte count, so 1048576 gives 1.0 MB; a parse
									// failure is logged and leaves the size at 0.
									size = Integer.parseInt(parts[4]) / 1024.0 / 1024.0;
								} catch (Exception e) {
									myLogger.LogErr("cant get filesize", e);
								}
						}
					} else {
						// The entry is still added, with an empty path and size 0.
						myLogger.LogErr("getFileList:keinSlashDrin?;file="+ line);
					}
					FileSize f = isDirectory ? new FileSize(file, realFile,
							true, _root) : new FileSize(file, realFile, size,
							_root);
					subfiles.add(f);
				} else
					myLogger.LogInfo("folder???:->" + line);
			}
		}
		return subfiles;
	}

	/**
	 * Resolves once and caches the result. A path ending in "apk" is its own apk; otherwise the
	 * first *.apk entry listed inside the path is used, or this object if none is found. A null or
	 * empty path returns null without caching.
	 */
	public FileSize ApkFile() {
		if (!apkResolved) {
			if (path == null || path.length() == 0)
				return null;
			if (this.path.endsWith("apk"))
				this.apkFile = this;
			else {
				List<FileSize> files = getFileList("*.apk");
				if (files.isEmpty())
					this.apkFile = this;
				else
					this.apkFile = files.get(0);
			}
			this.apkResolved = true;
		}
		return this.apkFile;
	}

	public String Display() {
		// A symlink shows its own path and then, on a second line, '->' and the resolved target.
		return isSymLink() ? fullFileName() + "\n->" + realPath() : fullFileName();
	}

	public boolean Exists() {
		if (path == null || path.length() == 0)
			return false;
		return root.FileExists(this.path);
	}

	public String FilenameOnly() {
		try {
			int idx = path.lastIndexOf("/");
			if (idx >= 0)
				return path.substring(idx + 1);
		} catch (Exception e) {
			myLogger.LogErr("filenameonly", e);
		}

		return path;
	}

	public String FilenameOnlyWithoutExt() {
		String filename = FilenameOnly();
		int idx = filename.lastIndexOf(".");
		return idx > 0 ? filename.substring(0, idx) : filename;
	}

	public String Folder() {
		return Folder(path);
	}
	
	public String RealFolder() {
		return Folder(realPath());
	}

	/**
	 * Only marks the size stale; the next sizeMB() call recomputes it.
	 */
	public FileSize RefreshSize() {
		sizeValid = false;
		return this;
	}

	/**
	 * The (String, root) constructor resolves the real path and reads the size at once, so this
	 * runs shell commands when root access is OK.
	 */
	public FileSize combine(String subPath) {
		return new FileSize(this.path + "/" + subPath, this.root);
	}

	public String fullFileName() {
		return this.path;
	}

	public void fullFileName(String path) {
		this.resolvedPath = null;
		sizeValid = directoryChecked = apkResolved = false;
		this.path = path;
	}

	/**
	 * Appends as is, with no '/' added: "/a" plus "b" gives "/ab".
	 */
	public void fullFileNameAdd(String path) {
		this.resolvedPath = null;
		sizeValid = directoryChecked = apkResolved = false;
		this.path += path;
	}

	/**
	 * Searches below this path with a case-insensitive find -iname and uses the command's whole
	 * output as the new object's path.
	 */
	public FileSize getFile(String filename) {
		return new FileSize(root.sexec(
				"{busybox} find " + shellQuote(fullFileName()) + " -iname " + shellQuote(filename)).Result,
				this.root);
	}
	public List<FileSize> getFileList() {
		return getFileList("*");
	}

	/**
	 * An empty filter means "*". The glob is left unescaped, so the shell expands it into this
	 * folder's entries, each listed by ls -d.
	 */
	public List<FileSize> getFileList(String filter) {
		filter = filter.length() == 0 ? "*" : filter;
		String path = fullFileName() + "/" + filter;
		String shCmd = addSearchPathFileList(this.root, "", path);
		return getFileListE(this.root, shCmd);
	}

	/**
	 * Without root access java.io.File answers each call. With root the busybox test runs once,
	 * and its answer stays cached until a path setter clears directoryChecked.
	 */
	public boolean isFolder() {
		File f = null;
		if (su._rootAccess != su.r00t.OK) {
			f = new File(this.path);
			return f.isDirectory();
		} else {
			if (!directoryChecked) {
				String result = root.shexec("{busybox} [ -d "+ shellQuote(this.path) + " ] && echo 'yes' || echo 'no'").Result;
				directoryCached = result.equals("yes");
				directoryChecked = true;
			}
			return directoryCached;
		}
	}

	public boolean isSymLink() {
		// Without root access realPath() returns the path itself, so the result is then false.
		return (path == null || path.length() == 0) ? false :  !realPath().equals(path);
	}

	/**
	 * Resolves once through busybox realpath and caches the result; empty output falls back to the
	 * path itself. Without root access or a root object, nothing is cached and the path is
	 * returned.
	 */
	public String realPath() {
		if (root == null || su._rootAccess != su.r00t.OK)
			return this.path;
		if (resolvedPath == null) {
			String cmd = "{busybox} realpath " + shellQuote(this.path);
			this.resolvedPath = root.sexec(cmd).Result;
			if (resolvedPath.length() < 1)
				resolvedPath = this.path;
		}
		return resolvedPath;
	}

	/**
	 * Directories are sized from the folder size in KB divided by 1024; files ask root for MB
	 * directly. The setter marks the value valid, so later calls return the cache until
	 * RefreshSize or a path setter.
	 */
	public double sizeMB() {
		if (!sizeValid) {
			if (isFolder())
				sizeMB(root.GetFolderSizeKB(this.path) / 1024.0f);
			else
				sizeMB(root.GetFileSizeMB(this.path));
		}
		return _sizeMB;
	}

	public void sizeMB(double size) {
		_sizeMB = size;
		sizeValid = true;
	}

	boolean directoryCached = false;
	boolean directoryChecked = false;
}
