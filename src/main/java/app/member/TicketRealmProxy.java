/*
 * Binds the Ticket model to a fourteen-column Realm table. TicketColumnInfo resolves each column's
 * index from the schema, and the proxy's getters and setters read and write the current row
 * through those indices via its ProxyState. A proxy takes its realm, row and column info from the
 * shared BaseRealm object context. copyOrUpdate fills that context just before constructing the
 * proxy and clears it afterwards, and initProxyState reads it. copyOrUpdate turns a Ticket into a
 * managed proxy, reusing the row with a matching ticketID when update is requested or else
 * creating a new row, and it records each result in the caller's cache. insert writes a Ticket
 * straight into the table by native calls, matching or creating its row by ticketID, and returns
 * the row index rather than a proxy.
 */
package app.member;

import app.member.internal.ColumnInfo;
import app.member.internal.RealmObjectProxy;
import app.member.internal.Row;
import app.participant.sync.Ticket;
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

/**
 * No field values are held in the object itself: every accessor calls
 * proxyState.realm.checkIfValid() and then reads or writes the row cell named by columnInfo.
 */
public class TicketRealmProxy extends Ticket implements RealmObjectProxy,
        TicketRealmProxyInterface {

    /**
     * Holds one column index per Ticket property, looked up once from the schema. Accessors,
     * copyOrUpdate and insert address row cells only through these numbers, so they must be
     * resolved against the schema the row belongs to.
     */
    public static final class TicketColumnInfo extends ColumnInfo {
        public long ticketIDIndex;
        public long orderIDIndex;
        public long eventIDIndex;
        public long ticketHashIndex;
        public long ticketPriceIndex;
        public long ticketInfoIndex;
        public long ticketPhotoUrlIndex;
        public long checkedInIndex;
        public long sendStatusIndex;
        public long ticketTypeIndex;
        public long scanDateIndex;
        public long isValidIndex;
        public long numberOfScansIndex;
        public long lastScanTimestampIndex;

        /**
         * The 14 passed to the superclass equals the number of addColumnDetails calls below, and
         * adding a property means raising it together with the count in
         * createExpectedObjectSchemaInfo. Each call pairs the Java-side name with the stored
         * column name, identical here, and keeps the returned index.
         */
        public TicketColumnInfo(OsSchemaInfo schemaInfo) {
            super(14, true);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.a("Ticket");
            this.ticketIDIndex = addColumnDetails("ticketID", "ticketID", objectSchemaInfo);
            this.orderIDIndex = addColumnDetails("orderID", "orderID", objectSchemaInfo);
            this.eventIDIndex = addColumnDetails("eventID", "eventID", objectSchemaInfo);
            this.ticketHashIndex = addColumnDetails("ticketHash", "ticketHash", objectSchemaInfo);
            this.ticketPriceIndex = addColumnDetails("ticketPrice", "ticketPrice", objectSchemaInfo);
            this.ticketInfoIndex = addColumnDetails("ticketInfo", "ticketInfo", objectSchemaInfo);
            this.ticketPhotoUrlIndex = addColumnDetails("ticketPhotoUrl", "ticketPhotoUrl", objectSchemaInfo);
            this.checkedInIndex = addColumnDetails("checkedIn", "checkedIn", objectSchemaInfo);
            this.sendStatusIndex = addColumnDetails("sendStatus", "sendStatus", objectSchemaInfo);
            this.ticketTypeIndex = addColumnDetails("ticketType", "ticketType", objectSchemaInfo);
            this.scanDateIndex = addColumnDetails("scanDate", "scanDate", objectSchemaInfo);
            this.isValidIndex = addColumnDetails("isValid", "isValid", objectSchemaInfo);
            this.numberOfScansIndex = addColumnDetails("numberOfScans", "numberOfScans", objectSchemaInfo);
            this.lastScanTimestampIndex = addColumnDetails("lastScanTimestamp", "lastScanTimestamp", objectSchemaInfo);
        }

        @Override
        public final void copyColumnInfo(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final TicketColumnInfo src = (TicketColumnInfo) rawSrc;
            final TicketColumnInfo dst = (TicketColumnInfo) rawDst;
            dst.ticketIDIndex = src.ticketIDIndex;
            dst.orderIDIndex = src.orderIDIndex;
            dst.eventIDIndex = src.eventIDIndex;
            dst.ticketHashIndex = src.ticketHashIndex;
            dst.ticketPriceIndex = src.ticketPriceIndex;
            dst.ticketInfoIndex = src.ticketInfoIndex;
            dst.ticketPhotoUrlIndex = src.ticketPhotoUrlIndex;
            dst.checkedInIndex = src.checkedInIndex;
            dst.sendStatusIndex = src.sendStatusIndex;
            dst.ticketTypeIndex = src.ticketTypeIndex;
            dst.scanDateIndex = src.scanDateIndex;
            dst.isValidIndex = src.isValidIndex;
            dst.numberOfScansIndex = src.numberOfScansIndex;
            dst.lastScanTimestampIndex = src.lastScanTimestampIndex;
        }
    }

    /**
     * Built once during class initialisation, before any instance exists, so it describes the
     * expected table layout independently of any open realm.
     */
    public static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Both this and proxyState start null and are set only by initProxyState; accessors
     * dereference them without checks, so initProxyState must have run before any getter or
     * setter.
     */
    public TicketColumnInfo columnInfo;
    public ProxyState<Ticket> proxyState;

    public TicketRealmProxy() {
        proxyState.finishConstruction();
    }

    @Override
    public void initProxyState() {
        if (this.proxyState != null) {
            return;
        }
        final BaseRealm.RealmObjectContext context = (BaseRealm.RealmObjectContext) BaseRealm.objectContext.get();
        columnInfo = (TicketColumnInfo) context.columnInfo;
        this.proxyState = new ProxyState<Ticket>(this);
        this.proxyState.realm = context.realm;
        this.proxyState.row = context.row;
        // This flag decides whether setters called while the proxy is under construction write to
        // the row or are ignored; copyOrUpdate always sets it false.
        this.proxyState.acceptDefaultValue = context.acceptDefaultValue;
        this.proxyState.excludeFields = context.excludeFields;
    }


    @Override
    public int getTicketId() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.ticketIDIndex);
    }

    @Override
    public void setTicketId(int value) {
        if (!proxyState.underConstruction) {
            proxyState.realm.checkIfValid();
            throw new RealmException("Primary key field 'ticketID' cannot be changed after object was created.");
        }
    }

    @Override
    public int getOrderId() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.orderIDIndex);
    }

    @Override
    public void setOrderId(int value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.orderIDIndex, row.getIndex(),
                    value, true);

        } else {
            proxyState.realm.checkIfValid();
            proxyState.row.setLong(columnInfo.orderIDIndex, value);
        }
    }

    @Override
    public int getEventYearId() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.eventIDIndex);
    }

    @Override
    public void setEventYearId(int value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.eventIDIndex, row.getIndex(),
                    value, true);

        } else {
            proxyState.realm.checkIfValid();
            proxyState.row.setLong(columnInfo.eventIDIndex, value);
        }
    }

    @Override
    public String getTicketHash() {
        proxyState.realm.checkIfValid();
        return (java.lang.String) proxyState.row.getString(columnInfo.ticketHashIndex);
    }

    @Override
    public void setTicketHash(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            if (value == null) {
                row.getTable().a(columnInfo.ticketHashIndex,
                        row.getIndex(), true);

            } else {
                row.getTable().a(columnInfo.ticketHashIndex,
                        row.getIndex(), value, true);
            }
        } else {
            proxyState.realm.checkIfValid();
            if (value == null) {
                proxyState.row.setNull(columnInfo.ticketHashIndex);
            } else {
                proxyState.row.setString(columnInfo.ticketHashIndex, value);
            }
        }
    }

    @Override
    public String getTicketPrice() {
        proxyState.realm.checkIfValid();
        return (java.lang.String) proxyState.row.getString(columnInfo.ticketPriceIndex);
    }

    @Override
    public void setTicketPrice(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            if (value == null) {
                row.getTable().a(columnInfo.ticketPriceIndex,
                        row.getIndex(), true);

            } else {
                row.getTable().a(columnInfo.ticketPriceIndex,
                        row.getIndex(), value, true);
            }
        } else {
            proxyState.realm.checkIfValid();
            if (value == null) {
                proxyState.row.setNull(columnInfo.ticketPriceIndex);
            } else {
                proxyState.row.setString(columnInfo.ticketPriceIndex, value);
            }
        }
    }

    @Override
    public String getTicketInformation() {
        proxyState.realm.checkIfValid();
        return (java.lang.String) proxyState.row.getString(columnInfo.ticketInfoIndex);
    }

    @Override
    public void setTicketInformation(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            if (value == null) {
                row.getTable().a(columnInfo.ticketInfoIndex,
                        row.getIndex(), true);

            } else {
                row.getTable().a(columnInfo.ticketInfoIndex,
                        row.getIndex(), value, true);
            }
        } else {
            proxyState.realm.checkIfValid();
            if (value == null) {
                proxyState.row.setNull(columnInfo.ticketInfoIndex);
            } else {
                proxyState.row.setString(columnInfo.ticketInfoIndex, value);
            }
        }
    }

    @Override
    public String getPhotoUrl() {
        proxyState.realm.checkIfValid();
        return (java.lang.String) proxyState.row.getString(columnInfo.ticketPhotoUrlIndex);
    }

    @Override
    public void setPhotoUrl(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            if (value == null) {
                row.getTable().a(columnInfo.ticketPhotoUrlIndex,
                        row.getIndex(), true);

            } else {
                row.getTable().a(columnInfo.ticketPhotoUrlIndex,
                        row.getIndex(), value, true);
            }
        } else {
            proxyState.realm.checkIfValid();
            if (value == null) {
                proxyState.row.setNull(columnInfo.ticketPhotoUrlIndex);
            } else {
                proxyState.row.setString(columnInfo.ticketPhotoUrlIndex, value);
            }
        }
    }

    @Override
    public int getCheckedIn() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.checkedInIndex);
    }

    @Override
    public void setCheckedIn(int value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.checkedInIndex, row.getIndex(),
                    value, true);

        } else {
            proxyState.realm.checkIfValid();
            proxyState.row.setLong(columnInfo.checkedInIndex, value);
        }
    }

    @Override
    public int getSyncStatus() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.sendStatusIndex);
    }

    @Override
    public void setSyncStatus(int value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.sendStatusIndex, row.getIndex(),
                    value, true);

        } else {
            proxyState.realm.checkIfValid();
            proxyState.row.setLong(columnInfo.sendStatusIndex, value);
        }
    }

    @Override
    public int getScanType() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.ticketTypeIndex);
    }

    @Override
    public void setScanType(int value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.ticketTypeIndex, row.getIndex(),
                    value, true);

        } else {
            proxyState.realm.checkIfValid();
            proxyState.row.setLong(columnInfo.ticketTypeIndex, value);
        }
    }

    @Override
    public int getScanDay() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.scanDateIndex);
    }

    @Override
    public void setScanDay(int value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.scanDateIndex, row.getIndex(),
                    value, true);

        } else {
            proxyState.realm.checkIfValid();
            proxyState.row.setLong(columnInfo.scanDateIndex, value);
        }
    }

    @Override
    public int getValid() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.isValidIndex);
    }

    @Override
    public void setValid(int value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.isValidIndex, row.getIndex(),
                    value, true);

        } else {
            proxyState.realm.checkIfValid();
            proxyState.row.setLong(columnInfo.isValidIndex, value);
        }
    }

    @Override
    public int getUploadStatus() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.numberOfScansIndex);
    }

    @Override
    public void setUploadStatus(int value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.numberOfScansIndex, row.getIndex(),
                    value, true);

        } else {
            proxyState.realm.checkIfValid();
            proxyState.row.setLong(columnInfo.numberOfScansIndex, value);
        }
    }

    @Override
    public int getScanCount() {
        proxyState.realm.checkIfValid();
        return (int) proxyState.row.getLong(columnInfo.lastScanTimestampIndex);
    }

    @Override
    public void setScanCount(int value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }
            final Row row = proxyState.row;
            row.getTable().a(columnInfo.lastScanTimestampIndex, row.getIndex(),
                    value, true);

        } else {
            proxyState.realm.checkIfValid();
            proxyState.row.setLong(columnInfo.lastScanTimestampIndex, value);
        }
    }

    /**
     * Declares the Ticket table property by property in the same order as TicketColumnInfo, with
     * ten INTEGER columns and four STRING ones; the 14 given to the builder matches the number of
     * property rows. Apart from ticketID, whose first flag alone is true, the STRING rows differ
     * from the INTEGER rows only in the last flag.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        final OsObjectSchemaInfo.a builder = new OsObjectSchemaInfo.a("", "Ticket", false, 14, 0);
        builder.a("", "ticketID", RealmFieldType.INTEGER, true, false, true);
        builder.a("", "orderID", RealmFieldType.INTEGER, false, false, true);
        builder.a("", "eventID", RealmFieldType.INTEGER, false, false, true);
        builder.a("", "ticketHash", RealmFieldType.STRING, false, false, false);
        builder.a("", "ticketPrice", RealmFieldType.STRING, false, false, false);
        builder.a("", "ticketInfo", RealmFieldType.STRING, false, false, false);
        builder.a("", "ticketPhotoUrl", RealmFieldType.STRING, false, false, false);
        builder.a("", "checkedIn", RealmFieldType.INTEGER, false, false, true);
        builder.a("", "sendStatus", RealmFieldType.INTEGER, false, false, true);
        builder.a("", "ticketType", RealmFieldType.INTEGER, false, false, true);
        builder.a("", "scanDate", RealmFieldType.INTEGER, false, false, true);
        builder.a("", "isValid", RealmFieldType.INTEGER, false, false, true);
        builder.a("", "numberOfScans", RealmFieldType.INTEGER, false, false, true);
        builder.a("", "lastScanTimestamp", RealmFieldType.INTEGER, false, false, true);
        return builder.a();
    }

    /**
     * Each call resolves a fresh TicketColumnInfo against the given schema; nothing is shared
     * between calls.
     */
    public static TicketColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new TicketColumnInfo(schemaInfo);
    }

    @Override
    public ProxyState<?> getProxyState() {
        return proxyState;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        Class<?> aClass = o.getClass();
        if (TicketRealmProxy.class != aClass) return false;

        TicketRealmProxy aTicket = (TicketRealmProxy) o;

        BaseRealm realm = this.proxyState.realm;
        BaseRealm otherRealm = aTicket.proxyState.realm;
        String path = realm.configuration.path;
        String otherPath = otherRealm.configuration.path;
        // Null-aware comparison: two null paths count as equal, one null and one non-null as
        // different.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        // Comparing versions makes two proxies for one row, taken from realms at different
        // versions, unequal.
        if (realm.getVersion() != otherRealm.getVersion()) return false;
        if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID()))
            return false;

        String tableName = this.proxyState.row.getTable().c();
        String otherTableName = aTicket.proxyState.row.getTable().c();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null)
            return false;
        // Once realm and table match, the row index alone decides equality.
        return this.proxyState.row.getIndex() == aTicket.proxyState.row.getIndex();
    }

    @Override
    public int hashCode() {
        String realmName = proxyState.realm.configuration.path;
        String tableName = proxyState.row.getTable().c();
        long rowIndex = proxyState.row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into 32 bits by XOR of its high and low halves; for index 5 the
        // high half is 0, giving 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public String toString() {
        if (!ProxyUtils.isValidObject(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Ticket = proxy[");
        stringBuilder.append("{ticketID:");
        stringBuilder.append(getTicketId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{orderID:");
        stringBuilder.append(getOrderId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{eventID:");
        stringBuilder.append(getEventYearId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ticketHash:");
        stringBuilder.append(getTicketHash() != null ? getTicketHash() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ticketPrice:");
        stringBuilder.append(getTicketPrice() != null ? getTicketPrice() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ticketInfo:");
        stringBuilder.append(getTicketInformation() != null ? getTicketInformation() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ticketPhotoUrl:");
        stringBuilder.append(getPhotoUrl() != null ? getPhotoUrl() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{checkedIn:");
        stringBuilder.append(getCheckedIn());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sendStatus:");
        stringBuilder.append(getSyncStatus());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ticketType:");
        stringBuilder.append(getScanType());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{scanDate:");
        stringBuilder.append(getScanDay());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isValid:");
        stringBuilder.append(getValid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{numberOfScans:");
        stringBuilder.append(getUploadStatus());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastScanTimestamp:");
        stringBuilder.append(getScanCount());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Returns a managed proxy for object. The steps run in order: the thread and path check on a
     * proxy argument, then the cache, then, if update is true, a lookup by ticketID that on a
     * match wraps the existing row and overwrites all fourteen columns. With no match, or update
     * false, a new row is created from the object's values. Every proxy made is put in cache keyed
     * by the source object.
     */
    public static Ticket copyOrUpdate(Realm realm, TicketColumnInfo columnInfo, Ticket object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // A proxy for which ProxyUtils.isValid returns false and that carries a realm is handled
        // first: a realm on another thread is refused with IllegalArgumentException, and one at
        // the same path makes the object be returned unchanged.
        if (object instanceof RealmObjectProxy && !ProxyUtils.isValid(object)) {
            RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
            if (realmObjectProxy.getProxyState().realm != null) {
                BaseRealm otherRealm = realmObjectProxy.getProxyState().realm;
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.configuration.path.equals(realm.configuration.path)) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = (BaseRealm.RealmObjectContext) BaseRealm.objectContext.get();
        // A cache hit returns before any table access, so a source object passed twice with one
        // cache is neither looked up nor written again.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (Ticket) cachedRealmObject;
        }

        Ticket realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.schema.getTable(Ticket.class);
            long pkColumnIndex = columnInfo.ticketIDIndex;
            // A result of -1 clears canUpdate, so update=true with a ticketID absent from the
            // table falls through to creating a new row.
            long rowIndex = table.a(pkColumnIndex, object.getTicketId());
            if (rowIndex == -1L) {
                canUpdate = false;
            } else {
                // The context is filled only for the proxy constructor and cleared in finally, so
                // an exception while constructing cannot leave this row in the shared context for
                // the next proxy.
                try {
                    UncheckedRow row = table.c(rowIndex);
                    List<String> excludeFields = Collections.emptyList();
                    objectContext.realm = realm;
                    objectContext.row = row;
                    objectContext.columnInfo = columnInfo;
                    // With this false, any setter invoked while the proxy is under construction is
                    // ignored, so the found row's cells are not written before the builder below.
                    objectContext.acceptDefaultValue = false;
                    objectContext.excludeFields = excludeFields;
                    realmObject = new TicketRealmProxy();
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        // canUpdate is still true here only when a matching row was found and wrapped above, so
        // realmObject already refers to that row and the builder only rewrites its cells.
        if (canUpdate) {
            // Overwrite the existing row with all values of the given object.
            Table table = realm.schema.getTable(Ticket.class);
            // The builder receives every column including ticketID, with boxed Integer values and
            // the object's strings passed as they are, nulls included.
            OsObjectBuilder builder = new OsObjectBuilder(table, flags);
            builder.a(columnInfo.ticketIDIndex, Integer.valueOf(object.getTicketId()));
            builder.a(columnInfo.orderIDIndex, Integer.valueOf(object.getOrderId()));
            builder.a(columnInfo.eventIDIndex, Integer.valueOf(object.getEventYearId()));
            builder.a(columnInfo.ticketHashIndex, object.getTicketHash());
            builder.a(columnInfo.ticketPriceIndex, object.getTicketPrice());
            builder.a(columnInfo.ticketInfoIndex, object.getTicketInformation());
            builder.a(columnInfo.ticketPhotoUrlIndex, object.getPhotoUrl());
            builder.a(columnInfo.checkedInIndex, Integer.valueOf(object.getCheckedIn()));
            builder.a(columnInfo.sendStatusIndex, Integer.valueOf(object.getSyncStatus()));
            builder.a(columnInfo.ticketTypeIndex, Integer.valueOf(object.getScanType()));
            builder.a(columnInfo.scanDateIndex, Integer.valueOf(object.getScanDay()));
            builder.a(columnInfo.isValidIndex, Integer.valueOf(object.getValid()));
            builder.a(columnInfo.numberOfScansIndex, Integer.valueOf(object.getUploadStatus()));
            builder.a(columnInfo.lastScanTimestampIndex, Integer.valueOf(object.getScanCount()));
            builder.b();
        } else {
            RealmObjectProxy cachedCopy = cache.get(object);
            if (cachedCopy != null) {
                realmObject = (Ticket) cachedCopy;
            } else {
                // Create a new row and wrap it in a managed proxy.
                Table table = realm.schema.getTable(Ticket.class);
                OsObjectBuilder builder = new OsObjectBuilder(table, flags);
                builder.a(columnInfo.ticketIDIndex, Integer.valueOf(object.getTicketId()));
                builder.a(columnInfo.orderIDIndex, Integer.valueOf(object.getOrderId()));
                builder.a(columnInfo.eventIDIndex, Integer.valueOf(object.getEventYearId()));
                builder.a(columnInfo.ticketHashIndex, object.getTicketHash());
                builder.a(columnInfo.ticketPriceIndex, object.getTicketPrice());
                builder.a(columnInfo.ticketInfoIndex, object.getTicketInformation());
                builder.a(columnInfo.ticketPhotoUrlIndex, object.getPhotoUrl());
                builder.a(columnInfo.checkedInIndex, Integer.valueOf(object.getCheckedIn()));
                builder.a(columnInfo.sendStatusIndex, Integer.valueOf(object.getSyncStatus()));
                builder.a(columnInfo.ticketTypeIndex, Integer.valueOf(object.getScanType()));
                builder.a(columnInfo.scanDateIndex, Integer.valueOf(object.getScanDay()));
                builder.a(columnInfo.isValidIndex, Integer.valueOf(object.getValid()));
                builder.a(columnInfo.numberOfScansIndex, Integer.valueOf(object.getUploadStatus()));
                builder.a(columnInfo.lastScanTimestampIndex, Integer.valueOf(object.getScanCount()));
                UncheckedRow row = builder.a();
                // The new row is wrapped by filling the shared context and constructing a proxy,
                // the same sequence initProxyState expects.
                BaseRealm.RealmObjectContext context = (BaseRealm.RealmObjectContext) BaseRealm.objectContext.get();
                RealmSchema schema = realm.getSchema();
                schema.checkColumnInfo();
                // The proxy's column info comes from the realm schema after checkColumnInfo, not
                // from the columnInfo argument used by the builder, so both must agree for the
                // proxy to read the cells just written.
                ColumnInfo ticketColumnInfo = schema.columnIndices.getColumnInfo(Ticket.class);
                List<String> excludeFields = Collections.emptyList();
                context.realm = realm;
                context.row = row;
                context.columnInfo = ticketColumnInfo;
                context.acceptDefaultValue = false;
                context.excludeFields = excludeFields;
                TicketRealmProxy proxyObject = new TicketRealmProxy();
                // Cleared straight after construction so the next proxy built on this thread of
                // calls cannot pick up this row.
                context.clear();
                cache.put(object, proxyObject);
                realmObject = proxyObject;
            }
        }
        return realmObject;
    }

    /**
     * Writes object into the Ticket table through native calls and returns its row index without
     * creating a proxy. A row that already holds the ticketID is reused and every other column
     * overwritten; otherwise a row is created with that key. The cache maps the object to the row
     * index.
     */
    public static long insert(Realm realm, Ticket object, Map<RealmModel, Long> cache) {
        // A proxy for which ProxyUtils.isValid returns false and whose realm has the same path as
        // the target returns its own row index and writes nothing.
        if (object instanceof RealmObjectProxy && !ProxyUtils.isValid(object)) {
            RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
            if (realmObjectProxy.getProxyState().realm != null && realmObjectProxy.getProxyState().realm.configuration.path.equals(realm.configuration.path)) {
                return realmObjectProxy.getProxyState().row.getIndex();
            }
        }
        Table table = realm.schema.getTable(Ticket.class);
        long tableNativePtr = table.f;
        RealmSchema schema = realm.schema;
        schema.checkColumnInfo();
        // Column indices are taken from the realm's schema after checkColumnInfo rather than
        // passed in, so insert needs only the realm.
        TicketColumnInfo columnInfo = (TicketColumnInfo) schema.columnIndices.getColumnInfo(Ticket.class);
        long pkColumnIndex = columnInfo.ticketIDIndex;

        Object primaryKeyValue = object.getTicketId();
        long rowIndex = -1L;
        if (primaryKeyValue != null) {
            // -1 from nativeFindFirstInt means no row holds this ticketID; the next step then
            // creates one.
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, object.getTicketId());
        }
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, object.getTicketId());
        }
        // The entry is made before the columns are written and holds the final row index, whether
        // the row was found or new.
        cache.put(object, rowIndex);

        // ticketID is not written again, since the row was found or created by that value; the
        // trailing false is passed on every native set below.
        Table.nativeSetLong(tableNativePtr, columnInfo.orderIDIndex, rowIndex, object.getOrderId(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.eventIDIndex, rowIndex, object.getEventYearId(), false);
        String realmGetT2 = object.getTicketHash();
        // Null strings are stored with nativeSetNull, so a value left in a reused row is cleared
        // rather than kept.
        if (realmGetT2 != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.ticketHashIndex, rowIndex, realmGetT2, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.ticketHashIndex, rowIndex, false);
        }
        String realmGetT3 = object.getTicketPrice();
        if (realmGetT3 != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.ticketPriceIndex, rowIndex, realmGetT3, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.ticketPriceIndex, rowIndex, false);
        }
        String realmGetT4 = object.getTicketInformation();
        if (realmGetT4 != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.ticketInfoIndex, rowIndex, realmGetT4, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.ticketInfoIndex, rowIndex, false);
        }
        String realmGetT5 = object.getPhotoUrl();
        if (realmGetT5 != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.ticketPhotoUrlIndex, rowIndex, realmGetT5, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.ticketPhotoUrlIndex, rowIndex, false);
        }
        // The int getters widen to long for nativeSetLong, so nothing is lost on the way into the
        // table.
        Table.nativeSetLong(tableNativePtr, columnInfo.checkedInIndex, rowIndex, object.getCheckedIn(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.sendStatusIndex, rowIndex, object.getSyncStatus(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.ticketTypeIndex, rowIndex, object.getScanType(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.scanDateIndex, rowIndex, object.getScanDay(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.isValidIndex, rowIndex, object.getValid(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.numberOfScansIndex, rowIndex, object.getUploadStatus(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.lastScanTimestampIndex, rowIndex, object.getScanCount(), false);
        // The returned index is the same one stored in cache above.
        return rowIndex;
    }
}
