/*
 * Holds a mixed value that points at an object, building a TargetModel object from the table name
 * and row key stored in the native value.
 */
package app.member;

import io.realm.internal.Table;
import io.realm.internal.core.NativeRealmAny;

public final class RealmAnyObject extends RealmAny {

    public RealmAnyObject(BaseRealm realm, NativeRealmAny value) {
        super(realm.createObject(app.member.TargetModel.class,
                Table.a(value.getRealmModelTableName(realm.sharedRealm)),
                value.getRealmModelRowKey()));
    }

    @Override
    public Class<?> getObjectClass() {
        return app.member.TargetModel.class;
    }
}
