/*
 * Renders tooltip text carrying inline bold, underline and italic tags as separate word figures
 * inside a frame with a notched top-right corner. setText runs parse, which splits the text at
 * spaces and newlines into word, tag and line-feed tokens. It then walks those tokens with a style
 * bit set, adding a CommentLabel per word and an LFCommentLabel per line feed. WrappedLayout
 * places the labels and supplies the preferred size. paint draws the frame and then the children
 * unless setTransparent(true) was called.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary;

import com.torvevia.bimodeler.bigf.figures.helpers.Draw2DHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.Enums;
import com.torvevia.bimodeler.bigf.helpers.Fonts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class TooltipFigure extends Figure {
	public static final String CHILD_TEXT = "TEXT_PROP";

	private static final String LINEFEED = "\r\n";
	private static final String BOLD_START = "<b>";
	private static final String BOLD_END = "</b>";
	private static final String UNDERLINE_START = "<u>";
	private static final String UNDERLINE_END = "</u>";
	private static final String ITALIC_START = "<i>";
	private static final String ITALIC_END = "</i>";

	private boolean isTransparent = false;

	/**
	 * Token list rebuilt by each parse; scanStartTags appends to it directly.
	 */
	private ArrayList<String> words = new ArrayList<String>();

	private static final String[] START_TAGS = { BOLD_START, UNDERLINE_START, ITALIC_START };
	private static final String[] END_TAGS = { BOLD_END, UNDERLINE_END, ITALIC_END };
	// tooltip's top right corner abbreviation size
	private final Dimension cornerSize = new Dimension(8, 8);
	private String text = "";

	public static class LFCommentLabel extends CommentLabel {
		public LFCommentLabel() {
			super("");
		}
	}
	
	
	/**
	 * A single word of tooltip text. style -1 means no derived font; any other value makes getFont
	 * derive and cache a font in that style. With useByTooltip false, the inherited font is always
	 * used.
	 */
	public static class CommentLabel extends Figure {
		
		protected int style = -1; // default
		protected Font fontSubstitute = null;
		protected String text = "";
		
		private boolean useByTooltip = true;
		
		public CommentLabel(String text) {
			this.text = text;
		}

		public CommentLabel(String text, int style, boolean useByTooltip) {
			this.text = text;
			this.style = style;
			this.useByTooltip = useByTooltip;
		}

		/**
		 * Measures the text in getFont(), the styled font; a hint other than -1 replaces the
		 * measured value, so hints (-1, 20) keep the text width and force a height of 20.
		 */
		public Dimension getPreferredSize(int wHint, int hHint) {
			Dimension dim = FigureUtilities.getTextExtents(text, getFont());
			
			if (wHint != -1)
				dim.width = wHint;
			
			if (hHint != -1)
				dim.height = hHint;

			return dim;
		}

		public boolean containsPoint(int x, int y) {
			return false;
		}
		
		public void setBounds(Rectangle rect) {
			int hBonus = 0;
			int vBonus = 0;

			// Widens the bounds by 2 px for italic and 2 for bold, leaving the height alone, so a
			// 40 px bold italic word gets 44 px; style -1 has every bit set, so a one-argument
			// label also gains 4 px.
			if ((style & SWT.ITALIC) != 0)
				hBonus += 2;

			if ((style & SWT.BOLD) != 0)
				hBonus += 2;
			
			super.setBounds(rect.getResized(hBonus, vBonus));
		}
		
		@Override
		public Font getFont() {
			if (!useByTooltip)
				return super.getFont();
			
			if (fontSubstitute != null)
				return fontSubstitute;
			
			Font f = super.getFont();
			
			// The styled font is derived from the first FontData and cached, so later calls return
			// the cached font even if the inherited font changes. Fonts pools it, so the labels of
			// every text share it.
			if (style != -1 && fontSubstitute == null) {
				FontData[] fd = f.getFontData();
				// Only the first FontData entry is used, and its style is replaced by the label's
				// style, not combined with it.
				fd[0].setStyle(style);
				fontSubstitute = Fonts.getFont(fd[0].getName(), fd[0].getHeight(), fd[0].getStyle());
				f = fontSubstitute;
			}
			
			return f;
		}
		
		public void paint(Graphics graphics) {
			if (useByTooltip && fontSubstitute != null) {
				graphics.setFont(fontSubstitute);
			}
			super.paint(graphics);
		}
		
		protected void paintFigure(Graphics graphics) {
			super.paintFigure(graphics);

			graphics.setForegroundColor(ColorConstants.black);
			Draw2DHelper.drawText(	graphics, text, getClientArea(),
					Enums.HorizontalAlignment.CENTER,
					Enums.VerticalAlignment.CENTER);
		}
		
		public Dimension getMinimumSize(int wHint, int hHint) {
			return getPreferredSize(wHint, hHint);
		}
		
		
		public String getText() {
			return text;
		}
		
		public void setText(String text) {
			this.text = text;
		};
	};
	
	public TooltipFigure() {
		setOpaque(true);
		setBorder(null); // don't draw anything

		// lays out the word labels
		setLayoutManager(new WrappedLayout());
	}

	/**
	 * Outline starting at the top-left and going down, with the top-right corner cut by
	 * cornerSize: a client area at (0,0) sized 100 by 40 gives (0,0), (0,39), (99,39), (99,8),
	 * (91,8), (91,0).
	 */
	private PointList getFramePoints() {
		Rectangle clientRect = getClientArea();

		PointList framePoints = new PointList();
		framePoints.addPoint(clientRect.x, clientRect.y);
		framePoints.addPoint(clientRect.x, clientRect.y + clientRect.height - 1);
		framePoints.addPoint(clientRect.x + clientRect.width - 1, clientRect.y + clientRect.height - 1);
		framePoints.addPoint(clientRect.x + clientRect.width - 1, clientRect.y + cornerSize.height);
		framePoints.addPoint(clientRect.x + clientRect.width - cornerSize.width - 1, clientRect.y + cornerSize.height);
		framePoints.addPoint(clientRect.x + clientRect.width - cornerSize.width - 1, clientRect.y);

		return framePoints;
	}

	@SuppressWarnings("rawtypes")
	public void paint(Graphics graphics) {
		if (isTransparent) {
			super.paint(graphics);
			return;
		}

		PointList framePoints = getFramePoints();

		Color swtBackColor = ColorConstants.tooltipBackground;
		Color swtForeColor = ColorConstants.darkGray;
		graphics.setForegroundColor(swtForeColor);
		graphics.setBackgroundColor(swtBackColor);

		graphics.fillPolygon(framePoints);
		graphics.drawPolygon(framePoints);

		graphics.setAlpha(0xFF);

		// draw children after the frame
		List children = getChildren();
		Iterator childrenIt = children.iterator();
		while (childrenIt.hasNext()) {
			IFigure child = (IFigure) childrenIt.next();
			child.paint(graphics);
		}

		// restore the frame colors after the children
		graphics.setForegroundColor(swtForeColor);
		graphics.setBackgroundColor(swtBackColor);

		paintBorder(graphics);
	}

	public void setTransparent(boolean isTransparent) {
		this.isTransparent = isTransparent;
		return;
	}

	public Dimension getPreferredSize(int wHint, int hHint) {
		return getLayoutManager().getPreferredSize(this, wHint, hHint);
	}

	public void setText(String text) {
		// Old labels are removed first, so each call replaces the content. Example: "<b>Hi</b>
		// there" yields the tokens <b>, Hi, </b>, there. <b> sets SWT.BOLD, Hi gets a bold label,
		// </b> clears the bit, and there gets a label with style SWT.NORMAL. Styles carry across
		// line feeds until their end tag.
		removeAll();
		parse(text);

		int style = SWT.NORMAL;
		for (String word : words) {
			// style handling
			if (word.compareTo(BOLD_START) == 0) {
				style |= SWT.BOLD;
			} else if (word.compareTo(BOLD_END) == 0) {
				style &= ~SWT.BOLD;
			} else if (word.compareTo(UNDERLINE_START) == 0) {
				style |= SWT.NONE;
			} else if (word.compareTo(UNDERLINE_END) == 0) {
				style &= ~SWT.NONE;
			} else if (word.compareTo(ITALIC_START) == 0) {
				style |= SWT.ITALIC;
			} else if (word.compareTo(ITALIC_END) == 0) {
				style &= ~SWT.ITALIC;
			} else if (word.compareTo(LINEFEED) == 0) { // line-feed
				add(new LFCommentLabel());
			} else { // "normal" words
				add(new CommentLabel(word, style, true));
			}
		}

		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * Strips any run of leading start tags, appending each to words; the index restarts at 0 after
	 * each match, so "<i><b>x" adds <i> then <b> and returns x. Tags inside a word stay in its
	 * text.
	 */
	private String scanStartTags(String word) {
		int scanned = 0;
		String tag = "";

		do {
			tag = START_TAGS[scanned];
			if (word.startsWith(tag)) {
				words.add(tag);

				// remove tag in word and start over the loop
				word = word.substring(tag.length());
				word = word.trim();
				scanned = 0;
			} else
				++scanned;
		} while (scanned < START_TAGS.length);

		return word;
	}

	/**
	 * Trailing end tags go into endTags so parse can add them after the word: "x</b></i>" collects
	 * </i>, then </b>, and returns x. endTags is cleared on entry.
	 */
	private String scanEndTags(String word, List<String> endTags) {
		int scanned = 0;
		String tag = "";

		endTags.clear();

		do {
			tag = END_TAGS[scanned];
			if (word.endsWith(tag)) {
				endTags.add(tag);

				// remove tag in word and start over the loop
				word = word.substring(0, word.length() - tag.length());
				word = word.trim();
				scanned = 0;
			} else
				++scanned;
		} while (scanned < END_TAGS.length);

		return word;
	}

	/**
	 * Splits the text into words, line feeds and style tags.
	 */
	private void parse(String text) {
		int start = 0; // word start
		char currChar; // current char in text
		List<String> endTags = new ArrayList<String>();

		words.clear();

		// Null text leaves words empty, so setText adds no labels.
		if (text == null)
			return;

		// Each space or newline ends a word; consecutive separators give empty words, which are
		// dropped while any of their tags are still emitted.
		for (int i = 0; i < text.length(); ++i) {
			currChar = text.charAt(i);

			if (currChar == '\n') {
				String word = text.substring(start, i);
				if (word.indexOf('\r') != -1) {
					word = word.replace('\r', ' ');
				}

				word = word.trim();
				start = i + 1;

				word = scanStartTags(word);
				word = scanEndTags(word, endTags);

				if (word.length() > 0) {
					words.add(word);
				}

				words.addAll(endTags);
				// Line-feed tokens are the LINEFEED constant itself, which getFullName relies on
				// when it compares by reference.
				words.add(LINEFEED);
			}

			else if (currChar == ' ') {
				String word = text.substring(start, i);
				word = word.trim();
				start = i + 1;

				// find all tags
				word = scanStartTags(word);
				word = scanEndTags(word, endTags);

				if (word.length() > 0) {
					words.add(word);
				}
				words.addAll(endTags);
			}
		}

		// add the last word, too
		String word = text.substring(start, text.length());
		word = word.trim();

		// find all tags
		word = scanStartTags(word);
		word = scanEndTags(word, endTags);

		if (word.length() > 0) {
			words.add(word);
		}
		words.addAll(endTags);
	}

	/**
	 * Joins the tokens from wordPos up to the next LINEFEED with single spaces, tags included: Hi,
	 * <b>, there, LINEFEED read from 0 gives "Hi <b> there". With no LINEFEED after wordPos,
	 * words.get runs past the end and throws IndexOutOfBoundsException.
	 */
	protected String getFullName(int wordPos) {
		StringBuffer sb = new StringBuffer();

		int pos = wordPos;
		while (words.get(pos) != LINEFEED) {
			sb.append(words.get(pos));
			sb.append(' ');
			++pos;
		} ;

		return sb.toString().trim();
	}
};
