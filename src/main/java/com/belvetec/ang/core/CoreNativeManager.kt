package com.belvetec.ang.core

import corelib.CoreLib

object CoreNativeManager {
    /** Version of the native proxy core. */
    val libVersion: String get() = CoreLib.version()
}
