/*
 * Keeps one shared manager that stores VPN settings in SharedPreferences, asks Android for VPN
 * permission, and starts or stops the RVPNServer service. setup or start must supply an Activity
 * first. start saves the settings and then either opens the permission screen with request code
 * 100, whose result has to be passed to onActivityResult before the service starts, or starts the
 * service at once. A server handed to attachServer receives the main activity class and the mode,
 * and stop and setListener act on that server.
 */
package com.fenrerio.ylvpncorelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.util.Log;

import java.util.Random;

public class VpnManager {
    //singleton instance
    public static VpnManager instance;

    public VpnStatusListener listener = null;
    public RVPNServer server = null;

    private Class<?> mainActivityClass = null;
    private Activity activity = null;
    /**
     * Copied to server.timeoutCounter by both setMode and attachServer, so the value reaches the
     * server whichever of the two runs first.
     */
    private int mode = 0;

    public Icon  icon = null ;
    public String label = "" ;
    public Bitmap largeIcon = null ;


    private Intent buildServiceIntent() {
        // Returns null when no activity is set or the activity is finishing, so callers check the
        // result before starting the service.
        if (activity == null || activity.isFinishing())
            return null;
        return new Intent(activity, RVPNServer.class);
    }

    public static VpnManager getInstance() {
        if (instance == null)
            instance = new VpnManager();
        return instance;
    }

    public void setup(Class<?> mainActivityClass, Activity vpnActivity) {
        this.mainActivityClass = mainActivityClass;
        activity = vpnActivity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code that start uses for the VPN permission screen, and the service
        // starts only when the user approved.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (buildServiceIntent() != null)
                activity.startService(buildServiceIntent().setAction(RVPNServer.START_VPN_SERVER));
        }
    }

    public void setListener(VpnStatusListener listener) {
        this.listener = listener;

        // A listener set after a server is attached receives that server's current status straight
        // away.
        if (server != null) {
            this.listener.onStatusChanged(server.status);
        }
    }

    public boolean saveSettings(String ipAddr, int port, int serverType, String serverFinal, String blockedApp) {
        try {
            // With no activity set this line throws, and the catch turns that into a false result.
            SharedPreferences prefs = activity.getSharedPreferences("Setting_VPN", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("Setting_Server_Ip", ipAddr);
            ed.putString("VPNSetting_DNS", "8.8.8.8");
            ed.putInt("VPNSetting_SP", port);
            ed.putInt("VPNSetting_Server_Type", serverType);
            ed.putString("VPNSetting_Server_Final", serverFinal);
            ed.putString("VPNSetting_Blocked_APP", blockedApp);

            int serverPort = 0;
            Random rand = new Random();
            // nextInt(99) yields 0 to 98, so the port ends up 8000 to 8098, or 6000 to 6098 when
            // serverType is 1.
            serverPort = rand.nextInt(99) + 8000;
            if (serverType == 1)
                serverPort = rand.nextInt(99) + 6000;

            ed.putInt("Setting_Server_Port", serverPort);

            ed.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    public void setMode(int mode) {
        this.mode = mode;

        if (server != null)
            server.timeoutCounter = mode;
    }

    public void attachServer(RVPNServer server) {
        this.server = server;

        // mainActivityClass stays null here unless setup was called earlier.
        server.mainActivityClass = mainActivityClass;
        server.timeoutCounter = mode;
    }

    /**
     * Saves the settings and starts the VPN service, asking for VPN permission first if needed.
     *
     * @param mactivity    the activity used to prepare and start the service
     * @param server_ip    the server ip address
     * @param server_port  stored as the VPN setting port
     * @param server_type  1 picks a server port in the 6000 range, anything else in the 8000 range
     * @param server_final stored with the settings
     * @param blocked_app  stored with the settings
     * @return -1 on missing activity, ip or service intent; 1 when permission is requested; 0 otherwise
     */
    public int start(Activity mactivity, String server_ip, int server_port, int server_type, String server_final, String blocked_app) {
        if (mactivity == null) {
            Log.e("VPN", "Please set config for vpn manager!!!!");
            return -1;
        }

        if (server_ip == null) {
            return -1;
        }

        activity = mactivity;

        if (saveSettings(server_ip, server_port, server_type, server_final, blocked_app)) {
            // prepare returns null when VPN permission is already granted; otherwise it returns
            // the Intent for the system consent screen.
            Intent prepareIntent = VpnService.prepare(mactivity);
            if (prepareIntent != null) {
                mactivity.startActivityForResult(prepareIntent, 100);
                return 1;
            } else {
                if (buildServiceIntent() != null) {
                    mactivity.startService(
                            buildServiceIntent().setAction(
                                    RVPNServer.START_VPN_SERVER));
                } else {
                    return -1;
                }
            }
        } else {
            // A failed save returns 0, the same value a successful start returns.
            return 0;
        }

        return 0;
    }

    public void stop(String closeReason) {
        // A null or empty reason falls back to STOP_VPN_SERVER, and nothing happens until a server
        // has been attached.
        if (closeReason == null || closeReason.length() <= 0)
            closeReason = RVPNServer.STOP_VPN_SERVER ;

        if (server != null)
            server.shutdown(closeReason);
    }
}
