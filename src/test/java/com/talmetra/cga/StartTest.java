/*
 * Checks that the host has started the plug-in: its bundle is active under the plug-in ID and has
 * dialog settings. It also checks that a change event on the current scene model renews a shape's
 * evaluation cache map and that rule files get the rpk item type for export.
 */
package com.talmetra.cga;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelLayer;
import com.talmetra.cemodel.CEModelProvider;

import java.util.Map;

import org.corebounce.adapters.ChangeCore;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class StartTest {
	@Test
	void hostStartsThePlugIn() throws Exception {
		final IProject project = TestHost.project("start", "rules/a.cga", "version \"2023.0\"\n\n@StartRule\nLot --> X.\n");

		final Activator plugin = Activator.getDefault();
		assertEquals(Activator.ID, plugin.getBundle().getSymbolicName());
		assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
		assertNotNull(plugin.getDialogSettings());

		// the CGA control put the plug-in's change units on the current scene model
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// One polygon of three vertices, given as x, y, z triples.
		final CESingleDerivableSource shape = new CESingleDerivableSource(model, "shape", new float[] { 0, 0, 0, 10, 0, 0, 10, 0, 10 });
		new CEModelLayer(model, "Shapes").add(shape);
		final IDerivable[] derivables = { shape };
		final Map<String, Object> cached = EvalCache.getDefault().getMaps(derivables)[0];
		// The cache hands out the same map until a change event on the shape replaces it.
		assertSame(cached, EvalCache.getDefault().getMaps(derivables)[0]);
		model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, null, shape);
		assertNotSame(cached, EvalCache.getDefault().getMaps(derivables)[0]);

		final CERuleFile ruleFile = CERuleFile.get(project.getFile("rules/a.cga"));
		assertTrue(RPKExportSettings.getItemType(ruleFile) instanceof ItemTypeRPK);
	}
}
