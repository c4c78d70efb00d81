package com.norrilia.v3.fwupdate

/** Firmware update step labels. */
enum class FwStep { DOWNLOAD, ENTER, WRITE, VERIFY }
