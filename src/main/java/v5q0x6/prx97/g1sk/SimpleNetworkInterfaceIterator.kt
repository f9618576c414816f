/*
 * Adapts a list to the library's interface iterator. It hands out items in list order, tracking
 * its position in i.
 */
package v5q0x6.prx97.g1sk

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/**
 * [NetworkInterface] 목록을 순서대로 내주는 간단한 [NetworkInterfaceIterator]
 * 구현.
 */
class SimpleNetworkInterfaceIterator(private val items: List<NetworkInterface>) : NetworkInterfaceIterator {
    private var i = 0
    override fun hasNext(): Boolean = i < items.size
    /**
     * Calling next after hasNext returns false throws from the list index access.
     */
    override fun next(): NetworkInterface = items[i++]
}
