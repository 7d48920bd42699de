/*
 * Shows a grid of VPN servers, starts or stops an OpenVPN tunnel for the one tapped, and shows
 * connection state and traffic figures. A tap marks the item and posts the server to the shared
 * view model; the selectedServer observer calls newServer, which runs prepareVpn and then
 * startVpn, either directly or after the system consent screen returns through onActivityResult.
 * Status flows back through a local "connectionState" broadcast into setStatus and
 * updateConnectionStatus. The vpnStart flag, the server field and the view model's
 * prevConnectedPosition are shared by these paths. onViewCreated must fill the list and read the
 * service status before checkForPreviousConnection can mark the live server.
 */
package com.evvodor.kingui.kingvpn

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvodor.freeversion.CheckInternetConnection
import com.evvodor.freeversion.R
import com.evvodor.freeversion.databinding.FragmentAfraVpnBinding
import com.evvodor.freeversion.model.Server
import com.evvodor.kingcore.BaseCommunicator
import com.evvodor.kingcore.OnItemClickListener
import com.evvodor.kingui.dialog.InformationDialog
import com.evvodor.kingui.kingvpn.adapter.KingServerAdapter
import com.evvodor.kingui.login.LoginActivity

import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import de.blinkt.openvpn.core.VpnStatus

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

class KingVPNFragment : Fragment() {

    /**
     * Server whose config file startVpn reads; set by newServer, replaced by the saved server on
     * CONNECTED, and cleared by restoreInitialState.
     */
    private var server: Server? = null
    private var connection: CheckInternetConnection? = null
    private var communicator: BaseCommunicator? = null
    lateinit var viewModel: KingViewModel
    private lateinit var binding: FragmentAfraVpnBinding
    /**
     * True once startVpn has launched the tunnel or a CONNECTED state arrives, false after stopVpn
     * or DISCONNECTED; prepareVpn uses it to choose between starting and stopping.
     */
    private var vpnStart = false
    private var serverAdapter: KingServerAdapter?= null
    private var isFromLogin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isFromLogin = it.getBoolean(ARG_IS_FROM_LOGIN)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_afra_vpn, container, false)
        // Scoped to the activity, so prevConnectedPosition and the LiveData survive view
        // recreation and are shared with other fragments of the same activity that request it.
        viewModel = ViewModelProviders.of(requireActivity()).get(KingViewModel::class.java)
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObserver()
        // With no saved expiry, the view model is asked to check it, and the answer arrives later
        // through the expiryDate observer.
        val expiryDate = viewModel.getSavedExpiryDate(requireContext())
        if(expiryDate == null){
            viewModel.checkPinExpiry(requireContext(),null,1)
        }else{
            binding.expiryDateTextView.text = expiryDate
        }
        updateConnectionStatus("--","--")
        setConnectionStateString(requireContext().getString(R.string.not_connected_to_any_server))
        initializeRecyclerView()
        initialization()
        // Must run before checkForPreviousConnection: a CONNECTED service status sets vpnStart,
        // which that method requires.
        isServiceRunning()
        VpnStatus.initLogCache(requireActivity().cacheDir)
        checkForPreviousConnection()
    }

    /**
     * Finds the saved server by comparing ovpn paths and stops at the first match; e.g. a match at
     * index 1 sets prevConnectedPosition to 1. The flag is flipped rather than set, so an item
     * already marked would be unmarked.
     */
    private fun checkForPreviousConnection(){
        if(vpnStart){
            viewModel.getSavedServer(requireContext())?.let {
                serverAdapter?.getItems()?.forEachIndexed { index, server ->
                    if(server.ovpn == it.ovpn){
                        viewModel.prevConnectedPosition = index
                        server.isConnected = !server.isConnected
                        serverAdapter?.notifyDataSetChanged()
                        return
                    }
                }
            }
        }
    }

    private fun showDialog(){
        InformationDialog.getInstance().show(childFragmentManager, InformationDialog.TAG)
    }

    private fun setConnectionStateString(connectionStateString: String) {
        // The same view that binding.connectionStateTextView reaches in setStateString.
        val stateTextView = requireView().findViewById<AppCompatTextView>(R.id.connectionStateTextView)!!
        stateTextView.text = connectionStateString
    }

    /**
     * All observers use viewLifecycleOwner, so none fire after the view is destroyed.
     */
    private fun setUpObserver(){

        viewModel.expiryDate.observe(viewLifecycleOwner) {
            Log.d("Expiry", it)
            binding.expiryDateTextView.text = it
        }

        viewModel.toastMessage.observe(viewLifecycleOwner) {
            communicator?.showToast(it)
        }

        viewModel.refreshData.observe(viewLifecycleOwner){
            loadAdapterData()
        }


        viewModel.isExpired.observe(viewLifecycleOwner){
            // On expiry the login screen is started, the host activity is finished, and the tunnel
            // is stopped.
            if(it){
                context?.let { context->
                    context.startActivity(LoginActivity.newIntent(context))
                    activity?.finish()
                    stopVpn()
                }
            }
        }

        viewModel.selectedServer.observe(viewLifecycleOwner){
            // This observer is the link between a tapped item and the connection flow.
            newServer(it)
        }

        viewModel.showLoader.observe(viewLifecycleOwner) {
            if(it){
               communicator?.showLoader()
            }else{
                communicator?.hideLoader()
            }
        }
    }

    private fun initialization() {

        connection = CheckInternetConnection()
        // Registered for the lifetime of the view and unregistered in onDestroyView, so status
        // broadcasts are only handled while the view exists.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(broadcastReceiver, IntentFilter("connectionState"))

        binding.infoTextView.setOnClickListener {
            showDialog()
        }

        binding.whatsAppImageView.setOnClickListener {
            val launchIntent = getLaunchIntent("com.whatsapp")
            launchIntentWithMessage(launchIntent,"Install whatsapp")
        }

        binding.messengerAppImageView.setOnClickListener {
            val launchIntent = getLaunchIntent("com.facebook.orca")
            launchIntentWithMessage(launchIntent,"Install messenger app")
        }

        binding.youtubeAppImageView.setOnClickListener {
            val launchIntent = getLaunchIntent("com.google.android.youtube")
            launchIntentWithMessage(launchIntent,"Install youtube app")
        }

        binding.skypeAppImageView.setOnClickListener {
            val launchIntent = getLaunchIntent("com.skype.raider")
            launchIntentWithMessage(launchIntent,"Install skype")
        }
    }

    /**
     * Yields null when the package has no launchable activity, which launchIntentWithMessage turns
     * into a toast.
     */
    private fun getLaunchIntent(packageName : String): Intent? = requireContext().packageManager.getLaunchIntentForPackage(packageName)


    private fun launchIntentWithMessage(launchIntent: Intent? , message : String){
        if (launchIntent != null) {
            requireContext().startActivity(launchIntent)
        }else{
            showToast(message)
        }
    }

    private fun initializeRecyclerView(){
        serverAdapter = KingServerAdapter()
        // Example: item 2 marked, item 5 tapped: item 2 is unmarked, prevConnectedPosition becomes
        // 5, any tunnel is stopped, item 5 is marked and posted as the selected server. Tapping
        // the marked item again only stops the tunnel and unmarks it.
        serverAdapter?.setOnItemClickListener(object : OnItemClickListener{
            override fun onItemClick(position: Int, view: View?) {
                val prevConnectedPosition = viewModel.prevConnectedPosition
                if(prevConnectedPosition != -1 && prevConnectedPosition != position){
                    val prevServer = serverAdapter?.getItem(prevConnectedPosition)
                    prevServer?.isConnected = false
                }
                viewModel.prevConnectedPosition = position
                val clickServer = serverAdapter?.getItem(position)!!
                if(clickServer.isConnected){
                    stopVpn()
                    clickServer.isConnected = false
                }else{
                    if(context != null){
                        stopVpn()
                        clickServer.isConnected = true
                        val handler = Handler(Looper.getMainLooper())
                        // The zero delay runs the post on a later main-loop pass, after this
                        // handler has returned and notifyDataSetChanged has run.
                        handler.postDelayed({
                            viewModel.selectedServer.postValue(clickServer)
                            viewModel.checkPinExpiry(requireContext(),null,1)
                        },0)
                    }
                }
                serverAdapter?.notifyDataSetChanged()
            }
        })

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)!!
        // Three columns per row.
        recyclerView.layoutManager = GridLayoutManager(context,3)
        recyclerView.adapter = serverAdapter
        loadAdapterData()
    }

    /**
     * Replaces the items as a whole; runs at start-up and on each refreshData event.
     */
    private fun loadAdapterData(){
        val list = viewModel.getServerList(requireContext())
        serverAdapter?.clear()
        serverAdapter?.addItems(list)
    }

    /**
     * VpnService.prepare returns an Intent when the user still has to grant VPN consent, and null
     * when it is already granted, in which case the tunnel starts at once. When vpnStart is
     * already true, this call stops the tunnel instead.
     */
    private fun prepareVpn() {
        if (!vpnStart) {
            if (getInternetStatus()) {
                val intent = VpnService.prepare(context)
                if (intent != null) {
                    startActivityForResult(intent,1)
                } else {
                    startVpn()
                }
                status("connecting")
            } else {
                showToast("You have no internet connection !!")
            }
        } else if (stopVpn()) {
            showToast(requireContext().getString(R.string.disconnect_successfully))
        }
    }

    /**
     * Stopping first leaves vpnStart false, so prepareVpn starts the new server rather than
     * stopping. The server is then persisted twice through the view model.
     */
    private fun newServer(server: Server) {
        this.server = server
        if (vpnStart) {
            stopVpn()
        }
        prepareVpn()
        context?.let {
            viewModel.saveConnectedServer(server, it)
            viewModel.saveLastSelectedServerToSharedPref(it,server)
        }
    }

    /**
     * Resets the traffic labels and stops the OpenVPN thread. Returns false only when an exception
     * is thrown, and vpnStart is then left unchanged.
     */
    fun stopVpn(): Boolean {
        try {
            updateConnectionStatus("--", "--")
            OpenVPNThread.stop()
            status("connect")
            vpnStart = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun getInternetStatus(): Boolean {
        // connection is created in initialization, so this must not run before it.
        return connection!!.netCheck(context)
    }

    private fun isServiceRunning() {
        setStatus(OpenVPNService.getStatus())
    }

    private fun startVpn() {
        try {
            // server.ovpn is opened as a file path.
            val br = BufferedReader(InputStreamReader(FileInputStream(server!!.ovpn)))
            var line: String?
            val config = run {
                var returnString = ""
                while (br.readLine().also { line = it } != null) {
                    // trimIndent drops the blank first and last lines and the common indent, so
                    // each line is appended with a trailing newline; lines "client" and "dev tun"
                    // give "client\ndev tun\n".
                    returnString += """
                $line
                
                """.trimIndent()
                }
                returnString
            }
            br.close()
            server?.let {
                OpenVpnApi.startVpn(context,config,it.country,it.ovpnUserName,it.ovpnUserPassword)
            }
            setStateString("Preparing")
            // Set as soon as the launch is requested, before any CONNECTED broadcast; an
            // IOException skips this, leaving vpnStart false.
            vpnStart = true
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * The two try blocks are independent, so a failure while applying the state does not block the
     * traffic update.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                setStatus(intent.getStringExtra("state"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val duration = intent.getStringExtra("duration")
                var byteIn = intent.getStringExtra("byteIn")
                var byteOut = intent.getStringExtra("byteOut")
                // If both duration and byteIn are missing, byteIn becomes "--" and the labels
                // reset; if only byteIn is missing, it stays null and the labels are left
                // untouched.
                if (duration == null && byteIn == null) {
                    byteIn = "--"
                }
                if (byteOut == null) {
                    byteOut = "--"
                }
                byteIn?.let { updateConnectionStatus(it, byteOut) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A null state and any state not listed are ignored. DISCONNECTED clears the saved selected
     * server and resets the service's status, while CONNECTED reloads the server from the view
     * model so a later stop or restart acts on it.
     */
    fun setStatus(connectionState: String?) {
        if (connectionState != null) when (connectionState) {
            "DISCONNECTED" -> {
                context?.let {
                    viewModel.clearSelectedServer(it)
                }
                status("connect")
                vpnStart = false
                OpenVPNService.setDefaultStatus()
                setConnectionStateString(requireContext().getString(R.string.not_connected_to_any_server))
            }
            "CONNECTED" -> {
                vpnStart = true
                context?.let {
                    viewModel.getConnectedServer(it)?.let {
                       this.server  = it
                    }
                }
                status("connected")
                setStateString("Connected")
            }
            "AUTH" -> setStateString("Authenticating")
            "RECONNECTING" -> {
                status("connecting")
                setStateString("Reconnecting")
            }
            "NONETWORK" -> setStateString("No Network")
            "GET_CONFIG" -> setStateString("Configuring")
            "TCP_CONNECT" -> setStateString("Connecting")
        }
    }

    private fun setStateString(state: String) {
        binding.connectionStateTextView.text = state
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode,resultCode,data)
        // The request code is not checked; any OK result starts the tunnel with the current
        // server.
        if (resultCode == Activity.RESULT_OK) {
            startVpn()
        } else {
            showToast("Permission Deny !!")
        }
    }

    // Hook for status changes; no state currently triggers any action
    private fun status(status: String) {
        when (status) {
            "connect" -> {}
            "invalidDevice" -> {}
            "authenticationCheck" -> {}
            "connecting" -> {}
            "tryDifferentServer" -> {}
            "loading" -> {}
            "connected" -> {}
        }
    }

    /**
     * Called by the broadcast receiver and by stopVpn, which passes "--" for both figures.
     */
    fun updateConnectionStatus(byteIn: String, byteOut: String) {
        binding.downloadSpeedTextView.text = byteIn
        binding.uploadSpeedTextView.text = byteOut
    }

    private fun showToast(message: String) {
        Toast.makeText(context,message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        // Unregisters before the view is torn down so no broadcast reaches the destroyed binding.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only set when the host implements BaseCommunicator; otherwise the toast and loader calls
        // through it do nothing.
        if(context is BaseCommunicator){
            communicator = context
        }
    }

    /**
     * Stops the tunnel, asks the view model to reload the OVPN files, unmarks the last item and
     * drops the current server.
     */
    fun restoreInitialState(){
        stopVpn()
        viewModel.getOVPNFiles(requireContext() , 1)
        toggleRecyclerViewItemState()
        server = null
    }

    companion object{
        private const val ARG_IS_FROM_LOGIN = "is_from_login"
        @JvmStatic
        fun newInstance(isFromLogin : Boolean) : KingVPNFragment{
            val fragment = KingVPNFragment()
            // The flag is read back into isFromLogin in onCreate.
            fragment.arguments = Bundle().apply {
                putBoolean(ARG_IS_FROM_LOGIN,isFromLogin) }
            return fragment
        }
        var TAG: String = KingVPNFragment::class.java.simpleName
    }

    /**
     * Flips the marked item and resets prevConnectedPosition to -1 first; e.g. with position 4
     * marked, item 4 becomes unmarked, only that row is redrawn, and the index becomes -1.
     */
    private fun toggleRecyclerViewItemState() {
        val prevConnectedPosition = viewModel.prevConnectedPosition
        if(prevConnectedPosition != -1){
            viewModel.prevConnectedPosition = -1
            val prevServer = serverAdapter?.getItem(prevConnectedPosition)
            prevServer?.isConnected = !prevServer?.isConnected!!
            serverAdapter?.notifyItemChanged(prevConnectedPosition)
        }
    }

}
