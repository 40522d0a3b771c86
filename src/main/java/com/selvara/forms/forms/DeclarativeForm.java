/*
 * Builds the form's field registry by reflection, scanning the concrete subclass and then each
 * superclass up to, but not including, DeclarativeForm. Each declared Java field whose type is a
 * Field is registered under its Java name. If the Java field carries a marker annotation, a new
 * field is built from the annotation's required flag, initial value and limits. Otherwise the Java
 * field's current value is registered. Annotation defaults act as "no limit" sentinels and become
 * null before construction.
 */
package com.selvara.forms.forms;

import com.selvara.forms.annotations.BooleanFieldMarker;
import com.selvara.forms.annotations.CharFieldMarker;
import com.selvara.forms.annotations.DateFieldMarker;
import com.selvara.forms.annotations.DateTimeFieldMarker;
import com.selvara.forms.annotations.DecimalFieldMarker;
import com.selvara.forms.annotations.DoubleFieldMarker;
import com.selvara.forms.annotations.IntegerFieldMarker;
import com.selvara.forms.annotations.LongFieldMarker;
import com.selvara.forms.annotations.ShortFieldMarker;
import com.selvara.forms.fields.BooleanField;
import com.selvara.forms.fields.CharField;
import com.selvara.forms.fields.DateField;
import com.selvara.forms.fields.DateTimeField;
import com.selvara.forms.fields.DecimalField;
import com.selvara.forms.fields.DoubleField;
import com.selvara.forms.fields.Field;
import com.selvara.forms.fields.IntegerField;
import com.selvara.forms.fields.LongField;
import com.selvara.forms.fields.ShortField;

import java.util.Map;

/**
 * @ingroup forms
 * 
 * A declarative form use reflection to register the existing fields of the subclass.
 * 
 * 2 cases :
 *  1- the fields are defined using a marker annotation, and the form field is built from the annotation.
 *  2- the fields are declared and initialized as standard form fields, and their current value is registered.
 * 
 */
public class DeclarativeForm extends Form {

	public DeclarativeForm(final Map<String, Object> data) {
		super(data);
	}

	/**
	 * Subclass fields are registered before superclass fields. Because registerField rejects
	 * duplicate names, a Field name declared both in a subclass and in a superclass makes
	 * registration throw IllegalArgumentException. If the instance is a plain DeclarativeForm, the
	 * equality check never matches, and the loop ends when getSuperclass returns null.
	 */
	@Override
	protected void populateFields() {
		Class<?> currentClass = getClass();
		while (currentClass != null) {
			populateFields(currentClass);
			currentClass = currentClass.getSuperclass();
			if (DeclarativeForm.class.equals(currentClass)) {
				currentClass = null;
			}
		}
	}

	private void populateFields(final Class<?> classe) {
		try {
			for (java.lang.reflect.Field aField : classe.getDeclaredFields()) {

				// Java fields of any other type are skipped. A marker annotation takes precedence
				// over whatever value the Java field holds.
				if (Field.class.isAssignableFrom(aField.getType())) {
					Field field = getFieldFromAnnotation(aField);
					// Else, check standard field
					if (field == null) {
						// Needed so private fields of the subclass can be read. A field left null
						// here reaches registerField, which rejects it with
						// IllegalArgumentException.
						aField.setAccessible(true);
						field = (Field) aField.get(this);
					}
					registerField(aField.getName(), field);
				}
			}
		} catch (IllegalAccessException e) {
			// Wrapped unchecked because populateFields declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Markers are tested in a fixed order (boolean, char, date, date-time, double, integer, short,
	 * long, decimal), so a Java field with several markers gets a field only from the first one
	 * matched. Returning null means no marker was found, and the caller falls back to the field's
	 * value.
	 */
	private Field getFieldFromAnnotation(final java.lang.reflect.Field aField) {
		if (aField.isAnnotationPresent(BooleanFieldMarker.class)) {
			BooleanFieldMarker booleanFieldMarker = aField
					.getAnnotation(BooleanFieldMarker.class);
			return new BooleanField(booleanFieldMarker.required(), booleanFieldMarker
					.initialValue());
		} else if (aField.isAnnotationPresent(CharFieldMarker.class)) {
			CharFieldMarker charFieldMarker = aField
					.getAnnotation(CharFieldMarker.class);
			Integer minLength = null;
			// A minLength of 0 means no minimum and becomes null; 5 stays 5. Likewise a maxLength
			// of Integer.MAX_VALUE means no maximum.
			if (charFieldMarker.minLength() != 0) {
				minLength = charFieldMarker.minLength();
			}
			Integer maxLength = null;
			if (charFieldMarker.maxLength() != Integer.MAX_VALUE) {
				maxLength = charFieldMarker.maxLength();
			}
			return new CharField(charFieldMarker.required(), charFieldMarker
					.initialValue(), minLength, maxLength);
		} else if (aField.isAnnotationPresent(DateFieldMarker.class)) {
			DateFieldMarker dateFieldMarker = aField
					.getAnnotation(DateFieldMarker.class);
			String format = null;
			// An empty format string means none was given and becomes null.
			if (!dateFieldMarker.format().equals("")) {
				format = dateFieldMarker.format();
			}
			return new DateField(dateFieldMarker.required(), dateFieldMarker
					.initialValue(), format);
		} else if (aField.isAnnotationPresent(DateTimeFieldMarker.class)) {
			DateTimeFieldMarker dateTimeFieldMarker = aField
					.getAnnotation(DateTimeFieldMarker.class);
			String format = null;
			if (!dateTimeFieldMarker.format().equals("")) {
				format = dateTimeFieldMarker.format();
			}
			// Unlike format, the timezone is passed on unchanged, even when empty.
			String timezone = dateTimeFieldMarker.timezone();
			return new DateTimeField(dateTimeFieldMarker.required(),
					dateTimeFieldMarker.initialValue(), format, timezone);
		} else if (aField.isAnnotationPresent(DoubleFieldMarker.class)) {
			DoubleFieldMarker doubleFieldMarker = aField
					.getAnnotation(DoubleFieldMarker.class);
			Double minValue = null;
			// A bound equal to its sentinel (-Double.MAX_VALUE / Double.MAX_VALUE) is treated as
			// absent.
			if (doubleFieldMarker.minValue() != -Double.MAX_VALUE) {
				minValue = doubleFieldMarker.minValue();
			}
			Double maxValue = null;
			if (doubleFieldMarker.maxValue() != Double.MAX_VALUE) {
				maxValue = doubleFieldMarker.maxValue();
			}
			return new DoubleField(doubleFieldMarker.required(),
					doubleFieldMarker.initialValue(), minValue, maxValue);
		} else if (aField.isAnnotationPresent(IntegerFieldMarker.class)) {
			IntegerFieldMarker integerFieldMarker = aField
					.getAnnotation(IntegerFieldMarker.class);
			Integer minValue = null;
			// Integer.MIN_VALUE and Integer.MAX_VALUE serve as "no bound", so a bound written as
			// exactly one of these extremes is treated as absent. For example, minValue 10 stays
			// 10.
			if (integerFieldMarker.minValue() != Integer.MIN_VALUE) {
				minValue = integerFieldMarker.minValue();
			}
			Integer maxValue = null;
			if (integerFieldMarker.maxValue() != Integer.MAX_VALUE) {
				maxValue = integerFieldMarker.maxValue();
			}
			return new IntegerField(integerFieldMarker.required(),
					integerFieldMarker.initialValue(), minValue, maxValue);
		} else if (aField.isAnnotationPresent(ShortFieldMarker.class)) {
			ShortFieldMarker shortFieldMarker = aField
					.getAnnotation(ShortFieldMarker.class);
			Short minValue = null;
			// Same sentinel rule with Short.MIN_VALUE and Short.MAX_VALUE, giving Short bounds for
			// the ShortField constructor.
			if (shortFieldMarker.minValue() != Short.MIN_VALUE) {
				minValue = shortFieldMarker.minValue();
			}
			Short maxValue = null;
			if (shortFieldMarker.maxValue() != Short.MAX_VALUE) {
				maxValue = shortFieldMarker.maxValue();
			}
			return new ShortField(shortFieldMarker.required(),
					shortFieldMarker.initialValue(), minValue, maxValue);
		} else if (aField.isAnnotationPresent(LongFieldMarker.class)) {
			LongFieldMarker longFieldMarker = aField
					.getAnnotation(LongFieldMarker.class);
			Long minValue = null;
			// Same sentinel rule with Long.MIN_VALUE and Long.MAX_VALUE.
			if (longFieldMarker.minValue() != Long.MIN_VALUE) {
				minValue = longFieldMarker.minValue();
			}
			Long maxValue = null;
			if (longFieldMarker.maxValue() != Long.MAX_VALUE) {
				maxValue = longFieldMarker.maxValue();
			}
			return new LongField(longFieldMarker.required(), longFieldMarker
					.initialValue(), minValue, maxValue);
		} else if (aField.isAnnotationPresent(DecimalFieldMarker.class)) {
			DecimalFieldMarker decimalFieldMarker = aField
					.getAnnotation(DecimalFieldMarker.class);
			String minValue = null;
			// Decimal bounds stay strings; an empty string means no bound and becomes null.
			if (!decimalFieldMarker.minValue().equals("")) {
				minValue = decimalFieldMarker.minValue();
			}
			String maxValue = null;
			if (!decimalFieldMarker.maxValue().equals("")) {
				maxValue = decimalFieldMarker.maxValue();
			}
			return new DecimalField(decimalFieldMarker.required(), decimalFieldMarker
					.initialValue(), minValue, maxValue);
		}
		return null;
	}
}
