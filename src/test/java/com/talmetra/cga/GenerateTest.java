/*
 * Tests model generation through ScriptInterfaceCGA.derive and when shapes are generated again.
 * The first test covers synchronous derive, which returns one context per shape, a start rule the
 * file lacks, asynchronous derive, a custom generate delegate and a failing rule file. The second
 * test covers regeneration on attribute changes inside and outside immediate mode, on shape-tree
 * and edit-object selection, and disposal. Both tests run scripting calls through TestHost.script
 * and use await, which polls a condition while pumping SWT events.
 */
package com.talmetra.cga;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CESelectionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.threads.EXE;
import org.corebounce.ui.IEditObjectsChangedListener.EditObjectMode;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class GenerateTest {
	@Test
	void generateModelsGivesOneModelPerShape() throws Exception {
		TestHost.project("generate", "rules/lot.cga", ShapeRulesTest.LOT);
		final CESingleDerivableSource a = TestHost.shape("a", 0, 0, 10), b = TestHost.shape("b", 20, 5, 8), c = TestHost.shape("c", 40, 0, 10);
		TestHost.script(() -> {
			// All three shapes get the rule file, but c gets a start rule the file does not
			// define.
			ScriptInterfaceCGA.assignRuleFile(List.of(a, b, c), "rules/lot.cga", true);
			ScriptInterfaceCGA.setStartRule(List.of(a, b), "Lot");
			ScriptInterfaceCGA.setStartRule(c, "Nowhere");
			return null;
		});
		// A shape is not set to auto-derive before its first derive; the later assertion shows
		// that derive turns it on.
		assertFalse(ScriptInterfaceCGA.isAutoDerive(a));
		// With these flags derive returns its models at once, one context per shape given.
		final List<Object> models = TestHost.script(() -> ScriptInterfaceCGA.derive(List.of(a, b), true, false));
		assertEquals(2, models.size());
		for (Object o : models) {
			final UIDerivationContext dc = (UIDerivationContext) o;
			final C3DBoundingBox bb = dc.getBoundingBox(), shape = dc.getDerivable().getBoundingBox();
			System.out.printf("generateModels: %s model of %s, render handle %d, box (%s %s %s)-(%s %s %s)%n", dc.getClass().getSimpleName(),
					dc.getDerivable().getLabel(null), dc.getRHandle(), bb.getMinX(), bb.getMinY(), bb.getMinZ(), bb.getMaxX(), bb.getMaxY(), bb.getMaxZ());
			assertTrue(dc.hasRenderHandle());
			// Only the X and Z extents of the model and the shape are compared, so the model's
			// height does not matter.
			assertArrayEquals(new float[] { shape.getMinX(), shape.getMinZ(), shape.getMaxX(), shape.getMaxZ() },
					new float[] { bb.getMinX(), bb.getMinZ(), bb.getMaxX(), bb.getMaxZ() });
			assertTrue(ScriptInterfaceCGA.isModel(dc));
			assertFalse(ScriptInterfaceCGA.isStaticModel(dc));
		}
		assertEquals(Set.of(a, b), Set.of(((UIDerivationContext) models.get(0)).getDerivable(), ((UIDerivationContext) models.get(1)).getDerivable()));
		// Each model gets its own render handle.
		assertNotEquals(((UIDerivationContext) models.get(0)).getRHandle(), ((UIDerivationContext) models.get(1)).getRHandle());
		assertFalse(ScriptInterfaceCGA.isModel(a));
		assertTrue(ScriptInterfaceCGA.isAutoDerive(a));
		final CEModel model = a.getModel();
		await(() -> model.getC3DObjectSet().containsNoViewflags(models.get(1)));

		// a start rule the rule file lacks: success, without a model
		assertEquals(java.util.Collections.singletonList(null), TestHost.script(() -> ScriptInterfaceCGA.derive(c, true, false)));

		// asynchronous: no result, the model arrives later
		final long h = a.getDerivationContext().getRHandle();
		assertNull(TestHost.script(() -> ScriptInterfaceCGA.derive(a, false, true)));
		await(() -> a.getDerivationContext().getRHandle() != h);
		assertNotEquals(h, a.getDerivationContext().getRHandle());

		// the contexts a throttled fire handed on are not handed on again
		final List<Integer> pending = new ArrayList<>();
		// The subclass records the size of the inherited dcs list after each addModel.
		final GenerateJob job = new GenerateJob(new PRTGenerateDelegate<UIDerivationContext>(model.getOrigin(), null) {
			@Override
			public void addModel(GenerateJob j, int i, long m, long o, C3DBoundingBox bb) {
				super.addModel(j, i, m, o, bb);
				pending.add(dcs.size());
			}
		}, model.getUI().getNativeRender(), new CEModelGenerateContext(model, new IDerivable[] { a, b }),
				new EncoderOptionsList(IDerivable.Generate.STD_DERIVE, new Object[0]), null, null, null, true);
		TestHost.script(() -> {
			job.generate(new NullProgressMonitor());
			return null;
		});
		// The first recorded size is 0, so the contexts were drained by the first fire and cannot
		// be handed on twice.
		assertEquals(0, pending.get(0));

		// other failures fail the script
		a.setRuleBase("rules/gone.cga");
		final Exception e = assertThrows(Exception.class, () -> TestHost.script(() -> ScriptInterfaceCGA.derive(a, true, false)));
		// The script's exception carries the commands ExecutionException as its cause.
		assertInstanceOf(ExecutionException.class, e.getCause());
	}

	@Test
	void immediateModeRegeneratesChangedShapes() throws Exception {
		TestHost.project("regenerate", "rules/lot.cga", ShapeRulesTest.LOT);
		final CESingleDerivableSource a = TestHost.shape("a", 0, 0, 10);
		TestHost.script(() -> {
			ScriptInterfaceCGA.assignRuleFile(a, "rules/lot.cga", true);
			ScriptInterfaceCGA.setStartRule(a, "Lot");
			return ScriptInterfaceCGA.derive(a, true, false);
		});
		final UIDerivationContext dc = a.getDerivationContext();
		final long h = dc.getRHandle();
		// Immediate mode is on by default, so an attribute change regenerates the model and the
		// handle changes.
		a.getModel().getAttributeMap().put(a, "height", 20);
		await(() -> dc.getRHandle() != h);

		CGAUtilities.setImmediateMode(false);
		try {
			final long h2 = dc.getRHandle();
			a.getModel().getAttributeMap().put(a, "height", 30);
			// Waits a fixed 300 ms while events are pumped; the handle must stay the same
			// throughout.
			final long end = System.currentTimeMillis() + 300;
			await(() -> System.currentTimeMillis() > end);
			assertEquals(h2, dc.getRHandle(), "no regeneration outside immediate mode");
		} finally {
			// Resets the mode even when the assertion fails, so later tests run in the default
			// mode.
			CGAUtilities.resetImmediateMode();
		}

		final CESingleDerivableSource b = TestHost.shape("b", 20, 0, 10);
		final UIDerivationContext dcB = (UIDerivationContext) TestHost.script(() -> {
			ScriptInterfaceCGA.assignRuleFile(b, "rules/lot.cga", true);
			ScriptInterfaceCGA.setStartRule(b, "Lot");
			return ScriptInterfaceCGA.derive(b, true, false).get(0);
		});
		final CESelectionProvider selection = a.getModel().getSelectionProvider();
		// an object whose shape trees are shown is generated at once
		final long hb1 = dcB.getRHandle();
		selection.setSTObjects(List.of(dcB));
		// Showing shape trees regenerates at once, so no await is needed here.
		assertNotEquals(hb1, dcB.getRHandle());
		selection.setSTObjects(List.of());
		// so is a new edit object; the one before is generated again
		final long ha = dc.getRHandle(), hb = dcB.getRHandle();
		selection.setEditObject(dc, EditObjectMode.LOCALEDITS);
		assertNotEquals(ha, dc.getRHandle());
		final long ha2 = dc.getRHandle();
		selection.setEditObject(dcB, EditObjectMode.LOCALEDITS);
		assertNotEquals(hb, dcB.getRHandle());
		// The previous edit object is regenerated asynchronously, hence the await.
		await(() -> dc.getRHandle() != ha2);
		// a change to another object of the edit object's identity ends the edit mode
		a.getModel().getAttributeMap().put(Derivable.createTransient(b, "Street"), "height", 12);
		await(() -> selection.getEditObject() == null);
		// Clears the selection state so later tests start without an edit object.
		selection.resetEditObjectAndMode();

		// Disposing the shape drops its context and frees the context's render handle.
		a.dispose();
		assertNull(a.getDerivationContext());
		assertTrue(dc.isDisposed());
		assertFalse(dc.hasRenderHandle());
	}

	/** Waits (dispatching UI events on the SWT thread) until done, at most 10 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// When no display exists or it belongs to another thread, the loop only sleeps. On the SWT
		// thread it sleeps 5 ms only when no event was waiting, and the assertion fails after 10
		// s.
		final Display d = EXE.getDisplay();
		for (final long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (d == null || d.getThread() != Thread.currentThread() || !d.readAndDispatch())
				Thread.sleep(5);
		}
	}
}
