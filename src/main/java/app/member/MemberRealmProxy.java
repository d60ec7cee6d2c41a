/*
 * Binds a Member object to one row of the Member table in a Realm database: each getter reads a
 * column and each setter writes one, using column keys held in MemberColumnInfo. Before any
 * accessor can run, injectObjectContext must fill proxyState and columnInfo from the shared object
 * context. The static insert and copyOrUpdate methods move an unmanaged Member into a realm,
 * finding the row by memberID. They record each source object in a caller-supplied cache, so an
 * object reached twice maps to one row or proxy. equals and hashCode identify a proxy by realm
 * path, table name and row key.
 */
package app.member;

import app.member.internal.ColumnInfo;
import app.member.internal.RealmObjectProxy;
import app.member.internal.Row;
import app.participant.sync.Member;
import io.realm.RealmFieldType;
import io.realm.exceptions.RealmException;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Table;
import io.realm.internal.UncheckedRow;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemberRealmProxy extends Member implements
        RealmObjectProxy, MemberProxyInterface {

    /**
     * Schema this class expects for the Member table, built once in the static block and shared by
     * every instance.
     */
    public static final OsObjectSchemaInfo expectedSchemaInfo;

    /**
     * Column keys for the Member table; the getters and setters read every column through this, so
     * they fail until injectObjectContext assigns it.
     */
    public MemberColumnInfo columnInfo;
    /**
     * Holds the realm, row, default-value flag and excluded fields for this object; null until
     * injectObjectContext runs.
     */
    public ProxyState<Member> proxyState;

    static {
        // Describes the seven Member properties in the same order as MemberColumnInfo, with
        // memberID first and declared with an INTEGER type like eventID, expirationTimeStamp and
        // age, while name, info and memberPhoto are STRING.
        OsObjectSchemaInfo.a builder = new OsObjectSchemaInfo.a("", "Member", false, 7, 0);
        builder.a("", "memberID", RealmFieldType.INTEGER, true, false, true);
        builder.a("", "name", RealmFieldType.STRING, false, false, false);
        builder.a("", "eventID", RealmFieldType.INTEGER, false, false, true);
        builder.a("", "expirationTimeStamp", RealmFieldType.INTEGER, false, false, true);
        builder.a("", "age", RealmFieldType.INTEGER, false, false, true);
        builder.a("", "info", RealmFieldType.STRING, false, false, false);
        builder.a("", "memberPhoto", RealmFieldType.STRING, false, false, false);
        expectedSchemaInfo = builder.a();
    }

    /**
     * Maps each Member property name to its column key in an open schema, so accessors can address
     * a column by key instead of looking it up by name on each call.
     */
    public static final class MemberColumnInfo extends ColumnInfo {
        public long memberIDColIndex;
        public long nameColIndex;
        public long eventIDColIndex;
        public long expirationTimeStampColIndex;
        public long ageColIndex;
        public long infoColIndex;
        public long memberPhotoColIndex;

        public MemberColumnInfo(OsSchemaInfo schemaInfo) {
            // The 7 passed here matches the seven addColumnDetails calls below; adding a property
            // means raising it and adding a field, a lookup and a line in copyColumnInfoFrom.
            super(7, true);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.a("Member");
            this.memberIDColIndex = addColumnDetails("memberID", "memberID", objectSchemaInfo);
            this.nameColIndex = addColumnDetails("name", "name", objectSchemaInfo);
            this.eventIDColIndex = addColumnDetails("eventID", "eventID", objectSchemaInfo);
            this.expirationTimeStampColIndex = addColumnDetails("expirationTimeStamp", "expirationTimeStamp", objectSchemaInfo);
            this.ageColIndex = addColumnDetails("age", "age", objectSchemaInfo);
            this.infoColIndex = addColumnDetails("info", "info", objectSchemaInfo);
            this.memberPhotoColIndex = addColumnDetails("memberPhoto", "memberPhoto", objectSchemaInfo);
        }

        /**
         * Copies all seven column keys from one info object to another; both arguments must be
         * MemberColumnInfo or the casts throw ClassCastException.
         */
        @Override
        public final void copyColumnInfoFrom(ColumnInfo src, ColumnInfo dst) {
            final MemberColumnInfo srcInfo = (MemberColumnInfo) src;
            final MemberColumnInfo dstInfo = (MemberColumnInfo) dst;
            dstInfo.memberIDColIndex = srcInfo.memberIDColIndex;
            dstInfo.nameColIndex = srcInfo.nameColIndex;
            dstInfo.eventIDColIndex = srcInfo.eventIDColIndex;
            dstInfo.expirationTimeStampColIndex = srcInfo.expirationTimeStampColIndex;
            dstInfo.ageColIndex = srcInfo.ageColIndex;
            dstInfo.infoColIndex = srcInfo.infoColIndex;
            dstInfo.memberPhotoColIndex = srcInfo.memberPhotoColIndex;
        }
    }

    /**
     * proxyState must already be non-null when this line runs, because injectObjectContext is the
     * only code here that assigns it; otherwise this throws NullPointerException.
     */
    public MemberRealmProxy() {
        proxyState.setConstructionFinished();
    }

    public static MemberColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new MemberColumnInfo(schemaInfo);
    }

    /**
     * Copies realm, row, column info and flags from the current object context into this proxy.
     * The early return makes repeat calls keep the first binding, so a context filled later for
     * another object cannot rebind this one.
     */
    @Override
    @SuppressWarnings("cast")
    public void injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (MemberColumnInfo) context.columnInfo;
        this.proxyState = new ProxyState<Member>(this);
        proxyState.realm = context.realm;
        proxyState.row = context.row;
        proxyState.acceptDefaultValue = context.acceptDefaultValue;
        proxyState.excludeFields = context.excludeFields;
    }

    /**
     * The column is read as a long and narrowed to int, so a stored value outside the int range
     * wraps; for example 2147483648 comes back as -2147483648. The same holds for the other int
     * getters.
     */
    @Override
    @SuppressWarnings("cast")
    public int getMemberID() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.memberIDColIndex);
    }

    /**
     * When constructionFinished is false this checks the realm and then always throws; when it is
     * true the call returns without writing, so the memberID column is never changed through this
     * setter.
     */
    @Override
    public void setMemberId(int value) {
        if (!proxyState.constructionFinished) {
            // Primary Key
            proxyState.realm.checkIfValid();
            throw new RealmException("Primary key field 'memberID' cannot be changed after object was created.");
        }
    }

    @Override
    @SuppressWarnings("cast")
    public String getName() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.nameColIndex);
    }

    /**
     * With constructionFinished set, the value is dropped unless acceptDefaultValue is true, and
     * is otherwise written through the table by row key with a trailing true flag. Without it, the
     * realm is checked first and the value goes straight to the row.
     */
    @Override
    public void setMemberName(String value) {
        if (proxyState.constructionFinished) {
            if (!proxyState.acceptDefaultValue) return;

            final Row row = proxyState.row;
            // A null name takes the table overload that has no value argument, matching the row
            // path's setNull below, since name is a nullable string column.
            if (value == null) {
                row.getTable().a(columnInfo.nameColIndex, row.getRowKey(), true);
                return;
            }
            row.getTable().a(columnInfo.nameColIndex, row.getRowKey(), value, true);
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.nameColIndex);
            return;
        }
        proxyState.row.setString(columnInfo.nameColIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int getEventID() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.eventIDColIndex);
    }

    /**
     * Same two-branch pattern as setMemberName but with no null case, because the value is a
     * primitive int that is widened to long for the column.
     */
    @Override
    public void setEventId(int value) {
        if (proxyState.constructionFinished) {
            if (!proxyState.acceptDefaultValue) return;
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.eventIDColIndex, row.getRowKey(), value, true);
            return;
        }

        proxyState.realm.checkIfValid();
        proxyState.row.setLong(columnInfo.eventIDColIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int getExpirationTimeStamp() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.expirationTimeStampColIndex);
    }

    /**
     * Same pattern as setEventId, writing to the expirationTimeStamp column.
     */
    @Override
    public void setExpirationDate(int value) {
        if (proxyState.constructionFinished) {
            if (!proxyState.acceptDefaultValue) return;
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.expirationTimeStampColIndex, row.getRowKey(), value, true);
            return;
        }

        proxyState.realm.checkIfValid();
        proxyState.row.setLong(columnInfo.expirationTimeStampColIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int getAge() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.ageColIndex);
    }

    /**
     * Same pattern as setEventId, writing to the age column.
     */
    @Override
    public void setMemberAge(int value) {
        if (proxyState.constructionFinished) {
            if (!proxyState.acceptDefaultValue) return;
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.ageColIndex, row.getRowKey(), value, true);
            return;
        }

        proxyState.realm.checkIfValid();
        proxyState.row.setLong(columnInfo.ageColIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getInfo() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.infoColIndex);
    }

    /**
     * Same pattern as setMemberName, including the null case, writing to the info column.
     */
    @Override
    public void setMemberInfo(String value) {
        if (proxyState.constructionFinished) {
            if (!proxyState.acceptDefaultValue) return;

            final Row row = proxyState.row;
            if (value == null) {
                row.getTable().a(columnInfo.infoColIndex, row.getRowKey(), true);
                return;
            }
            row.getTable().a(columnInfo.infoColIndex, row.getRowKey(), value, true);
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.infoColIndex);
            return;
        }
        proxyState.row.setString(columnInfo.infoColIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getMemberPhoto() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.memberPhotoColIndex);
    }

    /**
     * Same pattern as setMemberName, including the null case, writing to the memberPhoto column.
     */
    @Override
    public void setMemberPhoto(String value) {
        if (proxyState.constructionFinished) {
            if (!proxyState.acceptDefaultValue) return;

            final Row row = proxyState.row;
            if (value == null) {
                row.getTable().a(columnInfo.memberPhotoColIndex, row.getRowKey(), true);
                return;
            }
            row.getTable().a(columnInfo.memberPhotoColIndex, row.getRowKey(), value, true);
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.memberPhotoColIndex);
            return;
        }
        proxyState.row.setString(columnInfo.memberPhotoColIndex, value);
    }

    /**
     * Writes every field of object into the Member table through native table calls and returns
     * the row key. It reuses the row whose memberID matches, or creates one with that key, then
     * overwrites the other six columns.
     */
    public static long insert(Realm realm, Member object, Map<RealmModel, Long> cache) {
        // An object that is a proxy bound to a realm with the same configuration path already has
        // its row here, so its key is returned and nothing is written.
        if (object instanceof RealmObjectProxy && !ProxyUtils.isManaged(object)
                && ((RealmObjectProxy) object).getProxyState().realm != null
                && ((RealmObjectProxy) object).getProxyState().realm.configuration.path.equals(realm.configuration.path)) {
            return ((RealmObjectProxy) object).getProxyState().row.getRowKey();
        }
        Table table = realm.schemaCache.getTable(Member.class);
        long tableNativePtr = table.f;
        SchemaCache schemaCache = realm.schemaCache;
        // Column keys are read only after checkIndices, so the keys used for the native writes
        // match the current schema.
        schemaCache.checkIndices();
        MemberColumnInfo columnInfo = (MemberColumnInfo) schemaCache.columnIndices.getColumnInfo(Member.class);
        long pkColumnIndex = columnInfo.memberIDColIndex;
        long rowIndex;
        // nativeFindFirstInt returns -1 when no row has this memberID, and that value triggers row
        // creation just below.
        if (Integer.valueOf(object.getMemberID()) != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, object.getMemberID());
        } else {
            rowIndex = -1L;
        }
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, object.getMemberID());
        }
        // The source object is cached against its row key before the field writes.
        cache.put(object, Long.valueOf(rowIndex));
        String realmGet$name = object.getName();
        if (realmGet$name != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nameColIndex, rowIndex, realmGet$name, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.nameColIndex, rowIndex, false);
        }
        // Each int field is written as a long; the trailing false is passed to every native setter
        // in this method.
        Table.nativeSetLong(tableNativePtr, columnInfo.eventIDColIndex, rowIndex, object.getEventID(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.expirationTimeStampColIndex, rowIndex, object.getExpirationTimeStamp(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.ageColIndex, rowIndex, object.getAge(), false);
        String realmGet$info = object.getInfo();
        if (realmGet$info != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.infoColIndex, rowIndex, realmGet$info, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.infoColIndex, rowIndex, false);
        }
        String realmGet$memberPhoto = object.getMemberPhoto();
        if (realmGet$memberPhoto != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.memberPhotoColIndex, rowIndex, realmGet$memberPhoto, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.memberPhotoColIndex, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * Returns a realm-bound Member for object. When update is true and a row with the same
     * memberID exists, that row is overwritten and wrapped; otherwise a new row is built and
     * wrapped. Results are stored in cache keyed by the source object, so a second call with the
     * same object returns the first proxy.
     */
    public static Member copyOrUpdate(Realm realm, MemberColumnInfo columnInfo, Member object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // A proxy already bound to another realm is rejected if that realm runs on another thread,
        // and returned as is if it shares this realm's path.
        if (object instanceof RealmObjectProxy && !ProxyUtils.isManaged(object)) {
            final BaseRealm otherRealm = ((RealmObjectProxy)object).getProxyState().realm;
            if (otherRealm != null) {
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other" +
                            " threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.configuration.path.equals(realm.configuration.path)) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // A cache hit means this object was already copied during the current operation, so the
        // earlier result is returned and no second row is made.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (Member) cachedRealmObject;
        }

        Member realmObject = null;
        boolean canUpdate = update;
        // When no row has this memberID, canUpdate becomes false and control falls through to the
        // create branch below.
        if (canUpdate) {
            Table table = realm.schemaCache.getTable(Member.class);
            long pkColumnIndex = columnInfo.memberIDColIndex;
            long rowIndex = table.a(pkColumnIndex, object.getMemberID());
            if (rowIndex == -1L) {
                canUpdate = false;
            } else {
                try {
                    UncheckedRow row = table.c(rowIndex);
                    List<String> excludeFields = Collections.emptyList();
                    // The context is filled before the proxy is constructed because
                    // injectObjectContext copies realm, row and column info out of it.
                    objectContext.realm = realm;
                    objectContext.row = row;
                    objectContext.columnInfo = columnInfo;
                    objectContext.acceptDefaultValue = false;
                    objectContext.excludeFields = excludeFields;
                    realmObject = new MemberRealmProxy();
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    // Clearing in finally keeps this row's context from being picked up by the
                    // next proxy built on this thread, even if construction throws.
                    objectContext.clear();
                }
            }
        }

        // Every column, memberID included, goes into one builder for the existing row, so each
        // field takes the value of the source object.
        if (canUpdate) {
            // Write the new values over the existing row
            Table table = realm.schemaCache.getTable(Member.class);
            OsObjectBuilder builder = new OsObjectBuilder(table, flags);
            builder.a(columnInfo.memberIDColIndex, Integer.valueOf(object.getMemberID()));
            builder.a(columnInfo.nameColIndex, object.getName());
            builder.a(columnInfo.eventIDColIndex, Integer.valueOf(object.getEventID()));
            builder.a(columnInfo.expirationTimeStampColIndex, Integer.valueOf(object.getExpirationTimeStamp()));
            builder.a(columnInfo.ageColIndex, Integer.valueOf(object.getAge()));
            builder.a(columnInfo.infoColIndex, object.getInfo());
            builder.a(columnInfo.memberPhotoColIndex, object.getMemberPhoto());
            builder.b();
        } else {
            // Checks the cache again so the create path does not add a second row for an object
            // that is already mapped.
            RealmObjectProxy cachedCopy = cache.get(object);
            if (cachedCopy != null) {
                realmObject = (Member) cachedCopy;
            } else {
                // Create a new row and wrap it in a proxy
                Table table = realm.schemaCache.getTable(Member.class);
                OsObjectBuilder builder = new OsObjectBuilder(table, flags);
                builder.a(columnInfo.memberIDColIndex, Integer.valueOf(object.getMemberID()));
                builder.a(columnInfo.nameColIndex, object.getName());
                builder.a(columnInfo.eventIDColIndex, Integer.valueOf(object.getEventID()));
                builder.a(columnInfo.expirationTimeStampColIndex, Integer.valueOf(object.getExpirationTimeStamp()));
                builder.a(columnInfo.ageColIndex, Integer.valueOf(object.getAge()));
                builder.a(columnInfo.infoColIndex, object.getInfo());
                builder.a(columnInfo.memberPhotoColIndex, object.getMemberPhoto());
                UncheckedRow row = builder.a();
                // The new proxy is bound through the same context steps as in the update branch,
                // using column info fetched from the schema cache after checkIndices.
                final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
                SchemaCache schemaCache = realm.getSchemaCache();
                schemaCache.checkIndices();
                ColumnInfo memberColumnInfo = schemaCache.columnIndices.getColumnInfo(Member.class);
                List<String> excludeFields = Collections.emptyList();
                context.realm = realm;
                context.row = row;
                context.columnInfo = memberColumnInfo;
                context.acceptDefaultValue = false;
                context.excludeFields = excludeFields;
                MemberRealmProxy proxy = new MemberRealmProxy();
                context.clear();
                cache.put(object, proxy);
                realmObject = proxy;
            }
        }
        return realmObject;
    }

    /**
     * Builds text such as Member = proxy[{memberID:3},{name:null},…] with fields in schema order,
     * printing null for absent strings.
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // Returns early for an invalid object because every getter below first calls checkIfValid
        // on the realm.
        if (!ProxyUtils.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Member = proxy[");
        stringBuilder.append("{memberID:");
        stringBuilder.append(getMemberID());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(getName() != null ? getName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{eventID:");
        stringBuilder.append(getEventID());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{expirationTimeStamp:");
        stringBuilder.append(getExpirationTimeStamp());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{age:");
        stringBuilder.append(getAge());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{info:");
        stringBuilder.append(getInfo() != null ? getInfo() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{memberPhoto:");
        stringBuilder.append(getMemberPhoto() != null ? getMemberPhoto() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> getProxyState() {
        return proxyState;
    }

    /**
     * Combines realm path, table name and row key with the 17 and 31 multipliers; these three
     * values are also compared in equals, so equal proxies hash alike.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.realm.configuration.path;
        String tableName = proxyState.row.getTable().c();
        long rowIndex = proxyState.row.getRowKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into 32 bits; for key 4294967297 (2^32 + 1) the xor gives
        // 4294967296, which casts to int 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only if they share realm path, realm version, shared-realm version ID,
     * table name and row key, so the same row seen at different versions compares unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || MemberRealmProxy.class != o.getClass()) return false;
        MemberRealmProxy aMember = (MemberRealmProxy)o;

        String path = proxyState.realm.configuration.path;
        String otherPath = aMember.proxyState.realm.configuration.path;
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        // Both version checks come before the table and row comparison, so proxies from realms at
        // different versions return false early.
        if (proxyState.realm.getVersion() != aMember.proxyState.realm.getVersion()) {
            return false;
        }
        if (!proxyState.realm.sharedRealm.getVersionID().equals(aMember.proxyState.realm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.row.getTable().c();
        String otherTableName = aMember.proxyState.row.getTable().c();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (proxyState.row.getRowKey() != aMember.proxyState.row.getRowKey()) return false;

        return true;
    }

}
