/*
 * Fills the public static String fields below from the same-named keys of the messages resource
 * bundle, once, when the class is first loaded through NLS.initializeMessages.
 */
package com.torvevia.bimodeler.bigf;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  /**
   * Base name of the properties bundle; each key there must match a field name exactly.
   */
  private static final String BUNDLE_NAME = "com.torvevia.bimodeler.bigf.messages"; //$NON-NLS-1$
  public static String DAFO_DLG_PRINTPREVIEW_BTN_CANCEL;
  public static String DAFO_DLG_PRINTPREVIEW_LBL_INITIALIZING;
  public static String DAFO_DLG_PRINTPREVIEW_TITLE;
  public static String DAFO_DLG_PRINTPREVIEW_PROGRESS_PATTERN;
  public static String DAFO_EDT_TBL_FEEDBACK_NORESIZE;
  public static String DAFO_EDT_TBL_TT_INPLACE_SEARCHING_PATTERN;
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {}
}
