/*
 * Turns a layout resource id and its inflated root view into the matching binding. The data
 * binding library calls getDataBinder, which builds the binding for one of three layouts and
 * returns null for any other id. The remaining lookups answer only with null or 0.
 */
package androidx.databinding

import android.view.View
import com.evvodor.freeversion.R
import com.evvodor.freeversion.databinding.ActivityKingBinding
import com.evvodor.freeversion.databinding.ActivityLoginBinding
import com.evvodor.freeversion.databinding.FragmentAfraVpnBinding

/** DataBindingUtil instantiates this class by name; the data binding compiler normally generates it. */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.activity_login -> ActivityLoginBinding(component, view)
            R.layout.activity_king -> ActivityKingBinding(component, view)
            R.layout.fragment_afra_vpn -> FragmentAfraVpnBinding(component, view)
            else -> null
        }

    /**
     * Layouts with several root views never get a binding.
     */
    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
