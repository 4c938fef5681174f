// Stand-in for the native proxy core that CoreNativeManager loads: it reports a version only.
package corelib

object CoreLib {
    fun version(): String = "stand-in core 0.1"
}
