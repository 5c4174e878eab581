/*
 * Checks what is read from compiled CGA rule files. This covers the info map returned for a rule
 * file name, the annotations, imports and line numbers of a rule file, and the attribute rows
 * shown for a shape with their values and sources. It also checks that missing or broken rule
 * files give no info. MAIN and LIB are written into a test project, with MAIN importing LIB under
 * the prefix lib, and several tests assign MAIN to a shape and read rows and evaluation results
 * back.
 */
package com.talmetra.cga;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

class RuleInfoTest {
	/**
	 * Holds grouped, ordered, ranged, enum, hidden, boolean and array attributes, a rule that
	 * spans two lines, rules with typed and untyped parameters, both kinds of comment, and a
	 * second style that overrides height.
	 */
	static final String MAIN = """
			version "2023.0"
			@Summary("A lot with a building")
			@Tags("test", "building")
			import lib : "lib.cga"

			@Group("Building", 1) @Order(2) @Range(min=0, max=100)
			attr height = 10
			@Group("Building", 1) @Order(1)
			@Enum("flat", "gable")
			attr roof = "flat"
			@Group("Look", 2) @Description("Facade texture")
			attr tex = "assets/facade.jpg"   // a comment
			attr visible = true
			@Hidden
			attr seed = 0.5
			attr widths = [1, 2.5]

			@StartRule
			Lot --> extrude(height)
			    Mass
			Mass(float h, s) --> comp(f) { top : lib.Roof | side : Facade("x") }
			/* a block
			   comment */
			Facade(s) --> texture(tex) X.

			style Tall extends Default
			attr height = 40
			""";
	/**
	 * An attribute appended at the end of this text comes after style Red and so belongs to Red.
	 */
	static final String LIB = """
			attr color = "#ff0000"
			Roof --> color(color) X.
			style Red
			""";

	@Test
	void ruleFileInfo() throws Exception {
		final IProject project = TestHost.project("ruleinfo", "rules/main.cga", MAIN, "rules/lib.cga", LIB);
		// The rule file is found by its name alone, without its folder.
		final Map<String, Object> info = TestHost.script(() -> ScriptInterfaceCGA.getRuleFileInfo("main.cga"));
		// Names carry their style as Style$name and imported ones the lib. prefix; numeric
		// annotation values come back as doubles (1 as 1.0); untyped parameters report unknown; a
		// Default style is listed although MAIN never declares it.
		assertEquals("{annotations=[{@Summary=[(null, A lot with a building)]}, {@Tags=[(null, test), (null, building)]}], "
				+ "styles=[{annotations=[], name=Default, parameters=[], type=null}, {annotations=[], name=Tall, parameters=[], type=null}], attributes=["
				+ "{annotations=[{@Group=[(null, Building), (null, 1.0)]}, {@Order=[(null, 2.0)]}, {@Range=[(min, 0.0), (max, 100.0)]}], name=Default$height, parameters=[], type=float}, "
				+ "{annotations=[{@Group=[(null, Building), (null, 1.0)]}, {@Order=[(null, 1.0)]}, {@Enum=[(null, flat), (null, gable)]}], name=Default$roof, parameters=[], type=string}, "
				+ "{annotations=[{@Group=[(null, Look), (null, 2.0)]}, {@Description=[(null, Facade texture)]}], name=Default$tex, parameters=[], type=string}, "
				+ "{annotations=[], name=Default$visible, parameters=[], type=bool}, {annotations=[{@Hidden=[]}], name=Default$seed, parameters=[], type=float}, "
				+ "{annotations=[], name=Default$widths, parameters=[], type=float[]}, {annotations=[], name=Tall$height, parameters=[], type=float}], "
				+ "rules=[{annotations=[{@StartRule=[]}], name=Default$Lot, parameters=[], type=shape}, "
				+ "{annotations=[], name=Default$Mass, parameters=[{annotations=[], name=h, type=float}, {annotations=[], name=s, type=unknown}], type=shape}, "
				+ "{annotations=[], name=Default$Facade, parameters=[{annotations=[], name=s, type=unknown}], type=shape}], "
				+ "imports=[{styles=[{annotations=[], name=Default, parameters=[], type=null}, {annotations=[], name=Red, parameters=[], type=null}], "
				+ "attributes=[{annotations=[], name=Default$lib.color, parameters=[], type=string}], rules=[{annotations=[], name=Default$lib.Roof, parameters=[], type=shape}], "
				+ "importedStyles=[Default, Red], importPrefix=lib}]}", info.toString());

		final CERuleFile rf = CERuleFile.get(project.getFile("rules/main.cga"));
		final RuleFileInfo ri = rf.getInfo();
		assertEquals("A lot with a building", Annotation.getSummary(ri));
		assertArrayEquals(new String[] { "test", "building" }, Annotation.getTags(ri));
		// Imports are held in an annotation whose three parameters are the prefix, the path and
		// the imported styles joined by semicolons.
		final Annotation imports = ri.getAnnotation("_$IMPORTS");
		assertEquals(List.of("lib", "lib.cga", "Default;Red"), List.of(imports.getParam(0).evalStr(), imports.getParam(1).evalStr(), imports.getParam(2).evalStr()));
		assertEquals("Default", rf.getImport("lib").getParentStyle("Red"));
		assertEquals(20, rf.getLineNumberOneBased(0, 2)); // Lot's second line
	}

	@Test
	void attributeRows() throws Exception {
		TestHost.project("rows", "rules/main.cga", MAIN, "rules/lib.cga", LIB);
		final CESingleDerivableSource shape = TestHost.shape("lot", 0, 0, 10);
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		TestHost.script(() -> {
			ScriptInterfaceCGA.assignRuleFile(shape, "main.cga", true);
			return null;
		});
		// One list for the rule file itself and one for its import, in that order.
		final CGAAttributeList[] lists = CERuleFile.getRuleFile(shape).getAttributeLists();
		assertEquals("[main, lib]", List.of(lists).toString());
		final List<String> rows = new ArrayList<>();
		for (CGAAttributeList l : lists)
			for (CGAAttributeRow r : l.get())
				rows.add(r instanceof CGAAttributeGroup ? r.getName() + ":" : r.getNameWithStyle() + "=" + r.getValueString(shape) + " " + source(r, shape, model)
						+ (l.isVisible(new IAttributeSourceProvider[] { shape }, r) ? "" : " (other style)"));
		// Within Building, roof precedes height because of their Order values 1 and 2; Tall's
		// height is listed but not visible on a Default shape, and the hidden seed is not among
		// the rows.
		assertEquals("[Building:, Default$roof=flat Rule, Default$height=10.0 Rule, Look:, Default$tex=assets/facade.jpg Rule, Tall$height=40.0 Rule (other style), "
				+ "Default$visible=true Rule, Default$widths=[1.0,2.5] Rule, Default$lib.color=#ff0000 Rule]", rows.toString());
		// Hidden attributes are kept apart, shown as name:type.
		assertEquals("[seed:float]", lists[0].getHiddenAttributes().toString());
		final CGAAttributeRow roof = lists[0].get().get(1), height = lists[0].get().get(2);
		assertEquals(new Annotation.FloatRange(0, 100, 0, true), height.getAnnotationFloatRange());
		assertEquals(List.of("flat", "gable"), roof.getEnumRange().values());

		// a user value: the row's value and source, what generation is passed, what evaluation answers
		height.setSourceAndValue(shape, CEObjectAttributeMap.USER_UUID, 25.0);
		assertEquals("25.0 User", height.getValueString(shape) + " " + source(height, shape, model));
		final CEModelGenerateContext ctx = new CEModelGenerateContext(model, shape);
		final MegaMap mm = new MegaMap();
		// The first map holds height alone, so roof and the other attributes that keep rule values
		// are not passed.
		ctx.fillDerivationAttributes(ctx.getRuleFile(shape), mm, shape);
		mm.close();
		assertEquals(Map.of("height", 25.0), mm.get(0));
		final EvalCache cache = EvalCache.getDefault();
		assertEquals(25.0, cache.eval(shape, "Default$height"));
		assertEquals("flat", cache.eval(shape, "Default$roof"));
		cache.getMaps(new IDerivable[] { shape })[0].put("Default$roof", "cached");
		assertEquals("cached", cache.eval(shape, "Default$roof")); // answered from the cache, not evaluated again

		// back to the rule's value
		height.setValue(shape, height.getDefaultValueLabel());
		assertEquals("10.0 Rule", height.getValueString(shape) + " " + source(height, shape, model));
	}

	private static String source(CGAAttributeRow r, IAttributeSourceProvider shape, CEModel model) {
		// The source is looked up by the prefixed attribute name in the model's attribute map,
		// then turned into a label such as Rule or User.
		return r.getSourceLabel(model, CEModelUtilities.getAttributeSource(shape, r.getNameWithPrefix(), model.getAttributeMap()));
	}

	@Test
	void missingAndBrokenRuleFiles() throws Exception {
		// ok compiles, and b1 to b6 each break differently: an unclosed parenthesis, a line that
		// is no rule, an unknown parent style, a missing import, an unclosed annotation and an
		// unclosed block comment.
		final IProject project = TestHost.project("broken", "rules/ok.cga", "attr a = 1\nLot --> X.\n", "rules/lib.cga", LIB,
				"rules/b1.cga", "attr a = (1\n", "rules/b2.cga", "Lot --> X.\nthis is no rule\n", "rules/b3.cga", "style A extends Nope\n",
				"rules/b4.cga", "import m : \"missing.cga\"\n", "rules/b5.cga", "@Range(0, 1\nattr a = 1\n", "rules/b6.cga", "/* open\nattr a = 1\n");
		// A name that matches no rule file gives null rather than an exception.
		assertNull(TestHost.script(() -> ScriptInterfaceCGA.getRuleFileInfo("nothing.cga")));
		for (String b : new String[] { "b1", "b2", "b3", "b4", "b5", "b6" }) {
			assertNull(TestHost.script(() -> ScriptInterfaceCGA.getRuleFileInfo(b + ".cga")), b);
			assertNull(CERuleFile.get(project.getFile("rules/" + b + ".cga")).getInfo(), b);
		}
		// a rule file that stops compiling loses its compiled file and info; once mended it has them again
		final IFile ok = project.getFile("rules/ok.cga");
		assertNotNull(TestHost.script(() -> ScriptInterfaceCGA.getRuleFileInfo("ok.cga")));
		ok.setContents(new ByteArrayInputStream("attr a = 1\nLot --> X(\n".getBytes(StandardCharsets.UTF_8)), true, false, null);
		assertNull(TestHost.script(() -> ScriptInterfaceCGA.getRuleFileInfo("ok.cga")));
		// The failed compile also removed the compiled file under bin.
		assertFalse(TestHost.file(project, "bin/rules/ok.cgb").exists());
		ok.setContents(new ByteArrayInputStream("import lib : \"lib.cga\"\nattr b = 2\nLot --> X.\n".getBytes(StandardCharsets.UTF_8)), true, false, null);
		// The mended file's own attribute b comes first among the info's attributes.
		assertEquals("Default$b", CERuleFile.get(ok).getInfo().getAttributes().get(0).getFQName());
		// an edit of the file it imports is seen too, once the rule is compiled again and the workspace reports it
		final Supplier<String> imported = () -> CERuleFile.get(ok).getImport("lib").getAttributes().stream().map(a -> a.getFQName()).toList().toString();
		assertEquals("[Default$lib.color]", imported.get());
		project.getFile("rules/lib.cga").setContents(new ByteArrayInputStream((LIB + "attr size = 2\n").getBytes(StandardCharsets.UTF_8)), true, false, null);
		// The appended size follows style Red in lib.cga, so it is named Red$lib.size.
		GenerateTest.await(() -> imported.get().equals("[Default$lib.color, Red$lib.size]"));
	}
}
