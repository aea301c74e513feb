/*
 * Stand-in for Realm's RealmObject (io.realm, whose native core loads only on Android devices): the base of
 * every class that Realm stores.
 */
package io.realm;

public abstract class RealmObject {
}
