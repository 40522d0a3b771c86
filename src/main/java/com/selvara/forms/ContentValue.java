/*
 * Pairs one value with a type tag so it can be written later into an Android ContentValues under
 * any key. Each public constructor sets the tag from its boxed argument type, and putIn uses that
 * tag to pick the matching typed put overload. A null value, whatever its tag, and the shared Null
 * instance both write putNull.
 */
package com.selvara.forms;

import android.content.ContentValues;

/**
 * As Android provides no standard ContentValue putter, one must use her own.
 * 
 */
public class ContentValue {
	public enum Type {
		BYTE,
		INTEGER,
		LONG,
		FLOAT,
		SHORT,
		STRING,
		BYTE_ARRAY,
		DOUBLE,
		BOOLEAN,
		NULL
	};
	
	public static ContentValue Null = new ContentValue(Type.NULL, null);
	
	private Type type;
	private Object value;

	/**
	 * Private so the tag always matches the value's class, which the casts in putIn rely on.
	 */
	private ContentValue(Type type, Object value) {
		this.type = type;
		this.value = value;
	}
	
	public ContentValue(java.lang.Byte value) {
		this(Type.BYTE, value);
	}
	
	public ContentValue(java.lang.Integer value) {
		this(Type.INTEGER, value);
	}
	
	public ContentValue(java.lang.Float value) {
		this(Type.FLOAT, value);
	}
	
	public ContentValue(java.lang.Short value) {
		this(Type.SHORT, value);
	}
	
	public ContentValue(java.lang.String value) {
		this(Type.STRING, value);
	}
	
	public ContentValue(byte[] value) {
		this(Type.BYTE_ARRAY, value);
	}
	
	public ContentValue(java.lang.Double value) {
		this(Type.DOUBLE, value);
	}
	
	public ContentValue(java.lang.Boolean value) {
		this(Type.BOOLEAN, value);
	}
	
	public ContentValue(java.lang.Long value) {
		this(Type.LONG, value);
	}
	
	
	public final Object getValue() {
		return value;
	}
	
	public void putIn(ContentValues values, String key) {
		// Null is checked before the switch, so new ContentValue((Integer) null) writes putNull
		// just as Null does.
		if (value == null) {
			values.putNull(key);
		} else {
			switch (type) {
			case BYTE:
				values.put(key, (java.lang.Byte) value);
				break;
			case INTEGER:
				values.put(key, (java.lang.Integer) value);
				break;
			case LONG:
				values.put(key, (java.lang.Long) value);
				break;
			case FLOAT:
				values.put(key, (java.lang.Float) value);
				break;
			case SHORT:
				values.put(key, (java.lang.Short) value);
				break;
			case STRING:
				values.put(key, (java.lang.String) value);
				break;
			case BYTE_ARRAY:
				values.put(key, (byte[]) value);
				break;
			case DOUBLE:
				values.put(key, (java.lang.Double) value);
				break;
			case BOOLEAN:
				values.put(key, (java.lang.Boolean) value);
				break;
			case NULL:
				values.putNull(key);
				break;
			// Every Type constant has a case above, so this throws only for a constant added later
			// without one.
			default:
				throw new RuntimeException(String.format("Invalid type %s", type));
			}
		}
	}
}
