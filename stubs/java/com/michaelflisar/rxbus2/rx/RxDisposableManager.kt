/*
 * Stand-in for RxBus2's RxDisposableManager (no registry serves RxBus2): keeps disposables per
 * owner, so that an owner can dispose all of its subscriptions at once.
 */
package com.michaelflisar.rxbus2.rx

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object RxDisposableManager {
    private val disposables = HashMap<Any, CompositeDisposable>()

    @JvmStatic
    @Synchronized
    fun addDisposable(owner: Any, disposable: Disposable) {
        disposables.getOrPut(owner) { CompositeDisposable() }.add(disposable)
    }

    @JvmStatic
    @Synchronized
    fun unsubscribe(owner: Any) {
        disposables.remove(owner)?.dispose()
    }
}
