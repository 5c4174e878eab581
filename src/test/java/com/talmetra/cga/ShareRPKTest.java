/*
 * Tests the package dialog that shares a rule file as an rpk. It checks the item properties
 * derived from the rule, the options and warnings, the package contents, and how edited properties
 * are written back into the rule's annotations. It also copies an existing package and uploads it
 * to a local portal. Each test drives the dialog directly through open, edits to its properties
 * and finish.
 */
package com.talmetra.cga;

import static com.talmetra.cga.ExportRPKTest.V;
import static com.talmetra.cga.ExportRPKTest.entries;
import static org.junit.jupiter.api.Assertions.*;

import com.esri.agol.common.LocalPortal;
import com.esri.agol.common.PackageDialog;
import com.esri.cgac.Application;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class ShareRPKTest {
	final Display display = Display.getDefault(); // the dialog runs on the SWT thread

	@Test
	void shareDialogPackagesARuleAndWritesChangedPropertiesBack() throws Exception {
		final IProject p = TestHost.project("shareCga", "rules/a.cga", V + "@Summary(\"Old\")\n@Tags(\"t1\",\"t2\")\n\n@StartRule\nLot --> i(\"box.obj\")\n",
				"assets/box.obj", "v 0 0 0\n", "assets/unused.obj", "v 0 0 0\n");
		final PackageDialog d = new PackageDialog(p.getFile("rules/a.cga"), null, null);
		assertEquals("", d.open());
		final Map<String, Object> props = d.getItemProps();
		// Title and file name come from the rule file's name, the snippet and tags from its
		// @Summary and @Tags.
		assertEquals("a", props.get("title"));
		assertEquals("a.rpk", props.get("name"));
		assertEquals("Old", props.get("snippet"));
		assertArrayEquals(new String[] { "t1", "t2" }, (String[]) props.get("tags"));
		// Only the asset the rule uses is added; unused.obj is left out.
		assertArrayEquals(new String[] { "/shareCga/assets/box.obj" }, (String[]) props.get("__addFiles"));

		assertTrue(d.check(I18N.INCLUDE_CGA_SOURCE_CODE.value(), true));
		assertEquals(Boolean.TRUE, props.get("__incSrc"));
		assertEquals("", d.getWarnings());
		assertTrue(d.check(I18N.CHECK_PRO_COMPATIBILITY.value(), true));
		// Including source adds no warning; the compatibility check does.
		assertEquals(I18N.PRO_REQUIRED_ANNOTATION.value("@InMesh, @InPolygon, @InLine, @InPoint", "@InPolygon"), d.getWarnings());

		props.put("snippet", "New");
		props.put("description", "Use it");
		// With update on, finish writes the edited description and snippet back into a.cga as
		// @Usage and @Summary, replacing the old summary.
		d.setUpdateFile(true);
		final File rpk = File.createTempFile("share", ".rpk");
		d.setPackageFile(rpk);
		d.finish(false);
		// Holds the resolve map, the compiled rule, its source (since source was included) and the
		// used asset.
		assertEquals(Set.of(Application.RESOLVE_MAP, "bin/rules/a.cgb", "rules/a.cga", "assets/box.obj"), entries(rpk));
		final String text = TestHost.text(p, "rules/a.cga");
		assertTrue(text.startsWith(V + "@Usage(\"Use it\")\n@Summary(\"New\")\n"), text);
		assertFalse(text.contains("Old"), text);
		assertTrue(text.contains("@Tags(\"t1\",\"t2\")\n"), text);
	}

	@Test
	void shareDialogCopiesAnExistingPackageAndUploadsToThePortal() throws Exception {
		// the rule imports another, whose compiled file comes first in the package
		final IProject p = TestHost.project("shareRpk", "rules/b.cga", V + "import dec : \"a.cga\"\n@Summary(\"Tower\")\n@StartRule\nLot --> dec.X\n",
				"rules/a.cga", V + "X --> NIL\n");
		// b imports a.cga, so its package also holds a's compiled file.
		PackageDialog d = new PackageDialog(p.getFile("rules/b.cga"), null, null);
		assertEquals("", d.open());
		d.setPackageFile(TestHost.file(p, "b.rpk"));
		d.finish(false);
		final IFile rpk = p.getFile("b.rpk");
		assertTrue(rpk.exists());

		d = new PackageDialog(rpk, null, null);
		assertEquals("", d.open()); // the package's own rule, not the one it imports
		assertEquals("b", d.getItemProps().get("title"));
		assertEquals("Tower", d.getItemProps().get("snippet"));
		final File copy = File.createTempFile("copy", ".rpk");
		d.setPackageFile(copy);
		d.finish(false);
		// Finishing an existing package to another file writes a byte-for-byte copy.
		assertArrayEquals(Files.readAllBytes(rpk.getLocation().toFile().toPath()), Files.readAllBytes(copy.toPath()));

		final LocalPortal portal = new LocalPortal();
		d = new PackageDialog(rpk, portal, null);
		assertEquals("", d.open());
		d.getItemProps().put("snippet", "Shared");
		// finish(true) with a portal puts the package and a properties file into the portal's
		// folder, the edited snippet included.
		d.finish(true);
		assertEquals(entries(copy), entries(new File(portal.folder, "b.rpk")));
		final Properties item = new Properties();
		try (FileReader r = new FileReader(new File(portal.folder, "b.rpk.properties"))) {
			item.load(r);
		}
		assertEquals("b", item.get("title"));
		assertEquals("Shared", item.get("snippet"));
	}
}
