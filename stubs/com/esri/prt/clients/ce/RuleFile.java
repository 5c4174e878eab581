/* Stand-in for the procedural engine's rule file: links the source (.cga/.vcga), compiled (.cgb) and packaged (.rpk) files of
 * one rule by extension. The first linked of cga, vcga, rpk, cgb is the file it stands for; isCGAFile() ... isRPKFile() tell
 * whether such a file is linked. */
package com.esri.prt.clients.ce;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class RuleFile {
	public static final String[] CGA_VCGA_EXT = { "cga", "vcga" };
	public static final String[] CGA_VCGA_CGB_EXT = { "cga", "vcga", "cgb" };
	public static final String[] CGA_VCGA_CGB_RPK_EXT = { "cga", "vcga", "cgb", "rpk" };

	protected XFile cga, vcga, cgb, rpk;

	protected RuleFile(XFile file) throws IOException {
		if (!isRuleFile(file))
			throw new IOException("Not a rule file: " + file.getName());
		update(file);
	}

	private static boolean is(XFile f, String ext) {
		return f != null && TextUtilities.hasFileExtension(f.getName(), ext);
	}

	public static boolean isCGAFile(XFile f) {
		return is(f, "cga");
	}

	public static boolean isVCGAFile(XFile f) {
		return is(f, "vcga");
	}

	public static boolean isCGBFile(XFile f) {
		return is(f, "cgb");
	}

	public static boolean isRPKFile(XFile f) {
		return is(f, "rpk");
	}

	public static boolean isRuleFile(XFile f) {
		return f != null && TextUtilities.hasFileExtension(f.getName(), CGA_VCGA_CGB_RPK_EXT);
	}

	public boolean isCGAFile() {
		return cga != null;
	}

	public boolean isVCGAFile() {
		return vcga != null;
	}

	public boolean isCGBFile() {
		return cgb != null;
	}

	public boolean isRPKFile() {
		return rpk != null;
	}

	/** Links the file in the slot of its extension. */
	protected void update(XFile file) {
		if (isCGAFile(file))
			cga = file;
		else if (isVCGAFile(file))
			vcga = file;
		else if (isCGBFile(file))
			cgb = file;
		else if (isRPKFile(file))
			rpk = file;
	}

	public XFile getXFile() {
		return cga != null ? cga : vcga != null ? vcga : rpk != null ? rpk : cgb;
	}

	public XFile getCGAFile() {
		return cga;
	}

	public XFile getVCGAFile() {
		return vcga;
	}

	/** The newest modification time of the linked local files. */
	public long getLastModified() {
		long t = 0;
		for (XFile f : new XFile[] { cga, vcga, cgb, rpk }) {
			final File file = f == null ? null : XFile.getFile(f);
			if (file != null)
				t = Math.max(t, file.lastModified());
		}
		return t;
	}

	public boolean exists() {
		return getXFile() != null && getXFile().exists();
	}

	public String getName() {
		return getXFile().getName();
	}

	public IPath getFullPath() {
		return getXFile().getFullPath();
	}

	public IFile getIFile() {
		return (IFile) XFile.getIResource(getXFile());
	}

	public URI getLocationURI() {
		return getXFile().getLocationURI();
	}
}
