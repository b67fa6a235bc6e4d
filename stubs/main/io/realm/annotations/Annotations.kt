// Stand-in for Realm's field annotations (io.realm.annotations), read by the in-memory Realm in
// io/realm/Realm.kt.
package io.realm.annotations

/** Marks the field whose value identifies a row; insertOrUpdate and copyToRealmOrUpdate match on it. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** Marks a field that is not stored, so an update by primary key leaves it as it was. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore
