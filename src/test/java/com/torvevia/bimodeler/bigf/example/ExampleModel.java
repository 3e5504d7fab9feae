/*
 * Holds a diagram of tables, their columns, joins and comments, with each element keeping named
 * properties in a map. Constructors and populateModel fill values through init and direct list
 * adds, which fire nothing. Later edits go through setProperty, which fires a CHANGED event with
 * the old and new values. A list edit replaces a diagram list with a changed copy, so listeners
 * receive the whole before and after lists in one event.
 */
package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.figures.JoinFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.model.abstracts.AbstractModel;
import com.torvevia.bimodeler.bigf.model.abstracts.AbstractUndoRedoManager;
import com.torvevia.bimodeler.bigf.model.abstracts.ModelBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A small diagram: tables with columns, joins between columns, comments. Every element keeps its
 * properties by name, and every change goes through setProperty, so it reaches the engine
 * listeners and the undo/redo manager.
 */
public class ExampleModel extends AbstractModel<Object, String> {
	/**
	 * The single event type passed with every property change.
	 */
	public static final int CHANGED = 0;

	public static final String NAME = "name";
	public static final String BOUNDS = "bounds";
	public static final String TEXT = "text";
	public static final String STATE = "state";
	public static final String ERROR = "error";
	public static final String CARDINALITY = "cardinality";
	public static final String OUTER = "outer";
	public static final String SHORTCUT = "shortcut";
	/**
	 * Keys under which the diagram stores its three element lists.
	 */
	public static final String TABLES = "tables";
	public static final String COMMENTS = "comments";
	public static final String JOINS = "joins";

	public static class Element extends ModelBase<String> {
		private final ExampleModel model;
		private final Map<String, Object> properties = new HashMap<>();

		Element(ExampleModel model) {
			this.model = model;
		}

		protected AbstractModel<Object, String> getModel() {
			return model;
		}

		protected boolean firesNotification(String property) {
			return true;
		}

		/**
		 * Stores a value without firing, for initial values set during construction.
		 */
		void init(String property, Object value) {
			properties.put(property, value);
		}

		public Object get(String property) {
			return properties.get(property);
		}

		/**
		 * Fires even when the new value equals the old one, and returns the previous value, or
		 * null if there was none.
		 */
		public Object setProperty(String property, Object value) {
			Object oldValue = properties.put(property, value);
			firePropertyChanged(CHANGED, property, oldValue, value);
			return oldValue;
		}

		/**
		 * The first call stores a new empty list under the key, so later calls return that same
		 * list and direct adds to it persist.
		 */
		@SuppressWarnings("unchecked")
		<E> List<E> list(String property) {
			return (List<E>) properties.computeIfAbsent(property, p -> new ArrayList<E>());
		}

		public String toString() {
			// Tables, columns and the diagram show their NAME and comments their TEXT; with
			// neither set, the result is "null".
			return String.valueOf(get(NAME) != null ? get(NAME) : get(TEXT));
		}
	}

	public static class Diagram extends Element {
		Diagram(ExampleModel model) {
			super(model);
		}

		public List<Table> getTables() {
			return list(TABLES);
		}

		public List<Comment> getComments() {
			return list(COMMENTS);
		}

		public List<Join> getJoins() {
			return list(JOINS);
		}
	}

	public static class Table extends Element {
		private final List<Column> columns = new ArrayList<>();

		/**
		 * Each column name becomes a Column owned by this table, and every table starts EXPANDED.
		 */
		Table(ExampleModel model, String name, Rectangle bounds, String... columnNames) {
			super(model);
			init(NAME, name);
			init(BOUNDS, bounds);
			init(STATE, TableFigure.TableState.EXPANDED);
			for (String columnName : columnNames) {
				columns.add(new Column(model, this, columnName));
			}
		}

		public List<Column> getColumns() {
			return columns;
		}

		public Column getColumn(String name) {
			for (Column column : columns) {
				// The first column with that name wins; if none matches, the result is null.
				if (column.get(NAME).equals(name)) {
					return column;
				}
			}
			return null;
		}
	}

	public static class Column extends Element {
		private final Table table;

		Column(ExampleModel model, Table table, String name) {
			super(model);
			this.table = table;
			init(NAME, name);
		}

		public Table getTable() {
			return table;
		}
	}

	/**
	 * A side is one or more columns of a table, or the table itself when that side has no columns.
	 */
	public static class Join extends Element {
		private final List<Element> left;
		private final List<Element> right;

		public Join(ExampleModel model, List<? extends Element> left, List<? extends Element> right) {
			super(model);
			// The sides are copied, so later changes to the caller's lists do not reach the join.
			this.left = new ArrayList<>(left);
			this.right = new ArrayList<>(right);
			init(CARDINALITY, JoinFigure.Cardinality.C1_N);
			init(OUTER, JoinFigure.OuterType.OuterNone);
			init(SHORTCUT, Boolean.FALSE);
		}

		public Join(ExampleModel model, Element left, Element right) {
			this(model, Arrays.asList(left), Arrays.asList(right));
		}

		public List<Element> getLeft() {
			return left;
		}

		public List<Element> getRight() {
			return right;
		}

		/**
		 * The first entry decides: a column gives its table, a table gives itself. A side must not
		 * be empty, or get(0) throws.
		 */
		public static Table tableOf(List<Element> side) {
			Element first = side.get(0);
			return first instanceof Column ? ((Column) first).getTable() : (Table) first;
		}

		private static String toString(List<Element> side) {
			List<String> names = new ArrayList<>();
			for (Element e : side) {
				if (e instanceof Column) {
					names.add(e.toString());
				}
			}
			return tableOf(side) + (names.isEmpty() ? "" : "." + String.join(",", names));
		}

		/**
		 * Trace: the sample joins print as "CUSTOMERS.ID = ORDERS.CUSTOMER_ID" and "ORDERS =
		 * PRODUCTS".
		 */
		public String toString() {
			return toString(left) + " = " + toString(right);
		}
	}

	public static class Comment extends Element {
		Comment(ExampleModel model, String text, Rectangle bounds) {
			super(model);
			init(TEXT, text);
			init(BOUNDS, bounds);
		}
	}

	private Diagram diagram;

	/**
	 * Width and height -1 leave the tables at their preferred size in the figure provider. The
	 * lists are filled directly, so building the sample fires nothing.
	 */
	protected void populateModel() {
		diagram = new Diagram(this);
		diagram.init(NAME, "Diagram");
		Table customers = new Table(this, "CUSTOMERS", new Rectangle(30, 30, -1, -1), "ID", "NAME", "CITY");
		Table orders = new Table(this, "ORDERS", new Rectangle(300, 60, -1, -1), "ORDER_ID", "CUSTOMER_ID", "AMOUNT");
		Table products = new Table(this, "PRODUCTS", new Rectangle(300, 250, -1, -1), "PRODUCT_ID", "LABEL");
		diagram.getTables().addAll(Arrays.asList(customers, orders, products));
		diagram.getJoins().add(new Join(this, customers.getColumn("ID"), orders.getColumn("CUSTOMER_ID")));
		diagram.getJoins().add(new Join(this, orders, products));
		diagram.getComments().add(new Comment(this, "<b>Orders</b> of the <i>customers</i>", new Rectangle(40, 220, 160, 60)));
	}

	protected AbstractUndoRedoManager<Object, String> createUndoRedoManager() {
		return new ExampleUndoRedoManager(this);
	}

	/**
	 * Joins that lose a side go with it; each list changes once, joins first, so that undo brings
	 * the tables back before their joins.
	 */
	protected void internalRemoveElements(List<Object> elements) {
		List<Join> joins = new ArrayList<>(diagram.getJoins());
		// Trace: removing CUSTOMERS drops the ID to CUSTOMER_ID join because its left side lies in
		// CUSTOMERS, while ORDERS to PRODUCTS stays.
		joins.removeIf(join -> elements.contains(join) || elements.contains(Join.tableOf(join.getLeft()))
				|| elements.contains(Join.tableOf(join.getRight())));
		List<Comment> comments = new ArrayList<>(diagram.getComments());
		comments.removeAll(elements);
		List<Table> tables = new ArrayList<>(diagram.getTables());
		tables.removeAll(elements);
		// Each setProperty hands listeners the old list and the new copy, so they can compare the
		// two to see which elements left.
		diagram.setProperty(JOINS, joins);
		diagram.setProperty(COMMENTS, comments);
		diagram.setProperty(TABLES, tables);
	}

	/**
	 * Each adds to a list of the diagram in one undoable step; a null old join is a plain add.
	 */
	public void addTable(String name, Point location) {
		List<Table> tables = new ArrayList<>(diagram.getTables());
		// The new table is placed at the given point at its preferred size, with a single ID
		// column.
		tables.add(new Table(this, name, new Rectangle(location.x, location.y, -1, -1), "ID"));
		// Setting a new list, rather than adding to the stored one, is what makes the old and new
		// values differ.
		diagram.setProperty(TABLES, tables);
	}

	public void replaceJoin(Join oldJoin, List<? extends Element> left, List<? extends Element> right) {
		List<Join> joins = new ArrayList<>(diagram.getJoins());
		joins.remove(oldJoin);
		// The new join goes to the end of the list.
		joins.add(new Join(this, left, right));
		diagram.setProperty(JOINS, joins);
	}

	public Diagram getDiagram() {
		return diagram;
	}
}
