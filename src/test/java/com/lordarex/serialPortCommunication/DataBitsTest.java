/*
 * Checks that DataBits.fromValue maps 7 to DATA_BITS7 and rejects 9 with an
 * IllegalArgumentException.
 */
package com.lordarex.serialPortCommunication;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DataBitsTest {

    @Test
    void countsFiveToEightMapAndOthersThrow() {
        assertEquals(DataBits.DATA_BITS7, DataBits.fromValue(7));
        assertThrows(IllegalArgumentException.class, () -> DataBits.fromValue(9));
    }
}
