/*
 * Builds form fields that mirror an ORM Entity's field descriptors. The data map goes to the Form
 * superclass. The entity and the optional include and exclude lists are kept for populateFields,
 * which picks the field names and skips "id" and every relationship. It converts each remaining
 * ORM field type into the matching forms field and registers it under the same name, logging a
 * warning for any type it cannot map.
 */
package com.selvara.rest2.forms;

import android.util.Log;

import com.selvara.forms.forms.Form;
import com.selvara.orm.Entity;
import com.selvara.orm.fields.BooleanField;
import com.selvara.orm.fields.CharField;
import com.selvara.orm.fields.DateField;
import com.selvara.orm.fields.DateTimeField;
import com.selvara.orm.fields.DecimalField;
import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.IntegerField;
import com.selvara.orm.fields.RealField;
import com.selvara.orm.fields.TextField;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModelForm extends Form {
	private Entity entity = null;
	/**
	 * When non-null, only these names are considered instead of every entity field. Each one is
	 * looked up in the entity's field map.
	 */
	private String[] attributesToInclude = null;
	/**
	 * Applied after the include step, so a name in both lists ends up excluded; null removes
	 * nothing.
	 */
	private String[] attributesToExclude = null;

	@SuppressWarnings("UnusedDeclaration")
	public ModelForm(Map<String, Object> data, Entity entity, String[] attributesToInclude, String[] attributesToExclude) {
		super(data);
		this.entity = entity;
		this.attributesToInclude = attributesToInclude;
		this.attributesToExclude = attributesToExclude;
	}

	public ModelForm(Map<String, Object> data, Entity entity) {
		this(data, entity, null, null);
	}

	@Override
	protected void populateFields() {
		// The set drops duplicate names, and fields are registered in its iteration order rather
		// than in the order of either array.
		Set<String> fieldNames = new HashSet<String>();
		if (attributesToInclude != null) {
			fieldNames.addAll(Arrays.asList(attributesToInclude));
		} else {
			fieldNames.addAll(entity.getFields().keySet());
		}
		if (attributesToExclude != null) {
			fieldNames.removeAll(Arrays.asList(attributesToExclude));
		}
		for (String fieldName : fieldNames) {
			// "id" is never put on the form, even when the include list names it.
			if (fieldName.equals("id"))
				continue;
			Field modelField = entity.getFields().get(fieldName);
			if (isRelationship(modelField))
				continue;
			boolean required = !modelField.nullable();
			Object initial = modelField.getInitialValue();
			Class receiverClass = modelField.getReceiverClass();
			com.selvara.forms.fields.Field field = null;
			if (modelField instanceof CharField) {
				CharField charField = (CharField) modelField;
				// A minimum length of 1 applies only when the field may be neither blank nor null;
				// either allowance gives null (no minimum). CharField keeps its maximum length,
				// while TextField below gets none.
				Integer minLength = modelField.canBeBlank() || modelField.nullable() ? null : 1;
				field = new com.selvara.forms.fields.CharField(required, initial, minLength, charField.getMaxLength());
			} else if (modelField instanceof TextField) {
				Integer minLength = modelField.canBeBlank() || modelField.nullable() ? null : 1;
				field = new com.selvara.forms.fields.CharField(required, initial, minLength, null);
			} else if (modelField instanceof DateField) {
				field = new com.selvara.forms.fields.DateField(required, initial);
			} else if (modelField instanceof DateTimeField) {
				field = new com.selvara.forms.fields.DateTimeField(required, initial);
			} else if (modelField instanceof IntegerField) {
				// Maps by receiver class: Integer, Long or Short picks the matching form field,
				// and any other class leaves field null and reaches the warning below.
				if (receiverClass == Integer.class)
					field = new com.selvara.forms.fields.IntegerField(required, initial);
				else if (receiverClass == Long.class)
					field = new com.selvara.forms.fields.LongField(required, initial);
				else if (receiverClass == Short.class)
					field = new com.selvara.forms.fields.ShortField(required, initial);
			} else if (modelField instanceof DecimalField) {
				field = new com.selvara.forms.fields.DecimalField(required, initial, null, null);
			} else if (modelField instanceof RealField) {
				// Only a Double receiver is mapped; any other RealField receiver falls through to
				// the warning.
				if (receiverClass == Double.class)
					field = new com.selvara.forms.fields.DoubleField(required, initial);
			} else if (modelField instanceof BooleanField) {
				field = new com.selvara.forms.fields.BooleanField(required, initial);
			}
			// An unmappable attribute is skipped with a log warning instead of failing the form.
			if (field == null) {
				Log.w(getClass().getName(), "The attribute \"" + fieldName + "\" cannot be mapped to an existing Field.You may want to declare it in the exclusion list of your ModelForm.");
			} else {
				registerField(fieldName, field);
			}
		}
	}

	/**
	 * Final, so subclasses cannot change which fields populateFields skips as relationships.
	 */
	public final boolean isRelationship(Field modelField) {
		return modelField.isRelation();
	}

}
