/*
 * Stand-in for Realm's io.realm.annotations.PrimaryKey (see ../Realm.java): marks the field that
 * keys a model's rows; kept at run time so the store can find it by reflection.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
