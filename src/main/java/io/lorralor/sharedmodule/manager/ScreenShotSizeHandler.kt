/*
 * A two-argument function object over Long values whose invocation ignores both arguments.
 */
package io.lorralor.sharedmodule.manager

object ScreenShotSizeHandler: (Long, Long) -> Unit {

    override fun invoke(p1: Long, p2: Long) {}

}
