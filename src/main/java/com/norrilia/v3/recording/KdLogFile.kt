/*
 * Parsed .kdlog contents: the header, all records sorted by tRelMs, and the event records kept in
 * file order.
 */
package com.norrilia.v3.recording

class KdLogFile(val header: KdLogHeader, val records: List<KdRecord>, val events: List<KdEvent>)
