// Stand-in for the Eclipse workbench, the host of this plug-in, which does not run here: only what the library calls.
package org.eclipse.ui;

public final class PlatformUI {
	private static final IWorkbench WORKBENCH = new IWorkbench() {
	};

	private PlatformUI() {
	}

	public static IWorkbench getWorkbench() {
		return WORKBENCH;
	}
}
