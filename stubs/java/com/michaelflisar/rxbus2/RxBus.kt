/*
 * Stand-in for RxBus2 (no registry serves it): an event bus over an RxJava 2 subject. Events reach
 * the subscribers of their class on the sender's thread.
 */
package com.michaelflisar.rxbus2

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxBus private constructor() {
    private val subject = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) {
        subject.onNext(event)
    }

    internal fun <T> observe(type: Class<T>): Observable<T> = subject.ofType(type)

    companion object {
        private val instance = RxBus()

        @JvmStatic
        fun get(): RxBus = instance
    }
}
