package com.torvevia.bimodeler.bigf;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * This class provides access to the plugin's icons.
 * Icons are grouped in nested classes named after their resource folder.
 * e.g. Icons.Misc.CLEAR gives access to icons/Misc/Clear.png.
 * <p><u><b>Note:</b></u> clients of this class MUST call {@link #dispose() dispose} when images in
 * this provider are no longer needed otherwise resources will be leaked.</p>
 * 
 */
public final class Icons {
  
  /**
   * Bundle id used both to resolve icon resources and to route log entries to this bundle's log.
   */
  private static final String PLUGIN_ID = "com.torvevia.bimodeler.bigf";
  
  public static final class Misc {
    
    private Misc() {}
    
    /**
     * Descriptors are built when Misc is first loaded; a missing resource yields the missing-image
     * descriptor, never null.
     */
    public static final ImageDescriptor CLEAR = getImageDescriptor("$nl$/icons/Misc/Clear.png");
    public static Image getClear(final boolean isPooled) {
      return getPooledImage(isPooled, CLEAR);
    }
    
    public static final ImageDescriptor FILTER = getImageDescriptor("$nl$/icons/Misc/Filter.png");
    public static Image getFilter(final boolean isPooled) {
      return getPooledImage(isPooled, FILTER);
    }
    
    public static final ImageDescriptor FILTERED = getImageDescriptor("$nl$/icons/Misc/Filtered.png");
    public static Image getFiltered(final boolean isPooled) {
      return getPooledImage(isPooled, FILTERED);
    }
    
    public static final ImageDescriptor FIND = getImageDescriptor("$nl$/icons/Misc/Find.png");
    public static Image getFind(final boolean isPooled) {
      return getPooledImage(isPooled, FIND);
    }
    
    public static final ImageDescriptor FORBIDDEN = getImageDescriptor("$nl$/icons/Misc/Forbidden.png");
    public static Image getForbidden(final boolean isPooled) {
      return getPooledImage(isPooled, FORBIDDEN);
    }
    
    
  }
  

  /**
   * Keyed by descriptor, so each pooled icon has at most one live Image; entries stay until
   * dispose() is called.
   */
  private static final Map<ImageDescriptor, Image> registry = new HashMap<ImageDescriptor, Image>();
  
  
  /** Private constructor to forbid instantiation. */
  private Icons() {}

  
  //######################
  //# METHODS (STATICS)
  //######################
  
  /**
   * Gets pooled image from given pooling mode and descriptor.
   * @param isPooled Pooling mode
   *  <p><ul>
   *  <li><b><code>true</code></b> image pooled: all created images are stored in an internal registry.</li>
   *  <li><b><code>false</code></b> image not pooled: a new image is created by <code>getImage()</code> 
   *  and never stored in the registry.</li>
   *  </ul></p>
   * @param descriptor Image descriptor used to obtain a Image resource
   * @return Created image, or the missing image if loading failed.
   */
  private static Image getPooledImage(final boolean isPooled, final ImageDescriptor descriptor) {
    // Pooled images belong to the registry and are released only by dispose(); non-pooled images
    // belong to the caller, who must dispose them.
    Image image = null;
    if (isPooled) {
      image = registry.get(descriptor);
      // An image disposed outside dispose() is logged and replaced with a fresh one instead of
      // being handed out dead.
      if ((image == null) || (image.isDisposed())) {
        if (image != null) {
          log("Image disposed : "+descriptor, null);
        }
        image = getImage(descriptor);
        registry.put(descriptor, image);
      }
    } else {
      image = getImage(descriptor);
    }
    return image;
  }
  
  /**
   * Gets image descriptor from given resource path
   * @param path Path (relative to plugin's ns) of the resource
   * @return Image descriptor resulting of given resource.
   */
  private static ImageDescriptor getImageDescriptor(final String path) {
    return getImageDescriptor(path, true);
  }
  
  /**
   * Gets image descriptor from given resource path
   * @param path Path (relative to plugin's ns) of the resource
   * @param log <code>true</code> will write an error log message when requested image is not found.
   * @return Image descriptor resulting of given resource.
   */
  private static ImageDescriptor getImageDescriptor(final String path, final boolean log) {
    Exception exception = null;
    ImageDescriptor descriptor = null;
    
    // Both an exception and a null result fall back to the missing-image descriptor, so callers
    // always get a usable descriptor.
    try {
      descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
    } catch (Exception e) {
      exception = e;
    }
    
    if (descriptor == null) {
      if (log) {
        log("Image not found : " + path, exception);
      }
      descriptor = ImageDescriptor.getMissingImageDescriptor();
    }
    return descriptor;
  }
  
  /**
   * Gets image resource from given image descriptor
   * @param imageDescriptor
   * @return A new image resource from given descriptor
   */
  private static Image getImage(final ImageDescriptor imageDescriptor) {
    Exception exception = null;
    Image image = null;
    
    try {
      image = imageDescriptor.createImage();
    } catch (Exception e) {
      exception = e;
    }
    
    // The fallback is a new Image each time, so ownership stays the same as for a normally loaded
    // image.
    if (image == null) {
      log("Image can't be loaded : " + imageDescriptor, exception);
      image = ImageDescriptor.getMissingImageDescriptor().createImage();
    }
    
    return image;
  }
  
  /**
   * Disposes all image stored in the icon provider.
   * <p><u><b>Note:</b></u> images not registered (because not pooled) are not disposed by this method.
   */
  public static void dispose() {
    // Only registry entries are disposed; afterwards pooled requests create new images again.
    for (final Map.Entry<ImageDescriptor, Image> entry : registry.entrySet()) {
      entry.getValue().dispose();
    }
    registry.clear();
  }
  
  /**
   * Logs a message of the Icon plugin.
   * @param message Message to log
   * @param exception Exception that caused error (can be null)
   */
  private static void log(final String message, final Throwable exception) {
    // Every message is logged at ERROR severity with code 0, including the disposed-image notice.
    IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, 0, message, exception);
    Platform.getLog(Platform.getBundle(PLUGIN_ID)).log(status);
  }
  
}
