/*
 * Tests exporting rule packages through ScriptInterfaceRPK.exportRPK, run the way a script runs
 * it, and read the resulting 7z archive with Commons Compress. The tests check which entries are
 * packaged, how the resolve map maps workspace and package paths, the error messages that stop an
 * export, and the ArcGIS Pro compatibility rule.
 */
package com.talmetra.cga;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.cgac.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class ExportRPKTest {
	/**
	 * A version line placed before each rule file's text.
	 */
	static final String V = "version \"2023.0\"\n";
	final Display display = Display.getDefault(); // the main thread is the SWT thread

	/** The file entries of a package. */
	static Set<String> entries(File rpk) throws IOException {
		final Set<String> r = new TreeSet<>();
		// Directory entries are skipped, so only file names are compared.
		try (SevenZFile z = SevenZFile.builder().setFile(rpk).get()) {
			for (SevenZArchiveEntry e : z.getEntries())
				if (!e.isDirectory())
					r.add(e.getName());
		}
		return r;
	}

	static RPKExportSettings settings(String ruleFile, File rpk) {
		final RPKExportSettings s = new RPKExportSettings();
		s.ruleFile = ruleFile;
		s.file = rpk.getPath();
		return s;
	}

	/** exportRPK as a script runs it. */
	static void export(RPKExportSettings s) throws Exception {
		// The script host wraps failures in an ExecutionException; the cause is rethrown so
		// assertThrows sees the export's own IOException.
		try {
			TestHost.script(() -> {
				ScriptInterfaceRPK.exportRPK(s);
				return null;
			});
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	@Test
	void exportPackagesRulesAssetsAddedFilesAndResolveMap() throws Exception {
		// A second project whose file is added to the package from outside the rule's project.
		TestHost.project("expOther", "assets/tex.png", "png");
		final IProject p = TestHost.project("expMain",
				"rules/main.cga", V + "import lib : \"lib.cga\"\n@StartRule\nLot --> i(\"box.obj\") lib.X\n",
				"rules/lib.cga", V + "X --> NIL\n", "assets/box.obj", "mtllib box.mtl\nv 0 0 0\n", "assets/box.mtl", "map_Kd boxtex.png\n",
				"assets/boxtex.png", "png", "assets/unused.obj", "v 0 0 0\n", "extra/readme.txt", "r", "extra/sub/data.bin", "d");
		// Present in every package: the resolve map plus the compiled .cgb of the start rule file
		// and of the lib.cga it imports.
		final Set<String> cgbs = Set.of(Application.RESOLVE_MAP, "bin/rules/main.cgb", "bin/rules/lib.cgb");

		// with source files, into the project: the package becomes a workspace file
		final File inner = TestHost.file(p, "extra/inner.rpk");
		RPKExportSettings s = settings("rules/main.cga", inner);
		// With source files, both .cga files are packaged next to the compiled ones.
		s.setIncludeSourceFiles(true);
		export(s);
		final Set<String> expected = new TreeSet<>(cgbs);
		expected.addAll(Set.of("rules/main.cga", "rules/lib.cga"));
		assertEquals(expected, entries(inner));
		assertTrue(p.getFile("extra/inner.rpk").exists());

		// without source files; the asset named in the rule with the files it loads, a folder (holding that package) and
		// another project's file
		final File rpk = File.createTempFile("main", ".rpk");
		s = settings("rules/main.cga", rpk);
		// Automatic adding pulls in box.obj named in the rule, its .mtl and the texture that .mtl
		// names, but not unused.obj.
		s.setAddFilesAutomatically(true);
		s.addFile("extra");
		// A bare name is taken relative to the rule's project, as the next assertion shows with
		// "/expMain/extra".
		s.addFile("/expOther/assets/tex.png");
		assertEquals(Set.of("/expMain/extra", "/expOther/assets/tex.png"), Set.of(s.listFiles()));
		export(s);
		expected.clear();
		expected.addAll(cgbs);
		// The folder is packaged with the inner package from the first export, and the other
		// project's file goes under ".ws/" plus its workspace path.
		expected.addAll(Set.of("assets/box.obj", "assets/box.mtl", "assets/boxtex.png", "extra/readme.txt", "extra/sub/data.bin", "extra/inner.rpk", ".ws/expOther/assets/tex.png"));
		assertEquals(expected, entries(rpk));

		final Map<String, String> m = Application.readResolveMap(rpk);
		// Both the package-relative key and the workspace-absolute key of an asset resolve to the
		// same entry, but a compiled file resolves only by its package-relative key.
		assertEquals("assets/box.obj", m.get("assets/box.obj"));
		assertEquals("assets/box.obj", m.get("/expMain/assets/box.obj"));
		assertEquals("bin/rules/main.cgb", m.get("bin/rules/main.cgb"));
		assertFalse(m.containsKey("/expMain/bin/rules/main.cgb"));
		assertEquals(".ws/expOther/assets/tex.png", m.get("/expOther/assets/tex.png"));
		// the package inside the package: its entries resolve into it
		assertEquals("jar:extra/inner.rpk!/rules/lib.cga", m.get("extra/inner.rpk/rules/lib.cga"));
		assertEquals("jar:extra/inner.rpk!/bin/rules/main.cgb", m.get("/expMain/extra/inner.rpk/bin/rules/main.cgb"));
	}

	@Test
	void exportStopsOnNonRuleFilesAndVerifyProblems() throws Exception {
		// Three broken rule files: one without @StartRule, one with a syntax error, and one with a
		// misspelled annotation.
		TestHost.project("expErr", "rules/none.cga", V + "Lot --> X\n", "rules/bad.cga", V + "@StartRule\nLot --> X(\n", "rules/typo.cga", "@Sumary(\"s\")\n" + V + "@StartRule\nLot --> X\n", "assets/box.obj", "v 0 0 0\n");
		// A new temporary folder, so the last assertion can prove that no failed export wrote the
		// file.
		final File rpk = new File(Files.createTempDirectory("exp").toFile(), "x.rpk");
		for (String f : new String[] { "assets/box.obj", "rules/missing.cga" })
			assertEquals("Not a rule file: '" + f + "'", assertThrows(IOException.class, () -> export(settings(f, rpk))).getMessage());
		assertEquals("Rule file bad.cga contains errors.", assertThrows(IOException.class, () -> export(settings("rules/bad.cga", rpk))).getMessage());
		assertEquals("No start rule found. Annotate a single rule with @StartRule in none.cga.",
				assertThrows(IOException.class, () -> export(settings("rules/none.cga", rpk))).getMessage());
		assertEquals("Annotation @Sumary is misspelled; did you mean @Summary?",
				assertThrows(IOException.class, () -> export(settings("rules/typo.cga", rpk))).getMessage());
		assertFalse(rpk.exists());
	}

	@Test
	void proCompatibilityWantsAnInputAnnotationOnTheStartRule() throws Exception {
		// plain.cga has no input annotation on its start rule; pro.cga has @InPolygon.
		TestHost.project("expPro", "rules/plain.cga", V + "@StartRule\nLot --> X\n", "rules/pro.cga", V + "@StartRule\n@InPolygon\nLot --> X\n");
		final File rpk = File.createTempFile("pro", ".rpk");
		final RPKExportSettings s = settings("rules/plain.cga", rpk);
		s.setCompatibility(RPKExportSettings.Compatibility.ARCGIS_PRO);
		// The expected text is built from the same I18N entry the exporter uses.
		assertEquals(I18N.PRO_REQUIRED_ANNOTATION.value("@InMesh, @InPolygon, @InLine, @InPoint", "@InPolygon"),
				assertThrows(IOException.class, () -> export(s)).getMessage());
		// The same settings are reused; only the rule file changes, and the export then succeeds.
		s.ruleFile = "rules/pro.cga";
		export(s);
		assertTrue(entries(rpk).contains("bin/rules/pro.cgb"));
	}
}
