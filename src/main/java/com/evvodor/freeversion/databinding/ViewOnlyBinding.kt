package com.evvodor.freeversion.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding

/** A binding that only holds its layout's views: it observes no field and has nothing to bind. */
abstract class ViewOnlyBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    init { setRootTag(root) }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    override fun setVariable(variableId: Int, value: Any?) = false
    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false
}
