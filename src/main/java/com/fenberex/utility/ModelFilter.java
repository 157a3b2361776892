/*
 * Accepts a name by its lowercased suffix alone, so robot.MD2 passes; the directory argument is
 * ignored.
 */
package com.fenberex.utility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Picks the model files (md2) that the AR engine loads.
 */
public class ModelFilter implements FilenameFilter
{
	public boolean accept(File dir, String name)
	{
		return name.toLowerCase(Locale.US).endsWith(".md2");
	}
}
