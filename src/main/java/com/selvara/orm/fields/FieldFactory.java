/*
 * Builds the ORM field descriptors of one entity by reflection over its model class.
 * introspectModelClass gathers the declared fields of the model class and of each superclass up to
 * and including ManagedObject. For each field it asks newFieldForAnnotation for a descriptor,
 * derived from whichever marker annotation the field carries. Each descriptor is stored in the
 * entity's field map under the Java field name. Relation descriptors are also stored in the
 * entity's relationship map under their relationship name and told which field holds them. Fields
 * without a recognized marker are ignored.
 */
package com.selvara.orm.fields;

import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObject;
import com.selvara.orm.annotation.BooleanFieldMarker;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DateFieldMarker;
import com.selvara.orm.annotation.DateTimeFieldMarker;
import com.selvara.orm.annotation.DecimalFieldMarker;
import com.selvara.orm.annotation.DoubleFieldMarker;
import com.selvara.orm.annotation.FloatFieldMarker;
import com.selvara.orm.annotation.ForeignKeyFieldMarker;
import com.selvara.orm.annotation.IntegerFieldMarker;
import com.selvara.orm.annotation.LongIntegerFieldMarker;
import com.selvara.orm.annotation.OneToOneKeyFieldMarker;
import com.selvara.orm.annotation.ShortFieldMarker;
import com.selvara.orm.annotation.TextFieldMarker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FieldFactory {
    /**
     * The entity being filled; its field and relationship maps receive the results, and its name
     * seeds default inverse relation names.
     */
    private Entity entity = null;

    public FieldFactory(Entity entity) {
        this.entity = entity;
    }

    /**
     * Check and return the correct db managed field
     * @param field the model field
     * @return Field basic db managed field implementation
     */
    private Field newFieldForAnnotation(java.lang.reflect.Field field) {
        // Stays null when no marker matches, which the caller treats as a field that is not
        // persisted.
        Field entityField = null;

        // Markers are tested in this fixed order, so a field carrying several of them is built
        // from the first one matched.
        if (field.isAnnotationPresent(CharFieldMarker.class)) {
            CharFieldMarker charFieldMarker = field.getAnnotation(CharFieldMarker.class);
            entityField = new CharField(
                    charFieldMarker.maxLength(),
                    charFieldMarker.receiverClass(),
                    charFieldMarker.primaryKey(),
                    charFieldMarker.nullable(),
                    charFieldMarker.blank(),
                    charFieldMarker.dbIndex(),
                    charFieldMarker.unique()
            );
        } else if (field.isAnnotationPresent(TextFieldMarker.class)) {
            TextFieldMarker textFieldMarker = field.getAnnotation(TextFieldMarker.class);
            entityField = new TextField(
                    textFieldMarker.receiverClass(),
                    textFieldMarker.primaryKey(),
                    textFieldMarker.nullable(),
                    textFieldMarker.blank(),
                    textFieldMarker.dbIndex(),
                    textFieldMarker.unique()
            );
        } else if (field.isAnnotationPresent(DateFieldMarker.class)) {
            // Uses the DateField constructor that takes the unique flag.
            DateFieldMarker dateFieldMarker = field.getAnnotation(DateFieldMarker.class);
            entityField = new DateField(
                    dateFieldMarker.receiverClass(),
                    dateFieldMarker.primaryKey(),
                    dateFieldMarker.nullable(),
                    dateFieldMarker.blank(),
                    dateFieldMarker.dbIndex(),
                    dateFieldMarker.unique()
            );
        } else if (field.isAnnotationPresent(DateTimeFieldMarker.class)) {
        DateTimeFieldMarker dateTimeFieldMarker = field.getAnnotation(DateTimeFieldMarker.class);
        entityField = new DateTimeField(
                dateTimeFieldMarker.receiverClass(),
                dateTimeFieldMarker.primaryKey(),
                dateTimeFieldMarker.nullable(),
                dateTimeFieldMarker.blank(),
                dateTimeFieldMarker.dbIndex(),
                dateTimeFieldMarker.unique()
        );
    } else if (field.isAnnotationPresent(ShortFieldMarker.class)) {
            // Short fields get no dedicated type and are stored through IntegerField.
            ShortFieldMarker shortFieldMarker = field.getAnnotation(ShortFieldMarker.class);
            entityField = new IntegerField(
                    shortFieldMarker.receiverClass(),
                    shortFieldMarker.primaryKey(),
                    shortFieldMarker.nullable(),
                    shortFieldMarker.blank(),
                    shortFieldMarker.dbIndex(),
                    shortFieldMarker.unique()
            );
        } else if (field.isAnnotationPresent(LongIntegerFieldMarker.class)) {
            // Long fields also map to IntegerField, sharing its column handling with int fields.
            LongIntegerFieldMarker longIntegerFieldMarker = field.getAnnotation(LongIntegerFieldMarker.class);
            entityField = new IntegerField(
                    longIntegerFieldMarker.receiverClass(),
                    longIntegerFieldMarker.primaryKey(),
                    longIntegerFieldMarker.nullable(),
                    longIntegerFieldMarker.blank(),
                    longIntegerFieldMarker.dbIndex(),
                    longIntegerFieldMarker.unique()
            );
        } else if (field.isAnnotationPresent(IntegerFieldMarker.class)) {
            IntegerFieldMarker integerFieldMarker = field.getAnnotation(IntegerFieldMarker.class);
            entityField = new IntegerField(
                    integerFieldMarker.receiverClass(),
                    integerFieldMarker.primaryKey(),
                    integerFieldMarker.nullable(),
                    integerFieldMarker.blank(),
                    integerFieldMarker.dbIndex(),
                    integerFieldMarker.unique()
            );
        } else if (field.isAnnotationPresent(DoubleFieldMarker.class)) {
            // Double and float markers both produce a RealField.
            DoubleFieldMarker doubleFieldMarker = field.getAnnotation(DoubleFieldMarker.class);
            entityField = new RealField(
                    doubleFieldMarker.receiverClass(),
                    doubleFieldMarker.primaryKey(),
                    doubleFieldMarker.nullable(),
                    doubleFieldMarker.blank(),
                    doubleFieldMarker.dbIndex(),
                    doubleFieldMarker.unique()
            );
        } else if (field.isAnnotationPresent(FloatFieldMarker.class)) {
            FloatFieldMarker floatFieldMarker = field.getAnnotation(FloatFieldMarker.class);
            entityField = new RealField(
                    floatFieldMarker.receiverClass(),
                    floatFieldMarker.primaryKey(),
                    floatFieldMarker.nullable(),
                    floatFieldMarker.blank(),
                    floatFieldMarker.dbIndex(),
                    floatFieldMarker.unique()
            );
        } else if (field.isAnnotationPresent(DecimalFieldMarker.class)) {
            DecimalFieldMarker decimalFieldMarker = field.getAnnotation(DecimalFieldMarker.class);
            entityField = new DecimalField(
                    decimalFieldMarker.receiverClass(),
                    decimalFieldMarker.primaryKey(),
                    decimalFieldMarker.nullable(),
                    decimalFieldMarker.blank(),
                    decimalFieldMarker.dbIndex(),
                    decimalFieldMarker.unique()
            );
        } else if (field.isAnnotationPresent(BooleanFieldMarker.class)) {
            // The unique attribute is not read here; this BooleanField constructor passes false
            // for the unique constraint.
            BooleanFieldMarker booleanFieldMarker = field.getAnnotation(BooleanFieldMarker.class);
            entityField = new BooleanField(
                    booleanFieldMarker.receiverClass(),
                    booleanFieldMarker.primaryKey(),
                    booleanFieldMarker.nullable(),
                    booleanFieldMarker.blank(),
                    booleanFieldMarker.dbIndex()
            );
        } else if (field.isAnnotationPresent(ForeignKeyFieldMarker.class)) {
            ForeignKeyFieldMarker foreignKeyFieldMarker = field.getAnnotation(ForeignKeyFieldMarker.class);
            String inverseName = foreignKeyFieldMarker.inverseRelationName();
            // An empty inverseRelationName means none was given, so one is derived from the entity
            // name. The entity name needs at least one character for the substring calls.
            if (inverseName.length() == 0) {
                /*
                 * By default, the inverse relation name is the entity name
                 * with a lower-case first letter, followed by "Set".
                 */
                inverseName = String.format(
                        Locale.ENGLISH,
                        "%s%sSet",
                        entity.getName().substring(0, 1).toLowerCase(Locale.ENGLISH),
                        entity.getName().substring(1)
                );
            }
            // ForeignKeyField takes no dbIndex argument and passes false to IntegerField, so the
            // marker's dbIndex is not read.
            entityField = new ForeignKeyField(
                    foreignKeyFieldMarker.receiverClass(),
                    foreignKeyFieldMarker.primaryKey(),
                    foreignKeyFieldMarker.nullable(),
                    foreignKeyFieldMarker.blank(),
                    foreignKeyFieldMarker.relationName(),
                    foreignKeyFieldMarker.relatedEntityName(),
                    inverseName,
                    foreignKeyFieldMarker.unique());
        } else if (field.isAnnotationPresent(OneToOneKeyFieldMarker.class)) {
            OneToOneKeyFieldMarker oneToOneKeyFieldMarker = field.getAnnotation(OneToOneKeyFieldMarker.class);
            String inverseRelationName = oneToOneKeyFieldMarker.inverseRelationName();
            // For an entity named "Customer", the default is "customer", without the "Set" suffix
            // used for foreign keys.
            if (inverseRelationName.length() == 0) {
                /*
                 * By default, the inverse relation name is the entity name
                 * with a lower-case first letter.
                 */
                inverseRelationName = String.format(
                        Locale.ENGLISH,
                        "%s%s",
                        entity.getName().substring(0, 1).toLowerCase(Locale.ENGLISH),
                        entity.getName().substring(1)
                );
            }
            // The unique attribute is not read for one-to-one keys.
            entityField = new OneToOneKeyField(
                    oneToOneKeyFieldMarker.receiverClass(),
                    oneToOneKeyFieldMarker.primaryKey(),
                    oneToOneKeyFieldMarker.nullable(),
                    oneToOneKeyFieldMarker.blank(),
                    oneToOneKeyFieldMarker.relationName(),
                    oneToOneKeyFieldMarker.relatedEntityName(),
                    inverseRelationName
            );
        }

        return entityField;
    }


    /**
     * Scan a ModelClass to extract the model backend final structure
     * @param modelClass {@link Class} the model class
     */
    public void introspectModelClass(Class<? extends ManagedObject> modelClass) {
        // Starts with the model class's own fields, so they come before those of its superclasses
        // in the list.
        List<java.lang.reflect.Field> fieldList = new ArrayList<>(modelClass.getDeclaredFields().length);
        fieldList.addAll(Arrays.asList(modelClass.getDeclaredFields()));
        Class currentClass = modelClass;

        // ManagedObject's own declared fields are added too, since the loop steps up to that class
        // before testing it again. The loop ends only on reaching ManagedObject, which the
        // parameter type guarantees is an ancestor.
        while (currentClass != ManagedObject.class) {
            currentClass = currentClass.getSuperclass();
            fieldList.addAll(Arrays.asList(currentClass.getDeclaredFields()));
        }

        // Fields are visited subclass first; if a superclass declares a field with the same name,
        // its later put replaces the subclass entry in the map.
        for (java.lang.reflect.Field field : fieldList) {
            Field entityField = newFieldForAnnotation(field);

            if (entityField != null) {
                // Only relation fields are cast to Relationship; the cast relies on relation
                // fields also implementing that interface.
                if (entityField.isRelation()) {
                    Relationship relationship = (Relationship) entityField;
                    // To-many relations are rejected outright; only to-one relations get past this
                    // check.
                    if (relationship.isToManyRelationship()) {
                        throw new RuntimeException("To many relations not handled for now");
                    } else {
                        /*
                         * Register the relation on the entity.
                         * And as the field is a foreign key, use it as field.
                         */
                        String fieldName = field.getName();

                            // The relationship is keyed by its relationship name, while the same
                            // object is also keyed as a field by the Java field name, so it is
                            // reachable from both maps.
                            entity.getRelationships().put(relationship.getRelationshipName(), relationship);
                            entity.getFields().put(fieldName, entityField);

                            /* Add the needed properties to handle inverse relation mapping */
                            relationship.setReferenceFieldName(fieldName);
                    }
                } else {
                    // Plain fields are keyed by their Java field name; a later field with the same
                    // name replaces an earlier one.
                    entity.getFields().put(field.getName(), entityField);
                }
            }
        }
    }

}
