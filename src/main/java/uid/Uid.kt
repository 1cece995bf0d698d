/*
 * Maps guids to Long uid numbers. The companion is the default mapper, and the same guid always
 * maps to the same number.
 */
package uid

import java.util.UUID

/** Maps a guid to its uid number. */
fun interface UidNumberMapper {
    operator fun invoke(guid: String): Long

    /** A stable uid number from the guid's name-based UUID. */
    companion object : UidNumberMapper {
        override fun invoke(guid: String) = UUID.nameUUIDFromBytes(guid.toByteArray()).mostSignificantBits
    }
}

interface DoorObserver
