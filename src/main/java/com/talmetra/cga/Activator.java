package com.talmetra.cga;

import com.esri.agol.common.IItemType;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// plug-in ID
	public static final String ID = IDUtilities.id(Activator.class);

	// the shared instance
	private static Activator plugin;

	public Log log = Log.get(this);
	
	/**
	 * The constructor
	 */
	public Activator() {
		// Each construction replaces the shared instance.
		setPlugin(this);
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// start-up wiring: CGA control and listener on the scene model, immediate mode, rule package item type
		CGAUtilities.init();
		CGAUtilities.updateImmediateModeCachedValue();
		final ItemTypeRPK itemType = new ItemTypeRPK();
		IItemType.itemTypes.getRegistry().put(itemType.getType(), itemType);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		CERuleFile.stopResmon();
		super.stop(context);
	}

	private static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		if (plugin == null) {
			System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
			// If called before the platform creates the plug-in, an instance is created here so
			// that callers never get null.
			setPlugin(new Activator());
		}

		return plugin;
	}
}
