/* Stand-in for the NDK's C++ runtime libstlport_shared: an empty library, so that MainActivity's
 * unguarded System.loadLibrary("stlport_shared") succeeds. The engine is plain C and needs none of it. */
