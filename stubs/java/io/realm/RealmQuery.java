/*
 * Stand-in for Realm's RealmQuery (io.realm, whose native core loads only on Android devices): filters the
 * stored objects of one class by field values.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final List<E> candidates;

    RealmQuery(List<E> candidates) {
        this.candidates = new ArrayList<>(candidates);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        candidates.removeIf(object -> !Objects.equals(Realm.read(object, fieldName), value));
        return this;
    }

    public E findFirst() {
        return candidates.isEmpty() ? null : candidates.get(0);
    }
}
