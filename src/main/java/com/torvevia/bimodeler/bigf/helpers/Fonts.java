/*
 * Caches SWT fonts by face, height and style, and keeps a default face and height read from the
 * system font when the class loads. The default, bold, italic and title getters all pass these
 * defaults to getFont, which creates a font on first request and then returns the cached instance.
 * Changing the default face or height empties the cache without disposing the old fonts, while
 * dispose() disposes every cached font and empties the cache.
 */
package com.torvevia.bimodeler.bigf.helpers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class Fonts
{
    private Fonts()
    {
    }

    /**
     * The key is face, height and style joined by underscores, so Arial at 10 with style 1 is
     * stored under Arial_10_1; the map owns the fonts until dispose().
     */
    private static Map<String, Font> map = new HashMap<>();
    private static String              defaultFontName;
    private static int                 defaultFontHeight;

    static
    {
        initDefaultFont();
    }

    private static void initDefaultFont()
    {
        Display current = Display.getCurrent();

        // With no display on this thread, a temporary Shell is created only to read its font and
        // is disposed right after.
        if (current == null)
        {
            Shell shell = new Shell();
            defaultFontName = shell.getFont().getFontData()[0].getName();
            defaultFontHeight = shell.getFont().getFontData()[0].getHeight();
            shell.dispose();
        }
        else
        {
            // Only the first FontData entry of the system font is used, for both face and height.
            defaultFontName = current.getSystemFont().getFontData()[0].getName();
            defaultFontHeight = current.getSystemFont().getFontData()[0].getHeight();
        }
    }

    /**
     * @return the defaultFontHeight
     */
    public static int getDefaultFontHeight()
    {
        return defaultFontHeight;
    }

    /**
     * @return the defaultFontName
     */
    public static String getFontName()
    {
        return defaultFontName;
    }

    /*
     * Sets the default font's height
     * 
     * @param defaultFontHeight the defaultFontHeight to set
     */
    public static void setDefaultFontHeight(int defaultFontHeight)
    {
        Fonts.defaultFontHeight = defaultFontHeight;
        // Figures may still use the cached fonts, so they are forgotten but not disposed.
        map.clear();
    }

    /*
     * Sets the default font's name
     * 
     * @param name the defaultFontName to set
     */
    public static void setFontName(String name)
    {
        Fonts.defaultFontName = name;
        map.clear();
    }

    public static void dispose()
    {
        // Fonts handed out earlier are disposed here too, so callers must not draw with them
        // afterwards.
        for (Font font : map.values())
        {
            font.dispose();
        }
        map.clear();
    }

    public static Font getDefaultFont()
    {
        return getFont(defaultFontName, defaultFontHeight, SWT.NONE);
    }

    public static Font getDefaultBoldFont()
    {
        return getFont(defaultFontName, defaultFontHeight, SWT.BOLD);
    }

    public static Font getDefaultItalicFont()
    {
        return getFont(defaultFontName, defaultFontHeight, SWT.ITALIC);
    }

    public static Font getDefaultBoldItalicFont()
    {
        return getFont(defaultFontName, defaultFontHeight, SWT.BOLD | SWT.ITALIC);
    }

    public static Font getTitleFont()
    {
        // Title fonts are two points above the default, so a default height of 9 gives 11.
        return getFont(defaultFontName, defaultFontHeight + 2, SWT.NONE);
    }

    public static Font getTitleBoldFont()
    {
        return getFont(defaultFontName, defaultFontHeight + 2, SWT.BOLD);
    }

    public static Font getDefaultFeedbackFont()
    {
        // Fixed face and size, unaffected by the default setters.
        return getFont("Verdana", 10, SWT.BOLD);
    }

    public static Font getFont(String name, int size, int styles)
    {
        String fontTemplate = name + '_' + size + '_' + styles;
        Font font = map.get(fontTemplate);

        if (font == null)
        {
            // Fonts are created on the calling thread's current display, not on a stored one.
            font = new Font(Display.getCurrent(), name, size, styles);
            map.put(fontTemplate, font);
        }

        return font;
    }

    /**
     * Expects "face;size[;style]", for example "Arial; 12; 1", with the tokens trimmed. A null
     * descriptor, fewer than two tokens, a size or style that is no number, or a failed font
     * lookup gives the default font.
     */
    public static Font getFontFromDescriptor(String descriptor)
    {
        if (descriptor != null)
        {
            String[] tokens = descriptor.split(";");

            if (tokens.length >= 2)
            {
                String fontFace = tokens[0].trim();
                String fontSize = tokens[1].trim();
                int fontStyle = SWT.NORMAL;

                try
                {
                    if (tokens.length >= 3)
                    {
                        fontStyle = Integer.parseInt(tokens[2].trim());
                    }

                    return getFont(fontFace, Integer.parseInt(fontSize), fontStyle);
                }
                catch (Exception e)
                {
                    return getDefaultFont();
                }
            }
        }

        return getDefaultFont();
    }

}
