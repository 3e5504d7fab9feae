// Stand-in for the Eclipse workbench, the host of this plug-in, which does not run here: only what the library calls.
package org.eclipse.ui.plugin;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;

public abstract class AbstractUIPlugin {
	/**
	 * Finds the path, less its $nl$/ prefix, among the plug-in's own files on the class path, as
	 * the bundle would. Null when there is no such file.
	 */
	public static ImageDescriptor imageDescriptorFromPlugin(String pluginId, String imageFilePath) {
		String path = imageFilePath.startsWith("$nl$/") ? imageFilePath.substring(5) : imageFilePath;
		URL url = AbstractUIPlugin.class.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}
}
