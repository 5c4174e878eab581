/*
 * Tests how CGA rule files, start rules, attribute sources and seeds are applied to shapes through
 * the script interface and the undoable CGA operations. Each test writes LOT into a project, makes
 * shapes with TestHost and reads the results from the shapes and the model's attribute map. Undo
 * goes through the global OperationManager, so each undo reverses the last committed operation.
 */
package com.talmetra.cga;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelLayer;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.IFunctionAttribute;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.eclipse.core.commands.ExecutionException;
import org.junit.jupiter.api.Test;

class ShapeRulesTest {
	/**
	 * Three visible attributes, a hidden one, and a start rule Lot that leads to Mass.
	 */
	static final String LOT = "version \"2023.0\"\n\nattr height = 10\nattr width = 2\nattr color = \"red\"\n@Hidden\nattr secret = 1\n\n"
			+ "@StartRule\nLot --> Mass\nMass --> X.\n";

	@Test
	void rulesAndStartRulesAreAssignedToShapes() throws Exception {
		TestHost.project("assign", "rules/lot.cga", LOT);
		final CESingleDerivableSource a = TestHost.shape("a", 0, 0, 10), b = TestHost.shape("b", 20, 0, 10);
		TestHost.script(() -> {
			ScriptInterfaceCGA.assignRuleFile(List.of(a, b), "rules/lot.cga", true);
			ScriptInterfaceCGA.setStartRule(List.of(a, b), "Lot");
			return null;
		});
		assertEquals("rules/lot.cga", ScriptInterfaceCGA.getRuleFile(b));
		// The start rule is stored with its style prefix.
		assertEquals("Default$Lot", ScriptInterfaceCGA.getStartRule(a));
		// A path with no file behind it throws and leaves the earlier assignment in place.
		assertThrows(ExecutionException.class, () -> ScriptInterfaceCGA.assignRuleFile(a, "rules/missing.cga", true));
		assertEquals("rules/lot.cga", ScriptInterfaceCGA.getRuleFile(a));
	}

	@Test
	void attributeSourcesComeFromObjectAndLayers() throws Exception {
		TestHost.project("sources", "rules/lot.cga", LOT);
		final CESingleDerivableSource a = TestHost.shape("a", 0, 0, 10);
		final CEModel model = a.getModel();
		final CEModelLayer map = new CEModelLayer(model, "Map");
		// Map offers width and height, the shape's own layer offers height and secret, and the
		// object holds color and height itself.
		map.setFunctionAttribute(offering(false, "width", "height"));
		a.getLayer().setFunctionAttribute(offering(false, "height", "secret"));
		model.getAttributeMap().put(a, "color", "blue");
		model.getAttributeMap().put(a, "height", 5);
		// Sources are settled when the rule file is assigned, so each change to the setup is
		// followed by assign.
		assign(model, a);
		assertEquals(CEObjectAttributeMap.OBJECT_UUID, source(a, "color"), "an object value");
		assertEquals(CEObjectAttributeMap.OBJECT_UUID, source(a, "height"), "an object value wins over the layers");
		assertEquals(map.getUUID(), source(a, "width"), "another layer offers it");
		assertNull(source(a, "secret"), "hidden attributes take no layer source");

		// With the prefer flag on, the own layer's height wins even though the object value 5
		// still stands.
		a.getLayer().setFunctionAttribute(offering(true, "height"));
		assign(model, a);
		assertEquals(a.getLayer().getUUID(), source(a, "height"), "the own layer is preferred to the object value");

		// undo puts back the attributes the shape had before the assignment
		CGAOperations.assignRuleFile(OP.COMMIT, model, new CGAOperations.AssignRuleFileState(model, new IDerivable[] { a }, "rules/other.cga", null));
		assertEquals("rules/other.cga", a.getRuleBase());
		assertNull(source(a, "height"), "a rule file that does not resolve strips the sources");
		assertTrue(OperationManager.undo());
		assertEquals("rules/lot.cga", a.getRuleBase());
		assertEquals(a.getLayer().getUUID(), source(a, "height"));
		assertEquals(5.0, model.getAttributeMap().getFloat(a, "height"));

		// a layer source held as an equal UUID, as a scene read back holds it, gives the layer's value
		final CGAAttributeRow width = CERuleFile.getRuleFile(a).getAttributeLists()[0].get().stream().filter(r -> r.getName().equals("width")).findFirst().get();
		// The UUID is parsed from its text, so it is equal to the layer's UUID but a different
		// object; offering returns the name's length, and width has five letters, giving 5.0.
		CEModelUtilities.setAttributeSource(a, width.getNameWithPrefix(), UUID.fromString(map.getUUID().toString()), model);
		assertEquals(5.0, width.getValue(a));

		// a string array on the object wins over a layer that offers the name
		map.setFunctionAttribute(offering(false, "color"));
		model.getAttributeMap().resizeArray(SimpleType.STR, a.getUUID(), a.getSubObjId(), "color", 1, 2);
		assign(model, a);
		assertEquals(CEObjectAttributeMap.OBJECT_UUID, source(a, "color"));
	}

	@Test
	void seedsAreSetResetAndUndone() throws Exception {
		TestHost.project("seeds", "rules/lot.cga", LOT);
		final CESingleDerivableSource a = TestHost.shape("a", 0, 0, 10), b = TestHost.shape("b", 20, 0, 10);
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		final int seed = ScriptInterfaceCGA.getSeed(a).intValue();
		assertNotEquals(seed, ScriptInterfaceCGA.getSeed(b), "the seed comes from the position");
		TestHost.script(() -> {
			// 7.9 is stored as 7, the fraction dropped.
			ScriptInterfaceCGA.setSeed(List.of(a, b), 7.9);
			return null;
		});
		assertEquals(7, ScriptInterfaceCGA.getSeed(a));
		assertEquals(7, ScriptInterfaceCGA.getSeed(b));
		TestHost.script(() -> {
			ScriptInterfaceCGA.setSeed(a, null);
			return null;
		});
		assertEquals(seed, ScriptInterfaceCGA.getSeed(a), "None resets the seed from the position");

		CGAOperations.setSeed(OP.COMMIT, model, new CGAOperations.SetSeedState(model, new IDerivable[] { a }), 42);
		assertEquals(42, a.getSeed());
		assertTrue(OperationManager.undo());
		assertEquals(seed, a.getSeed());

		// Each shape moves one incSeed step on from its current seed, and one undo restores both.
		CGAOperations.updateSeedAndGenerate(OP.COMMIT, model, new CGAOperations.SetSeedState(model, new IDerivable[] { a, b }));
		assertEquals(CGAOperations.incSeed(seed), a.getSeed());
		assertEquals(CGAOperations.incSeed(7), b.getSeed());
		assertTrue(OperationManager.undo());
		assertEquals(Arrays.asList(seed, 7), Arrays.asList(a.getSeed(), b.getSeed()));

		// incSeed(1): 1 << 12 is 4096, and adding 150889 gives 154985, which is below 714025, so
		// the remainder leaves it unchanged.
		assertEquals(154985, CGAOperations.incSeed(1));
		assertEquals(((5000 << 12) + 150889) % 714025, CGAOperations.incSeed(5000));
	}

	private static void assign(CEModel model, IDerivable d) {
		CGAOperations.assignRuleFile(OP.DO, model, new CGAOperations.AssignRuleFileState(model, new IDerivable[] { d }, "rules/lot.cga", null));
	}

	private static UUID source(IDerivable d, String attr) {
		// Names in the attribute map carry the /ce/rule/ prefix.
		return CEModelUtilities.getAttributeSource(d, "/ce/rule/" + attr, ((CEModel) d.getDerivableSource().getModel()).getAttributeMap());
	}

	/** A layer function offering the given float and string attributes. */
	static IFunctionAttribute offering(boolean preferred, String... names) {
		return new IFunctionAttribute() {
			public Object getAttribute(String name, Type type, IAttributeSourceProvider provider) {
				// Every offered name yields its length as a double, for example 6.0 for height.
				return (double) name.length();
			}

			public String[] getAttributeNames(Type type) {
				// Names are offered only for float and string types; other types get an empty
				// list.
				return type == Type.FLOAT || type == Type.STR ? names : new String[0];
			}

			public boolean preferLayerAttributeConnections() {
				return preferred;
			}
		};
	}
}
