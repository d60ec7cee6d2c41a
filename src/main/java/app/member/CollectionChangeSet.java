package app.member;

import java.util.Locale;

/**
 * Describes the changes made to a collection.
 */
@SuppressWarnings("unused")
public interface CollectionChangeSet {
    /**
     * Reported with each change set so listeners can tell an initial result, an update or an error
     * apart.
     */
    enum ChangeState {
        INITIAL, UPDATE, ERROR
    }

    /**
     * A range of indices in the collection.
     */
    class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }

        @Override
        public String toString() {
            // Locale.ENGLISH keeps the digits in this text the same whatever the device locale is.
            return String.format(Locale.ENGLISH, "startIndex: %d, length: %d", startIndex, length);
        }
    }

    /**
     * Return the indices which were deleted since the previous change. See {@link Range} for more.
     *
     * @return a {@link Range} representing what was deleted.
     */
    Range[] getDeletions();

    /**
     * Return the indices which were inserted since the previous change. See {@link Range} for more.
     *
     * @return a {@link Range} representing what was inserted.
     */
    Range[] getInsertions();

    /**
     * Returns the indices which were modified since the previous change. See {@link Range} for more.
     *
     * @return a {@link Range} representing what was modified.
     */
    Range[] getModifications();

    /**
     * Returns the current state of the change set.
     *
     * @return the {@link ChangeState}.
     */
    ChangeState getState();
}
