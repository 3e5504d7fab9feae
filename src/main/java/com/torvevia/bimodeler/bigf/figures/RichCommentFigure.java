/*
 * Shows comment text as one label child per word, so that the inline tags <b>, <u> and <i> can
 * style single words. setText has parse split the text into a token list held in a field, then
 * walks those tokens with a running style mask. Start tags set bits in the mask and end tags clear
 * them. Each line-feed token adds a line-break label, and every other token adds a word label with
 * the current mask. Colour and font are pushed down to the child labels, and getPaintText returns
 * an empty string.
 */
package com.torvevia.bimodeler.bigf.figures;

import com.torvevia.bimodeler.bigf.figures.utilitary.TooltipFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.WrappedLayout;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class RichCommentFigure extends CommentFigure
{
	
	private static final String LINEFEED = "\r\n";
	private static final String BOLD_START = "<b>";
	private static final String BOLD_END = "</b>";
	private static final String UNDERLINE_START = "<u>";
	private static final String UNDERLINE_END = "</u>";
	private static final String ITALIC_START = "<i>";
	private static final String ITALIC_END = "</i>";
	
	private static final String[] START_TAGS = {
		BOLD_START,
		UNDERLINE_START,
		ITALIC_START};

	private static final String[] END_TAGS = {
		BOLD_END,
		UNDERLINE_END,
		ITALIC_END};

	/**
	 * Token list, cleared and refilled by each parse call and then read by setText; tags appear as
	 * separate tokens next to the words they wrap.
	 */
	private ArrayList<String> words = new ArrayList();
	
	
	
	public RichCommentFigure(String p_s)
	{
		super(p_s);
		
		setLayoutManager(new WrappedLayout());
	}
	
	
	protected void initializeColor( Color color )
	{
		for (Object o : getChildren()) {
			IFigure f = (IFigure) o;
			f.setForegroundColor(color);
		}
	}

	public void setFont(Font f)
	{
		for (Object o : getChildren()) {
			IFigure fig = (IFigure) o;
			fig.setFont(f);
		}
	}

	
	/**
	 * Returns empty because the visible text is carried by the child labels.
	 */
	protected String getPaintText()
	{
		return "";
	}

	/**
	 * Sets the text.
	 * 
	 * @param p_s
	 *            The string to set
	 */
	public void setText(String p_s)
	{
		// The mask carries over from token to token, so a tag pair spanning several words styles
		// each of them.
		int flags = 0;
		
		// Drops the previous labels before the new tokens are turned into children.
		removeAll();
		parse(p_s);
		for (String s : words) {
			if(BOLD_START.compareTo(s) == 0)
			{
				flags |= SWT.BOLD;
			}
			else if(BOLD_END.compareTo(s) == 0)
			{
				flags &= ~SWT.BOLD;
			}
			else if(UNDERLINE_START.compareTo(s) == 0)
			{
				flags |= SWT.NORMAL;
			}
			else if(UNDERLINE_END.compareTo(s) == 0)
			{
				flags &= ~SWT.NORMAL;
			}
			else if(ITALIC_START.compareTo(s) == 0)
			{
				flags |= SWT.ITALIC;
			}
			else if(ITALIC_END.compareTo(s) == 0)
			{
				flags &= ~SWT.ITALIC;
			}
			else if(LINEFEED.compareTo(s) == 0)
			{
				TooltipFigure.LFCommentLabel lbl = new TooltipFigure.LFCommentLabel();
				add(lbl);
			}
			else
			{
				TooltipFigure.CommentLabel p_word = new TooltipFigure.CommentLabel(s, flags, false);
				add(p_word);
			}
		}
		// Runs after the children are built, so the plain string still reaches the superclass.
		super.setText(p_s);
	}

	
	private String scanStartTags(String p_word)
	{
		// Setting index to -1 after a match restarts the scan at the first tag, so "<b><i>word"
		// emits <b>, then <i>, and leaves "word".
		int index=0;

		String tag = "";
		
		do {
			tag = START_TAGS[index];
			if(p_word.startsWith(tag))
			{
				words.add(tag);
				p_word = p_word.substring(tag.length());
				p_word = p_word.trim();
				index = -1;
			}
		} while(++index < START_TAGS.length);

		return p_word;
	}

	
	private String scanEndTags(String p_word, List<String> endTags)
	{
		int index=0;

		String tag = "";
		// Only this call's end tags are kept, since the caller appends the whole list after each
		// word.
		endTags.clear();

		do {
			tag = END_TAGS[index];
			if(p_word.endsWith(tag))
			{
				endTags.add(tag);
				p_word = p_word.substring(0, p_word.length() - tag.length());
				p_word = p_word.trim();
				// End tags are stripped from the right, so "word</i></b>" records </b> before
				// </i>.
				index = -1;
			}
		} while(++index < END_TAGS.length);
		return p_word;
	}
	
	/**
	 * parses text into symbols
	 */
	private void parse(String p_text)
	{
		int start = 0, i;
		char currChar;
		List<String> endTags = new ArrayList<String>();
		words.clear();

		// Null text leaves the token list empty, so setText adds no labels.
		if( p_text == null ) return;

		for (i = 0; i < p_text.length(); i++)
		{
			currChar = p_text.charAt(i);
			if (currChar == '\n')
			{
				String word = p_text.substring(start, i);
				int newIndex = word.indexOf('\r');
				if (newIndex != -1)
				{
					// The carriage return of a CRLF line ending becomes a space, which the
					// following trim removes.
					word = word.replace('\r', ' ');
				}
				
				// Map tags
				word = word.trim();
				start = i + 1;
				
				word = scanStartTags(word);
				word = scanEndTags(word, endTags);
				
				// Consecutive separators give empty segments, which add no word token.
				if (word.length() > 0)
				{
					words.add(word);
				}

				words.addAll(endTags);
				words.add(LINEFEED);
			}
			else if ((currChar == ' '))
			{
				String word = p_text.substring(start, i);
				
				// Map tags
				word = word.trim();
				start = i + 1;
				
				word = scanStartTags(word);
				word = scanEndTags(word, endTags);
				
				if (word.length() > 0)
				{
					words.add(word);
				}
				words.addAll(endTags);
			}
		}
		
		// Map tags
		String word = p_text.substring(start, p_text.length());
		word = word.trim();
		
		word = scanStartTags(word);
		word = scanEndTags(word, endTags);
		
		if (word.length() > 0)
		{
			words.add(word);
		}
		
		words.addAll(endTags);
	}

}
