/*
 * Stand-in for Realm's configuration (io.realm): the stand-in Realm has one, the default.
 */
package io.realm;

public class RealmConfiguration {
    RealmConfiguration() {
    }
}
