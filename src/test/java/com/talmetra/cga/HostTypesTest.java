package com.talmetra.cga;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cga.shape.CGAShapeLayer;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.List;

import org.corebounce.io.XFile;
import org.corebounce.rcp.IDisposable;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class HostTypesTest {
	@Test
	void exportNamesAreFilteredAndUnique() {
		assertEquals(List.of("Lot1a", "Lot1a_1", "unnamed", "unnamed_1", "x.y-z_2"),
				ModelExportUtilities.extractUniqueNames(List.of("Lot 1a", "Lot/1a", "", "#%&", "x.y-z_2"), '_'));
	}

	@Test
	void hostLoadedTypesKeepTheirContracts() throws Exception {
		TestHost.project("hosttypes");
		final CESingleDerivableSource a = TestHost.shape("a", 0, 0, 10);
		// the legacy layer read from a journal holds no objects and ignores modifications
		final CGAShapeLayer legacy = new CGAShapeLayer(new CEJournal());
		legacy.add(a);
		assertTrue(legacy.getLayerObjects().isEmpty());
		assertEquals("Shapes", a.getLayer().getLabel());
		assertEquals(0, CGAUtilities.findDerivables(new Object[] { legacy }).length);

		// a transient source takes model and label from its layer and generates like a shape
		final CETransientLayerSource t = new CETransientLayerSource(a.getLayer(), new float[] { 0, 0, 0, 0, 0, 5, 5, 0, 0 }, new int[] { 0, 1, 2 }, new int[] { 3 });
		assertSame(a.getModel(), t.getModel());
		assertEquals("Shapes", t.getLabel(null));
		assertTrue(ScriptInterfaceCGA.isModel(TestHost.script(() -> ScriptInterfaceCGA.derive(t, true, false)).get(0)));

		final Derivable d = Derivable.createTransient(a, "Street");
		assertTrue(d.isTransient());
		assertEquals("Street", d.getTypeLabel());

		// a cache evicts its least recently used entry beyond its capacity; a smaller capacity keeps the newest
		final CESingleDerivableSource b = TestHost.shape("b", 20, 0, 10), c = TestHost.shape("c", 40, 0, 10);
		final DCache<String> cache = new DCache<>(2);
		cache.put(a, "a");
		cache.put(b, "b");
		cache.get(a);
		cache.put(c, "c");
		assertEquals(List.of(a, c), List.copyOf(cache.keySet()));
		cache.setCapacity(1);
		assertEquals(List.of(c), List.copyOf(cache.keySet()));
		assertEquals(1, cache.getCapacity());
		cache.dispose();

		// disposing a cache disposes the values it holds
		final boolean[] disposed = new boolean[1];
		final DCache<IDisposable> held = new DCache<>(1);
		held.put(a, () -> disposed[0] = true);
		held.dispose();
		assertTrue(disposed[0]);
	}

	@Test
	void changedRuleFileInvalidatesOcclusionHandles() throws Exception {
		final IFile rule = TestHost.project("occlusion", "rules/lot.cga", ShapeRulesTest.LOT).getFile("rules/lot.cgb");
		final CESingleDerivableSource a = TestHost.shape("a", 0, 0, 10), b = TestHost.shape("b", 20, 0, 10);
		// a .cga rule file: generating after an edit compiles it again
		ScriptInterfaceCGA.assignRuleFile(b, "rules/lot.cga", true);
		TestHost.script(() -> ScriptInterfaceCGA.derive(b, true, false));
		b.setOcclusionHandle(12, 3);
		rule.getParent().getFile(new Path("lot.cga")).appendContents(new ByteArrayInputStream("attr more = 1\n".getBytes()), true, false, null);
		TestHost.script(() -> ScriptInterfaceCGA.derive(b, true, false));
		GenerateTest.await(() -> !b.hasOcclusionHandle());

		// a compiled rule file assigned to the shape
		final java.nio.file.Path cgb = XFile.getFile(CERuleFile.getRuleFile("rules/lot.cga").getCGBFile()).toPath();
		rule.create(Files.newInputStream(cgb), true, null);
		ScriptInterfaceCGA.assignRuleFile(a, "rules/lot.cgb", true);
		a.setOcclusionHandle(11, 3); // as the engine records one
		assertFalse(OcclusionHandles.getInstance().isEmpty());
		rule.setContents(Files.newInputStream(cgb), IResource.FORCE, null); // compiled again
		assertFalse(a.hasOcclusionHandle());
		assertTrue(OcclusionHandles.getInstance().isEmpty());
	}
}
