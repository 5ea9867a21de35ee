// Stand-in for the Anko library (org.jetbrains.anko, not served): only the members this app calls.
package org.jetbrains.anko

/** Marker for classes that log through Anko; the app calls none of its logging functions. */
interface AnkoLogger
