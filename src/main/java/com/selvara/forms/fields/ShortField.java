package com.selvara.forms.fields;

import com.selvara.forms.ContentValue;

/**
 * @ingroup forms
 * 
 *          A number field holding short values.
 */
public class ShortField extends NumberField {

	public ShortField() {
		super();
	}

	public ShortField(final boolean required, final Object initialValue) {
		super(required, initialValue);
	}

	/**
	 * Create a ShortField with the given min and max value (short).
	 */
	public ShortField(final boolean required, final Object initialValue,
			final Short minValue, final Short maxValue) {
		super(required, initialValue, minValue, maxValue);
	}

	/**
	 * Return a short optional (required=false) field.
	 * 
	 * @return
	 */
	public static ShortField optionalShortField() {
		return new ShortField();
	}

	/**
	 * Return a short required (required=true) field.
	 */
	public static ShortField requiredShortField() {
		return new ShortField(true, null);
	}

	@Override
	public Number cleanedNumber(final Number number) {
		if (number instanceof Short) {
			return number;
		}
		// Any other Number is narrowed with shortValue(); beyond the short range, as 70000, it is
		// refused.
		if (number.longValue() != number.shortValue()) {
			throw new NumberFormatException("out of the short range: " + number);
		}
		return number.shortValue();
	}

	@Override
	public Number cleanedNumber(final String number) {
		// Throws NumberFormatException for text that is not a whole number within the short range,
		// such as "40000".
		return Short.parseShort(number);
	}

	@Override
	public ContentValue getContentValue(final Object object) {
		return new ContentValue((Short) object);
	}

}
