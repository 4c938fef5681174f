/*
 * Exposes the native CoreLib version string, read again on each access.
 */
package com.belvetec.ang.core

import corelib.CoreLib

object CoreNativeManager {
    val libVersion: String get() = CoreLib.version()
}
