/*
 * Holds an archive name and a target folder. unzipModel reads the archive from that folder and
 * writes each flat file entry beside it. It returns the first extracted name that ModelFilter
 * accepts.
 */
package com.fenberex.utility;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a model archive that sits in the asset folder into that folder.
 */
public class Zipper
{
	private String zipFile;
	private String folder;

	public Zipper(String zipFile, String folder)
	{
		this.zipFile = zipFile;
		this.folder = folder;
	}

	/**
	 * Returns the file name of the model the archive holds, or "" when the archive can't be read
	 * or holds no model directly in the folder. Entries in subfolders or outside it are skipped.
	 */
	public String unzipModel()
	{
		String modelName = "";
		File target = new File(folder);
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(new File(folder, zipFile)));
			try {
				byte[] buffer = new byte[4096];
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					File out = new File(target, entry.getName());
					// Comparing canonical parents keeps only entries that land directly in the
					// target, so names like sub/a.md2 or ../a.md2 are never written.
					if (entry.isDirectory() || !out.getCanonicalFile().getParentFile().equals(target.getCanonicalFile())) {
						continue;
					}
					OutputStream os = new FileOutputStream(out);
					int len;
					// read stops at the end of the current entry, so each output file gets only
					// that entry's bytes.
					while ((len = in.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}
					os.close();
					// Only the first model counts; later md2 entries are still extracted but are
					// not returned.
					if (modelName.length() == 0 && new ModelFilter().accept(target, out.getName())) {
						modelName = out.getName();
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.d("Zipper", "Error unzipping " + zipFile + ": " + e.getMessage());
			modelName = "";
		}
		return modelName;
	}
}
