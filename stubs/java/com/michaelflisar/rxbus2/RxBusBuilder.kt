/*
 * Stand-in for RxBus2's RxBusBuilder (no registry serves RxBus2): subscribes to the events of one
 * class on the bus.
 */
package com.michaelflisar.rxbus2

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class RxBusBuilder<T> private constructor(private val type: Class<T>) {

    fun subscribe(onNext: Consumer<T>): Disposable = RxBus.get().observe(type).subscribe(onNext)

    companion object {
        @JvmStatic
        fun <T> create(type: Class<T>): RxBusBuilder<T> = RxBusBuilder(type)
    }
}
