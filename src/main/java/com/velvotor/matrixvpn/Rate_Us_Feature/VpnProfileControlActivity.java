/*
 * Binds VpnStateService and, once the binding arrives, acts on the current intent's action without
 * setting a layout. The start action builds a fixed IKEv2 EAP profile from stored credentials and
 * the server named in the intent. The disconnect action stops a running or starting tunnel.
 * Starting runs through handleProfile, validateAndConnect and prepareAndConnect, which asks the
 * system for VPN permission when needed. onActivityResult then connects with the pending arguments
 * and finishes the activity. The bound service sits in a static field so other screens can query
 * connection state through the static checks without holding an instance.
 */
package com.velvotor.matrixvpn.Rate_Us_Feature;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;

import java.util.UUID;

import org.matrixvpn.strongswan.data.VpnProfile;
import org.matrixvpn.strongswan.data.VpnType;
import org.matrixvpn.strongswan.logic.VpnStateService;

public class VpnProfileControlActivity extends AppCompatActivity {

    /**
     * Intent handling waits for this callback, because every handler reads the service through the
     * static field it fills.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the static status checks return false instead of reading a service that
            // is no longer bound.
            vpnService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = ((VpnStateService.LocalBinder)service).getService();
            // Handles the intent that launched the activity; later intents go through onNewIntent.
            handleIntent();
        }
    };

    /**
     * Connection arguments held while the permission dialog is open, then read when the result
     * comes back with code 0.
     */
    private Bundle pendingArgs;
    /**
     * True while the system consent dialog is showing. It is saved and restored across recreation,
     * so a second request made meanwhile only replaces pendingArgs instead of opening another
     * dialog.
     */
    private boolean waitingForResult;
    static SharedPreferences prefs;
    static Context appContext;
    /**
     * Shared by every instance and by the static checks; set when the binding connects and cleared
     * when it drops.
     */
    public static VpnStateService vpnService;
    /**
     * Credentials, remote identity and certificate alias from the DATA preferences, each an empty
     * string when its key is absent.
     */
    String ipsecUsername,ipsecPassword,ipsecServer,strongSwanAlias;
    String bestServer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);

        ipsecUsername = prefs.getString("username_ipsec", "");
        ipsecPassword = prefs.getString("password_ipsec", "");

        ipsecServer = prefs.getString("ipsec_server", "");
        strongSwanAlias = prefs.getString("strong_swan_alias", "");

        // Gateway for the start action; without this extra the start action builds nothing.
        bestServer = getIntent().getStringExtra("Best_server_Strong_Swan");

        if (bestServer != null){Log.d("best_server",bestServer);}

        if (savedInstanceState != null) {
            waitingForResult = savedInstanceState.getBoolean
                    ("WAITING_FOR_RESULT", false);
        }
        // BIND_AUTO_CREATE creates the service if needed; the real work begins in
        // onServiceConnected, not here.
        bindService(new Intent(this, VpnStateService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is written after the super call; an IllegalStateException from either is only
        // logged.
        try {
            super.onSaveInstanceState(outState);
            outState.putBoolean("WAITING_FOR_RESULT", waitingForResult);
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released even if its connection never arrived.
        unbindService(serviceConnection);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets handleIntent, which reads getIntent, see the new
        // action. If the service is not bound yet, the pending onServiceConnected call handles
        // this new intent instead.
        setIntent(intent);
        if (vpnService != null) {
            handleIntent();
        }
    }

    /**
     * Ask for the VPN permission if necessary, then connect with the
     * given arguments
     *
     * @param args Arguments of the profile to connect
     */
    protected void prepareAndConnect(Bundle args) {
        // While a consent dialog is pending, the newest arguments overwrite the stored ones and
        // are used once that dialog returns.
        if (waitingForResult)
        {
            pendingArgs = args;
            return;
        }

        Intent intent;
        try
        {
            // prepare returns the consent dialog intent when permission is missing, or null when
            // this app may already run a VPN.
            intent = VpnService.prepare(this);
        }
        catch (IllegalStateException e)
        {   /* this happens if VPN is unsupported/blocked in lockdown mode */
            // The error dialog finishes this activity when the user dismisses it.
            VpnNotSupportedError.showError(this, R.string
                    .vpn_not_supported_during_lockdown);
            return;
        }
        catch (NullPointerException e)
        {
            VpnNotSupportedError.showError(this, R.string.vpn_not_supported);
            return;
        }

        // Stored before either branch so onActivityResult finds the arguments on both paths.
        pendingArgs = args;
        if (intent != null)
        {
            try
            {
                // Set before launching so a call arriving before the result is deferred rather
                // than opening a second dialog.
                waitingForResult = true;
                startActivityForResult(intent, 0/* No request code */);
            }
            catch (ActivityNotFoundException ex)
            {
                // VPN not supported by the system. Inform user
                Toast.makeText(this, R.string.vpn_not_supported, Toast.LENGTH_SHORT).show();
                waitingForResult = false;
            }
        }
        else
        {
            // Permission already held, so the result path is reused directly: prepare returning
            // null leads straight to connect and finish with no dialog shown.
            onActivityResult(0/* No request code */, Activity.RESULT_OK, null);
        }
    }

    // Result of the VPN permission request
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        // Code 0 covers both the real consent result and the direct call from prepareAndConnect.
        switch (requestCode)
        {
            case 0:
            {
                waitingForResult = false;

                // A refused dialog, or arguments that never arrived, falls through to the else
                // branch.
                if (resultCode == Activity.RESULT_OK && pendingArgs != null)
                {
                    // Connect profile
                    if (vpnService != null)
                    {
                        vpnService.connect(pendingArgs, true);
                    }
                    // Finishes even without a bound service, in which case nothing is connected.
                    finish();
                }
                else
                {
                    // Once state is saved the activity returns without finishing, and the home
                    // screen's dialog is left as it is.
                    if (getSupportFragmentManager().isStateSaved()) { return;}
                    // No connection will start, so the home screen's connecting dialog is
                    // dismissed and its progress bar hidden; any exception raised here is only
                    // logged.
                    if (Home_Screen.activity != null && !Home_Screen.activity.isFinishing()) {
                        try {
                            if (Home_Screen.connectingDialog != null && Home_Screen.connectingDialog.isShowing()){
                                Home_Screen.connectingDialog.dismiss();
                                Home_Screen.progressBar.setVisibility(View.INVISIBLE);
                            }
                        }  catch (UnknownError | Exception unknownError) {
                            unknownError.printStackTrace();
                        }
                    }
                    finish();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * True only with a bound service, no error state and state CONNECTED; CONNECTING, DISCONNECTED
     * or any error yields false.
     */
    public static boolean isVpnConnected() {
        if (vpnService == null) { return false;}
        else if(vpnService.getErrorState()!= VpnStateService.ErrorState.NO_ERROR) { return false; }
        Log.d("Ikev2_Connection_Status",vpnService.getState()+"");
        return vpnService.getState() == VpnStateService.State.CONNECTED;
    }

    /**
     * Applies the same three checks as isVpnConnected, logging under a different tag.
     */
    public static boolean isVpnConnectionReady() {
        if (vpnService == null) { return false;}
        else if(vpnService.getErrorState()!= VpnStateService.ErrorState.NO_ERROR) { return false; }
        Log.d("Connecting_Status",vpnService.getState()+"");
        return vpnService.getState() == VpnStateService.State.CONNECTED;
    }

    /**
     * Packs the profile's UUID, credentials, password requirement and name into the bundle that
     * validateAndConnect checks and prepareAndConnect passes on.
     */
    public void handleProfile(VpnProfile profile) {
        Bundle args = new Bundle();
        args.putString("_uuid", profile.getUUID().toString());
        args.putString("username", profile.getUsername());
        args.putString("password", profile.getPassword());
        args.putBoolean("REQUIRES_PASSWORD", profile.getVpnType().has(
                VpnType.VpnTypeFeature.USER_PASS));
        args.putString("PROFILE_NAME", profile.getName());
        // When a tunnel is already up, DISCONNECT records whether it runs this same profile,
        // compared by UUID; both branches then continue into validateAndConnect.
        if (isVpnConnected()) {
            args.putBoolean("DISCONNECT",vpnService.getProfile().getUUID().equals(profile.getUUID()));
            validateAndConnect(args);
        } else {
            validateAndConnect(args);
        }
    }

    /**
     * Validate the bundle and prepare Activity/service if necessary, otherwise
     * just call the service to connect to the given VPN profile
     *
     * @param args Arguments of the profile to connect
     */
    private void validateAndConnect(Bundle args) {
        // A profile whose type needs a password but carries none goes no further, and no message
        // is shown.
        if (args.getBoolean("REQUIRES_PASSWORD")
                && args.getString("password") == null) {
            return;
        }
        prepareAndConnect(args);
    }

    private void startDefaultProfile(Intent intent){
        if (bestServer != null){
            VpnProfile profile = new VpnProfile();
            profile.setId(1L);
            // The fixed UUID gives this profile the same identity on every start, so the UUID
            // comparison in handleProfile matches a tunnel this code started earlier.
            profile.setUUID(UUID.fromString("5565c7cf-3f4d-4b1d-8da1-1842963e2a4e"));
            profile.setName("Matrix Vpn");
            profile.setGateway(bestServer);
            profile.setVpnType(VpnType.IKEV2_EAP);
            profile.setUsername(ipsecUsername);
            profile.setPassword(ipsecPassword);
            profile.setCertificateAlias(strongSwanAlias);
            profile.setUserCertificateAlias(null);
            profile.setMTU(null);
            profile.setPort(null);
            profile.setSplitTunneling(null);
            profile.setLocalId(null);
            // The remote identity comes from the stored server value, while the gateway is the
            // server passed in the intent.
            profile.setRemoteId(ipsecServer);
            profile.setExcludedSubnets(null);
            profile.setSelectedAppsHandling(VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE);
            profile.setSelectedApps("");
            profile.setNATKeepAlive(null);
            profile.setFlags(0);
            profile.setIkeProposal(null);
            profile.setIkeProposal(null);
            profile.setDnsServers(null);
            handleProfile(profile);
        }
    }

    private void disconnectFromIntent(Intent intent) {
        if (vpnService != null) {
            // Only CONNECTED or CONNECTING leads to disconnect; any other state just finishes the
            // activity.
            if (vpnService.getState() == VpnStateService.State.CONNECTED ||
                    vpnService.getState() == VpnStateService.State.CONNECTING) {
                Bundle args = new Bundle();
                args.putBoolean("DISCONNECT", true);
                vpnService.disconnect();
                finish();
            } else {
                finish();
            }
        }
    }

    /**
     * Handle the action of the received intent
     */
    private void handleIntent() {
        // Actions other than these two are ignored and the activity stays open.
        Intent intent = getIntent();
        if ("org.matrixvpn.strongswan.action.START_PROFILE"
                .equals(intent.getAction()))
        {
            startDefaultProfile(intent);
        }
        else if ("org.matrixvpn.strongswan.action.DISCONNECT"
                .equals(intent.getAction()))
        {
            disconnectFromIntent(intent);
        }
    }

    /**
     * Small dialog fragment that shows an error message and finishes the
     * activity once the user clicks OK
     */
    public static class VpnNotSupportedError extends AppCompatDialogFragment
    {
        /**
         * Display an error dialog using the fragment manager of the given
         * activity
         *
         * @param activity activity that will finish after the user clicks OK
         * @param messageId Resource ID of the message to display
         */
        public static void showError(AppCompatActivity activity, int messageId)
        {
            // The message id travels in the fragment arguments so onCreateDialog can rebuild the
            // text after recreation.
            Bundle args = new Bundle();
            args.putInt("org.matrixvpn.strongswan" +
                    ".VpnNotSupportedError.MessageId", messageId);

            VpnNotSupportedError dialog = new VpnNotSupportedError();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), "Dialog");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            int messageId = getArguments().getInt("org.matrixvpn.strongswan" +
                    ".VpnNotSupportedError.MessageId");

            // Both the OK button and a cancel finish the host activity, so showing this error also
            // ends the permission flow.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.vpn_not_supported_title)
                    .setMessage(messageId)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, this::onDialogOk).create();
        }

        private void onDialogOk(DialogInterface dialog, int id)
        {
            getActivity().finish();
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            getActivity().finish();
        }
    }
}
