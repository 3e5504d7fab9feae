// Stand-in for the Eclipse workbench, the host of this plug-in, which does not run here: only what the library calls.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchWindow {
	/**
	 * The display's active shell.
	 */
	default Shell getShell() {
		return Display.getDefault().getActiveShell();
	}
}
