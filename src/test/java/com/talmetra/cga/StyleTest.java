/*
 * Tests writing styles into a rule file from a shape's user values. Creating a style appends a
 * style block to the CGA source, switches the shape to that style and clears the shape's user
 * values. Deleting a style rewrites the source, and undo restores the previous style choice.
 * Deleting a parent style comments out its child's extends clause, leaving Default as the parent.
 * Each test calls setUp first with its own project name.
 */
package com.talmetra.cga;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;

import java.util.List;

import org.corebounce.operations.OperationManager;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

class StyleTest {
	/**
	 * The text has two styles, the implicit Default and Tall; the expected file contents below are
	 * RULES with text appended or cut.
	 */
	static final String RULES = """
			version "2023.0"
			@Range(min=0, max=100)
			attr height = 10
			@DisplayName("Roof shape")
			attr roof = "flat"
			Lot --> extrude(height) X.

			@Description("tall ones")
			style Tall
			attr height = 40
			""";

	private IProject project;
	private CESingleDerivableSource shape;
	private CERuleFile ruleFile;
	/**
	 * The first attribute list of the rule file, whose rows setUp gives user values.
	 */
	private CGAAttributeList list;

	/** A shape with the rule file and the user values height 25 and roof "gable". */
	private void setUp(String name) throws Exception {
		project = TestHost.project(name, "rules/s.cga", RULES);
		shape = TestHost.shape("lot", 0, 0, 10);
		// The lambda returns null only because script takes a Callable.
		TestHost.script(() -> {
			ScriptInterfaceCGA.assignRuleFile(shape, "s.cga", true);
			return null;
		});
		ruleFile = CERuleFile.getRuleFile(shape);
		list = ruleFile.getAttributeLists()[0];
		// Rows 0 and 2 are height and roof, as the style text written later shows; the double 25.0
		// is written as "25.0".
		list.get().get(0).setSourceAndValue(shape, CEObjectAttributeMap.USER_UUID, 25.0);
		list.get().get(2).setSourceAndValue(shape, CEObjectAttributeMap.USER_UUID, "gable");
	}

	private String style() {
		return CGAAttributeList.getStyle(shape, list.getInfo());
	}

	@Test
	void createAndDeleteStyle() throws Exception {
		setUp("styles");
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// The name "Big one" becomes Big_one with its space replaced, and with parent Default no
		// extends clause is written. The description goes into an @Description line, and two
		// newlines separate the new block from the old text.
		CGAUtilities.createStyle(new IAttributeSourceProvider[] { shape }, list, shape, "big ones", "Big one", "Default", model);
		assertEquals(RULES + "\n\n@Description(\"big ones\")\nstyle Big_one\nattr height = 25.0\nattr roof = \"gable\"\n", TestHost.text(project, "rules/s.cga"));
		assertEquals("Big_one", style());
		// Once the values have moved into the style, no row has an attribute source left on the
		// shape, so each lookup gives null; the row name is the failure message.
		for (CGAAttributeRow r : list.get()) // the user values went into the style
			assertNull(CEModelUtilities.getAttributeSource(shape, r.getNameWithPrefix(), model.getAttributeMap()), r.getName());
		assertEquals(List.of("Default", "Tall", "Big_one"), ruleFile.getInfo().getDeclaredStyles());

		CGAUtilities.deleteStyle(ruleFile, "Big_one");
		// Deleting removes the block but leaves the two newlines added before it.
		assertEquals(RULES + "\n\n", TestHost.text(project, "rules/s.cga"));
		assertEquals(List.of("Default", "Tall"), ruleFile.getInfo().getDeclaredStyles());
	}

	@Test
	void derivedStyleUndoAndParentDeleted() throws Exception {
		setUp("derived");
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// a name with a letter outside ASCII
		CGAUtilities.createStyle(new IAttributeSourceProvider[] { shape }, list, shape, "", "Höhe", "Tall", model);
		assertEquals(RULES + "\n\nstyle H_he extends Tall\nattr height = 25.0\nattr roof = \"gable\"\n", TestHost.text(project, "rules/s.cga"));
		assertEquals("Tall", ruleFile.getInfo().getParentStyle("H_he"));
		assertArrayEquals(new String[] { "Default", "H_he" }, CGAUtilities.getBaseStyles(ruleFile, "H_he"));
		assertEquals("H_he", style());
		// Undo brings the shape back to Default, while the H_he block stays in the file, as the
		// text expected after deleting Tall still shows.
		OperationManager.undo();
		assertEquals("Default", style());

		// Deleting Tall cuts RULES from its @Description on and comments out H_he's extends
		// clause, so getParentStyle reports Default.
		CGAUtilities.deleteStyle(ruleFile, "Tall");
		assertEquals(RULES.substring(0, RULES.indexOf("@Desc")) + "\n\nstyle H_he //extends Tall\nattr height = 25.0\nattr roof = \"gable\"\n", TestHost.text(project, "rules/s.cga"));
		assertEquals("Default", ruleFile.getInfo().getParentStyle("H_he"));
	}
}
