/*
 * Names a kotlinx Mutex, delegating every call to its own instance.
 */
package app.sync

import kotlinx.coroutines.sync.Mutex

class Lock : Mutex by Mutex()
