// Stand-in for the Eclipse workbench, the host of this plug-in, which does not run here: only what the library calls.
package org.eclipse.ui.services;

public interface IDisposable {
	void dispose();
}
