/*
 * Builds a tree of SQL WHERE conditions and renders it as a selection string with "?" placeholders
 * plus a matching list of string arguments. Leaf nodes hold a field, a Comparator and a value, and
 * inner nodes hold an Operation and child nodes. Values are checked against SUPPORTED_CLASSES or
 * ManagedObject when a node is built, so bad input fails early with a RuntimeException.
 * getSelection and getSelectionArgs walk the tree in the same depth-first order, so the n-th
 * placeholder always lines up with the n-th argument.
 */
package com.selvara.orm;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Where clause
 */

final public class Q {
	/**
	 * Accepted leaf value classes, matched with isAssignableFrom so subclasses also pass; anything
	 * outside this list (and not a ManagedObject) makes the constructor throw.
	 */
	public static final List<Class<?>> SUPPORTED_CLASSES = new ArrayList<Class<?>>();

	static {
		SUPPORTED_CLASSES.add(Boolean.class);
		SUPPORTED_CLASSES.add(Integer.class);
		SUPPORTED_CLASSES.add(Long.class);
		SUPPORTED_CLASSES.add(Short.class);
		SUPPORTED_CLASSES.add(String.class);
		SUPPORTED_CLASSES.add(Float.class);
		SUPPORTED_CLASSES.add(Byte.class);
		SUPPORTED_CLASSES.add(Double.class);
		SUPPORTED_CLASSES.add(byte[].class);
		SUPPORTED_CLASSES.add(Uri.class);
	}

	public static final Operation AND = Operation.And;
	public static final Operation OR = Operation.Or;
	public static final Operation NEGATE = Operation.Not;
	private static final Operation DEFAULT   = AND;

	/**
	 * Each constant's SQL keyword is placed, padded with spaces, between the rendered children of
	 * an inner node.
	 */
	public static enum Operation {
		And("AND"), Or("OR"), Not("NOT");

		private final String sql;

		private Operation(String sql) {
			this.sql = sql;
		}

		String toSql() {
			return sql;
		}
	};

	public static final Comparator EQ = Comparator.Equals;
	public static final Comparator NEQ = Comparator.NotEquals;
	public static final Comparator GT = Comparator.GreaterThan;
	public static final Comparator GTE = Comparator.GreaterOrEquals;
	public static final Comparator LT = Comparator.LessThan;
	public static final Comparator LTE = Comparator.LessOrEquals;
	public static final Comparator IN = Comparator.In;
	public static final Comparator LIKE = Comparator.Like;
	public static final Comparator IS_NULL = Comparator.IsNull;
	public static final Comparator IS_NOT_NULL = Comparator.IsNotNull;

	/**
	 * IN expands to one placeholder per collection item, while IS NULL and IS NOT NULL take no
	 * placeholder and no argument.
	 */
	public static enum Comparator {
		Equals("="), NotEquals("!="), GreaterThan(">"), GreaterOrEquals(">="), LessThan("<"), LessOrEquals("<="), In("IN"), Like("LIKE"),
		IsNull("IS NULL"), IsNotNull("IS NOT NULL");

		private final String sql;

		private Comparator(String sql) {
			this.sql = sql;
		}

		String toSql() {
			return sql;
		}
	};

	/**
	 * Null for leaves; set only on inner nodes built by combine, and, or and negate.
	 */
	private final Operation operation;

	/**
	 * Empty for leaves; filled only by the combine methods right after the inner node is created.
	 */
	private final List<Q> children;

	private final Comparator comparator;

	private final Object value;

	private final String field;

	/**
	 * Validation runs before any field is set, so an unsupported value throws and no node is
	 * returned.
	 */
	private Q(String field, Comparator comparator, Object value, Operation operation) {
		this.children = new ArrayList<Q>();
		checkIsValid(comparator, value);
		this.field = field;
		this.operation = operation;
		this.value = value;
		this.comparator = comparator;
	}

	public Q(String field, Comparator comparator, Object value) {
		this(field, comparator, value, null);
	}

	public Q(String field, Comparator comparator, Date date) {
		// A java.sql.Date is stored as its toString text (yyyy-mm-dd), so it is bound and compared
		// as a string; a null date throws NullPointerException here.
		this(field, comparator, date.toString(), null);
	}

	public Q(String field, Comparator comparator, String value) {
		this(field, comparator, value, null);
	}

	public Q(String field, Comparator comparator, Boolean value) {
		this(field, comparator, value, null);
	}

	public Q(String field, Comparator comparator, Integer value) {
		this(field, comparator, value, null);
	}

	public Q(String field, Comparator comparator, Long value) {
		this(field, comparator, value, null);
	}

	public Q(String field, Comparator comparator, Short value) {
		this(field, comparator, value, null);
	}

	public Q(String field, Comparator comparator, Float value) {
		this(field, comparator, value, null);
	}

	public Q(String field, Comparator comparator, Byte value) {
		this(field, comparator, value, null);
	}

	public Q(String field, Comparator comparator, Double value) {
		this(field, comparator, value, null);
	}

	public Q(String field, Comparator comparator, Byte[] value) {
		// Unboxes into a byte[] so the value can later be hex-encoded; a null element inside the
		// array throws NullPointerException during unboxing.
		this(field, comparator, value == null ? null : toBytes(value), null);
	}

	private static byte[] toBytes(Byte[] value) {
		byte[] bytes = new byte[value.length];
		for (int i = 0; i < value.length; i++)
			bytes[i] = value[i];
		return bytes;
	}

	public Q(String field, Comparator comparator, Uri value) {
		this(field, comparator, value, null);
	}

	/**
	 * Each Uri is bound as the numeric id that ContentUris.parseId reads from its last path
	 * segment.
	 */
	public static Q inUris(String field, Collection<Uri> value)
	{
		return new Q(field, IN, value, null);
	}

	public static Q inStrings(String field, Collection<String> value)
	{
		return new Q(field, IN, value, null);
	}

	public static Q isNotNull(String field) {
		return new Q(field, IS_NOT_NULL, null, null);
	}

	public static Q isNull(String field) {
		return new Q(field, IS_NULL, null, null);
	}

	public static Q isTrue(String field) {
		// Booleans are bound as "1" and "0" in getSelectionArgs, so these helpers compare against
		// the same text.
		return new Q(field, EQ, "1");
	}

	public static Q isFalse(String field) {
		return new Q(field, EQ, "0");
	}

	/**
	 * A null value passes unchecked, and a leaf holding it renders nothing unless its comparator
	 * is IS NULL or IS NOT NULL. For IN, every collection item is checked on its own; a null item
	 * throws NullPointerException at getClass.
	 */
	private void checkIsValid(Comparator comparator, Object value) {
		if(value == null)
			return;

		if(comparator != null && comparator.equals(Q.IN)) {
			if(value instanceof Collection<?>) {
				Collection<?> values = (Collection<?>) value;
				for(Object itemValue : values)
					this.checkIsValid(itemValue);
			}
			else
				throw new RuntimeException("Invalid value for IN where clause (not a Collection)");
		}
		else
			this.checkIsValid(value);
	}

	private void checkIsValid(Object value) {
		// Managed objects are accepted and later bound by their id.
		if(value instanceof ManagedObject)
			return;

		for(Class<?> clazz : SUPPORTED_CLASSES) {
			if(clazz.isAssignableFrom(value.getClass()))
				return;
		}
		throw new RuntimeException("Unsupported value class: " + value.getClass());
	}

	/**
	 * A node with no field, comparator or value renders an empty selection and no arguments; Query
	 * uses it as the root that its conditions are combined onto.
	 */
	public Q() {
		this((String) null, (Comparator) null, (Object) null);
	}

	private Q(Operation operation) {
		this(null, null, null, operation);
	}

	public Q combine(Q q) {
		return _combine(q, Q.AND);
	}

	public Q combine(Q q, Operation operation) {
		return _combine(q, operation);
	}

	private Q _combine(Q q, Operation operation) {
		// The receiver becomes the first child and q the second; neither is copied, so both stay
		// shared with the caller.
		Q result = new Q(operation);
		result.children.add(this);
		result.children.add(q);
		return result;
	}

	public Q and(Q... qs) {
		// Children are added flat rather than nested: x.and(a, b) renders "(x) AND (a) AND (b)".
		return _combine(Arrays.asList(qs), AND);
	}

	public Q or(Q... qs) {
		return _combine(Arrays.asList(qs), OR);
	}

	public Q combine(Iterable<Q> qs, Operation operation) {
		return _combine(qs, operation);
	}

	@SuppressWarnings("SameParameterValue")
	private Q _combine(Iterable<Q> qs, Operation operation) {
		Q result = new Q(operation);
		result.children.add(this);
		for(Q qv : qs)
			result.children.add(qv);
		return result;
	}

	public Q negate() {
		// Wraps the receiver as the only child; getSelection renders this as " NOT (x)".
		Q result = new Q(NEGATE);
		result.children.add(this);
		return result;
	}

	private boolean isLeaf() {
		return children.size() == 0;
	}

	private boolean hasValue() {
		return this.field != null && this.comparator != null && this.value != null;
	}

	/**
	 * @return the selection part of the SQL request
	 */

	public String getSelection()
	{
		if(isLeaf()) {
			if(this.hasValue()) {
				// A byte array is compared through hex(), since the args are bound as text.
				StringBuilder builder = new StringBuilder(this.value instanceof byte[] ? "hex(" + this.field + ")" : this.field);
				builder.append(" ");
				builder.append(this.comparator.toSql());
				if(this.comparator.equals(Q.IN)) {
					// For example, three items render "field IN (?,?,?)", and an empty collection
					// renders "field IN ()".
					Collection<String> marks = Collections.nCopies(((Collection<?>) this.value).size(), "?");

					builder.append(" (");
					builder.append(TextUtils.join(",", marks.toArray()));
					builder.append(")");
				}
				else
					builder.append(" ?");
				return builder.toString();
			}
			else if(this.comparator != null && (this.comparator.equals(Q.IS_NULL) || this.comparator.equals(Q.IS_NOT_NULL))) {
				// These comparators need no argument, which matches getSelectionArgs adding
				// nothing for a null value.
				return this.field + " " + this.comparator.toSql();
			}
			else
				return "";
		}
		else {
			List<String> selections = new ArrayList<String>(children.size());

			StringBuilder builder = new StringBuilder();
			// Each non-empty child is wrapped in parentheses, and empty children are dropped. For
			// example, new Q().combine([a, b], AND) has children [empty, a, b] and renders "(a)
			// AND (b)".
			for(Q child : children) {
				String selection = child.getSelection();
				if(selection.length() > 0) {
					builder.append("(");
					builder.append(selection);
					builder.append(")");
					selections.add(builder.toString());
					builder.setLength(0);
				}
			}

			StringBuilder separator = new StringBuilder(" ");
			separator.append(operation.toSql());
			separator.append(" ");

			// A NOT node with one rendered child yields the keyword followed by that child, for
			// example " NOT (x)".
			if(selections.size() == 1 && operation.equals(Q.NEGATE))
				return separator.append(selections.get(0)).toString();
			else
				return TextUtils.join(separator, selections);
		}
	}

	/**
	 * @return the selectionArgs part of the SQL request
	 */

	public List<String> getSelectionArgs()
	{
		// Leaves with no value add nothing, and inner nodes concatenate their children's lists in
		// the same order getSelection visits them.
		List<String> values = new ArrayList<String>();
		if(isLeaf()) {
			if(this.hasValue()) {
				if(this.comparator.equals(Q.IN)) {
					for(Object object : (Collection<?>) this.value) {
						// Inside IN, ManagedObjects bind their id, Booleans bind 1/0, Uris bind
						// their parsed id, and anything else binds its toString.
						if(object instanceof ManagedObject)
							values.add(((ManagedObject)object).getId().toString());
						else if(object instanceof Boolean)
							values.add(((Boolean) object).booleanValue() ? "1" : "0");
						else if(object instanceof android.net.Uri)
							values.add(String.valueOf(ContentUris.parseId((android.net.Uri)object)));
						else
							values.add(object.toString());
					}
				}
				else {
					// A byte[] is bound as uppercase hex, the same form SQLite's hex() returns for
					// the column.
					if(this.value instanceof ManagedObject)
						values.add(((ManagedObject) this.value).getId().toString());
					else if(this.value instanceof Boolean)
						values.add(((Boolean) this.value).booleanValue() ? "1" : "0");
					else if(this.value instanceof byte[])
						values.add(hex((byte[]) this.value));
					else
						values.add(this.value.toString());
				}
			}
		}
		else {
			for(Q child : this.children)
				values.addAll(child.getSelectionArgs());
		}
		return values;
	}

	/**
	 * Each byte becomes two uppercase digits; Formatter adds 256 to a negative byte, so {0x0A, -1}
	 * gives "0AFF".
	 */
	private static String hex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			builder.append(String.format(Locale.ENGLISH, "%02X", b));
		return builder.toString();
	}

}
