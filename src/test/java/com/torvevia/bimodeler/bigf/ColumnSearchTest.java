package com.torvevia.bimodeler.bigf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.bimodeler.bigf.example.ExampleModel;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.search.ColumnSearcher;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ColumnSearchTest extends ExampleTestBase {

	@BeforeEach
	void pointAtTheCanvas() {
		// the searching tooltip belongs to the control under the pointer
		display.setCursorLocation(app.viewer.getCanvas().toDisplay(600, 450));
		flush();
	}

	private TableFigure customers() {
		return (TableFigure) figure(table(0));
	}

	private List<String> shown() {
		List<String> names = new ArrayList<>();
		for (ExampleModel.Column column : table(0).getColumns()) {
			if (figure(column).isVisible()) {
				names.add(column.toString());
			}
		}
		return names;
	}

	@Test
	void typingOnASelectedTableFiltersItsColumnsUntilEscape() {
		app.viewer.setSelection(table(0), true);
		type('i');
		assertTrue(customers().isSearching());
		assertEquals(List.of("ID", "CITY"), shown());
		assertEquals(1, popups().size());
		type('D');
		assertEquals(List.of("ID"), shown());
		type(SWT.BS);
		assertEquals(List.of("ID", "CITY"), shown());
		type(SWT.ESC);
		assertFalse(customers().isSearching());
		assertEquals(List.of("ID", "NAME", "CITY"), shown());
		assertTrue(popups().isEmpty());
	}

	@Test
	void f3OpensAnEmptySearchAndACollapsedTableExpandsWhileSearching() {
		table(0).setProperty(ExampleModel.STATE, TableFigure.TableState.COLLAPSED);
		app.viewer.setSelection(table(0).getColumn("CITY"), true);
		type(SWT.F3);
		assertTrue(customers().isSearching());
		assertEquals(TableFigure.TableState.EXPANDED, customers().getState());
		assertEquals(List.of("ID", "NAME", "CITY"), shown());
		type('m');
		assertEquals(List.of("NAME"), shown());
		type(SWT.ESC);
		assertEquals(TableFigure.TableState.COLLAPSED, customers().getState());
		assertTrue(shown().isEmpty());
	}

	@Test
	void onlyLettersDigitsAndAFewMarksAreSearched() {
		for (char c : new char[] { 'a', 'Z', '7', ' ', '_', '-', '\'', '"', '\b' }) {
			assertTrue(ColumnSearcher.isDisplayableSearchCharacter(c), String.valueOf(c));
		}
		for (char c : new char[] { '#', '.', '\u0000', '\u001b' }) {
			assertFalse(ColumnSearcher.isDisplayableSearchCharacter(c), String.valueOf((int) c));
		}
		ColumnSearcher searcher = new ColumnSearcher(customers());
		assertEquals(0, searcher.search('#', '#'));
		assertEquals(2, searcher.search('I', 'I'));
		assertEquals(-1, searcher.search(SWT.BS, '\b'));
		assertEquals(-1, searcher.search(SWT.ESC, '\u001b'));
		searcher.search('x', 'x');
		assertTrue(shown().isEmpty());
		searcher.dispose();
		assertEquals(List.of("ID", "NAME", "CITY"), shown());
	}
}
