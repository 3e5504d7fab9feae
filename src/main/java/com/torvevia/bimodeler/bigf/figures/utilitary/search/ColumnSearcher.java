/*
 * Runs an incremental type-to-filter search over the column children of a table figure. The
 * constructor records each column's filtering value. search feeds key events into a pattern buffer
 * and then sets or clears the FILTERING_SEARCH flag on each column, depending on whether the
 * column's text contains the pattern. dispose writes the recorded values back. update and clear
 * run the matching again without a key event; clear empties the pattern first.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary.search;

import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.ui.services.IDisposable;

public class ColumnSearcher implements IDisposable {

    /**
     * These characters are accepted in addition to letters and digits; the last one is the
     * backspace character '\b'.
     */
    private static final String LEGAL_SEARCH_CHARACTERS = " '\"_-\b";

    private StringBuilder searchPattern;

    private TableFigure tableFigure;

    /**
     * The snapshot is taken once, in the constructor. Columns added later have no entry, and
     * dispose leaves their filtering as it is.
     */
    private Map<ColumnFigure, Long> mapColumn2Filtering;

    public ColumnSearcher(TableFigure tableFigure) {
        this.tableFigure = tableFigure;

        searchPattern = new StringBuilder();

        mapColumn2Filtering = new HashMap<>();
        for (Object child : tableFigure.getChildren()) {
            if (!(child instanceof ColumnFigure)) {
                continue;
            }
            ColumnFigure columnFigure = (ColumnFigure) child;
            mapColumn2Filtering.put(columnFigure, columnFigure.getFiltering());
        }
    }

    /**
     * Returns -1 after ESC, or when backspace empties the pattern. Returns 0 for a key whose
     * character is refused, and the pattern is left unchanged. Otherwise it returns the number of
     * matching columns. Example: with pattern "ab", BS leaves "a" and returns that count; a second
     * BS leaves "" and returns -1.
     */
    public int search(int code, char character) {
        switch (code) {
            case SWT.ESC:
                searchPattern.setLength(0);

                return -1;
            case SWT.BS:
                if (searchPattern.length() > 0) {
                    searchPattern.deleteCharAt(searchPattern.length() - 1);
                }

                // all items match, just return -1
                if (searchPattern.length() == 0) {
                    return -1;
                }
                break;
            default:
                if (isDisplayableSearchCharacter(character)) {
                    searchPattern.append(character);
                } else {
                    return 0;
                }
                break;
        }

        // process search
        return computeSearchMatches();
    }

    public void update() {
        computeSearchMatches();
    }

    public String getSearchPattern() {
        return searchPattern.toString();
    }

    public static boolean isDisplayableSearchCharacter(char ch) {
        if (Character.isLetter(ch)) {
            return true;
        }
        if (Character.isDigit(ch)) {
            return true;
        }
        if (LEGAL_SEARCH_CHARACTERS.indexOf(ch) != -1) {
            return true;
        }

        return false;
    }

    /**
     * Matching is a case-insensitive substring test in the default locale. An empty pattern clears
     * the flag on every column and counts them all. SearchColumn children are skipped, so the
     * search box is never counted. Layout is suspended during the loop and then forced once,
     * instead of being redone for each flag change.
     */
    private int computeSearchMatches() {
        List<?> children = tableFigure.getChildren();
        int hitCount = 0;
        tableFigure.setIgnoreLayout(true);
        for (Object child : children) {
            if (!(child instanceof ColumnFigure) || (child instanceof SearchColumn)) {
                continue;
            }
            ColumnFigure columnFigure = (ColumnFigure) child;

            if (searchPattern.length() == 0) {
                columnFigure.removeFiltering(ColumnFigure.FILTERING_SEARCH);
                hitCount++;
            } else if (searchPattern.length() > 0 && columnFigure.getText().toLowerCase(Locale.getDefault()).contains(searchPattern.toString().toLowerCase(Locale.getDefault()))) {
                columnFigure.removeFiltering(ColumnFigure.FILTERING_SEARCH);
                hitCount++;
            } else {
                columnFigure.addFiltering(ColumnFigure.FILTERING_SEARCH);
            }
        }
        tableFigure.setIgnoreLayout(false);
        tableFigure.forceLayout();
        tableFigure.layoutParent();

        return hitCount;
    }

    @Override
    public void dispose() {
        // SearchColumn children are visited here too, but their setFiltering does nothing.
        for (Object child : tableFigure.getChildren()) {
            if (!(child instanceof ColumnFigure)) {
                continue;
            }
            ColumnFigure columnFigure = (ColumnFigure) child;
            Long oldFilteringStatus = mapColumn2Filtering.get(columnFigure);
            if (oldFilteringStatus != null) {
                columnFigure.setFiltering(oldFilteringStatus);
            }
        }
        tableFigure.layoutParent();
    }

    public void clear() {
        searchPattern.setLength(0);
        update();
    }

}
