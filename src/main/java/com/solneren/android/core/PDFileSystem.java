/*
 * Reads the device's total memory from the kernel, hands Android asset file descriptors to a
 * callback, and lists, creates and deletes files under the app's private files directory.
 * getNumFiles walks that directory through the recursive getFiles and reports each entry's name to
 * a SaveCallback before returning the count.
 */
package com.solneren.android.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PDFileSystem
{
	/// return physical memory size (approx) in Mb.
	public static int getPhysMem()				
	{
		String strRamSize = "";

		long lRamSize = 0;
		// The first line of this file has the form "MemTotal: 2048000 kB", so the value in kB is
		// the second whitespace-separated token.
		String pathToMemFile = "/proc/meminfo";
		String INIT_MEM = null;
		
		try
		{
			FileReader fr = new FileReader(pathToMemFile);
			BufferedReader br = new BufferedReader(fr, 8192);

			strRamSize = br.readLine();
			String[] tokens = strRamSize.split("\\s+");
			
			for(String strTmp:tokens)
			{
				Log.i(strRamSize, strTmp + "\t");
			}

			// The kB value is divided by 1024 to give Mb, e.g. 2048000 kB becomes 2000. If the
			// file can't be read, the IOException is logged and the method returns 0.
			lRamSize = (Integer.valueOf(tokens[1])).intValue() / 1024;
			br.close();

			INIT_MEM = lRamSize + "Mb";		
			System.out.println("INIT MEM = " + INIT_MEM);
		} catch (IOException e)
		{
			Log.e("GShellRenderer", e.getMessage());
		}

		return (int) lRamSize;
	}
	
	public interface AssetCallback
	{
		 void JNIFileOpenAssetCallback(FileDescriptor fd, int inStartOffset, int inLength);
	}

	/**
	 * Only the asset's raw descriptor, start offset and length are passed on, so the receiver must
	 * seek within the shared APK descriptor itself. openFd throws IOException for compressed
	 * assets, and then the callback is never called.
	 */
	public static void fileOpenAsset(Context context, String fname, AssetCallback assetCallback)
	{
		AssetManager mgr = context.getAssets();
		
		try
		{
			AssetFileDescriptor afd = mgr.openFd(fname);
			int inStartOffset = (int)afd.getStartOffset();
			int inLength = (int)afd.getLength();
			
			assetCallback.JNIFileOpenAssetCallback(afd.getFileDescriptor(), inStartOffset, inLength);
		}
		catch (IOException e)
		{
			System.out.println(fname + " FileOpen exception!!!");

		}
	}
	
	// SAVE GAME system

	public interface SaveCallback
	{
		void JNISaveFileName(String name);
	}

	public int getNumFiles(Context context, SaveCallback callback)
	{
		// Reports the name only, not the path, of every file and subdirectory at any depth, in
		// sorted path order.
		List<File> list = getFiles(context.getFilesDir());

		for (int loop = 0; loop < list.size(); loop++)
		{
			/// pass file name
			callback.JNISaveFileName(list.get(loop).getName());
		}
		return list.size();
	}

	/// List all files under dir recursively. 
	public List<File> getFiles(File dir)
	{
		List<File> result = new ArrayList<File>();

		File[] subDirAndFiles = dir.listFiles();

		/// can be NULL if the directory can't be read
		if (subDirAndFiles != null)
		{
			List<File> filesDirs = Arrays.asList(subDirAndFiles);

			Iterator<File> filesIter = filesDirs.iterator();

			File file;
			while (filesIter.hasNext())
			{
				file = filesIter.next();
				/// add path
				result.add(file);

				// Anything that isn't a regular file is descended into, and its sorted entries are
				// added right after it.
				if (!file.isFile())
				{
					/// search sub dirs
					result.addAll(getFiles(file));
				}
			}
			/// sort dirs and files
			Collections.sort(result);
		}
		return result;
	}

	public void mkdir(Context context, String name) 
	{
		File thisAppsDirectory = context.getFilesDir();

		// Add a subdirectory
		File subDirectory = new File(thisAppsDirectory, name);
		// The result of mkdir is ignored, and no missing parent directories are created.
		subDirectory.mkdir();
	}

	/** Delete file at the given path
	* */
	public void delete(String name) {
		// The name is used as a path as given, not resolved against the files directory. A
		// non-empty directory can't be deleted, and a failed delete is only logged.
		File file = new File(name);
		boolean deleted = file.delete();
		if (deleted) {
			Log.i("PDFileSystem", "deleted : " + name);
		} else {
			Log.i("PDFileSystem", "Failed to delete : " + name);
		}
	}
}
